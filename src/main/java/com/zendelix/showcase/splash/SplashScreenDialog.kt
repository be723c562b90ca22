package com.zendelix.showcase.splash

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.hohetauern.R

/**
 * The splash screen over the starting app: the app's name on its colour for [DURATION_MS], then it
 * closes itself. It tells the app through SplashScreenReceiver's broadcasts when it shows and when
 * it is gone (MainActivity then shows the start-up dialogs).
 */
class SplashScreenDialog : DialogFragment() {

    private val handler = Handler(Looper.getMainLooper())
    private val dismissTask = Runnable { if (isAdded && !isStateSaved) dismiss() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_NoTitleBar_Fullscreen)
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            text = getString(R.string.splash_title)
            textSize = 32f
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.customer_colors__app_bar_text))
            setBackgroundColor(ContextCompat.getColor(context, R.color.customer_colors__app_bar))
        }

    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(SplashScreenReceiver.getShowSplashIntent())
        handler.postDelayed(dismissTask, DURATION_MS)
    }

    override fun onStop() {
        handler.removeCallbacks(dismissTask)
        super.onStop()
    }

    /** Told once the dismissed splash is removed, when the app no longer counts it as showing. */
    override fun onDestroy() {
        super.onDestroy()
        if (isRemoving) context?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(SplashScreenReceiver.getDismissSplashIntent()) }
    }

    companion object {
        const val DURATION_MS = 1500L

        @JvmStatic
        fun newInstance() = SplashScreenDialog()
    }
}
