/*
 * Provides haptic feedback and dialog helpers: three vibration presets feed one private method
 * that checks the user's vibration preference and the API level, prepareButtons recolors a
 * MaterialDialog's secondary buttons, and dismissAll walks an activity's fragment tree to close
 * dialog fragments.
 */
package com.zendelix.showcase.framework

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.utils.MDUtil.resolveColor

import com.zendelix.hohetauern.R

object DialogHelper {
    private fun vibrate(context: Context?, milliseconds: Long, amplitude: Int?) {
        if (context == null) return
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The preference defaults to true, so vibration stays on until the user turns it off.
        val isEnabled = prefs.getBoolean(context.getString(R.string.preference_key_app_general_enable_vibration), true)
        if (!isEnabled) return

        val v = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

        // A null context, a disabled preference, a missing service or hardware without a vibrator
        // each end the call silently.
        if (v == null || !v.hasVibrator()) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A null amplitude falls back to the platform default; before API O the amplitude is
            // dropped and only the duration applies.
            v.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude ?: VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            v.vibrate(milliseconds)
        }
    }

    @JvmStatic
    fun vibrateLong(context: Context?) {
        // 200 ms at amplitude 50: twice as long as vibrateLight, at the same strength.
        vibrate(context, 200, 50)
    }

    @JvmStatic
    fun vibrateStrong(context: Context?) {
        vibrate(context, 100, 100)
    }

    @JvmStatic
    fun vibrateLight(context: Context?) {
        vibrate(context, 100, 50)
    }

    /**
     * Gives the neutral and negative buttons the secondary text color, so the positive action
     * stands out.
     */
    @JvmStatic
    fun prepareButtons(dialog: MaterialDialog) {
        val color = resolveColor(dialog.windowContext, attr = android.R.attr.textColorSecondary)
        dialog.getActionButton(WhichButton.NEUTRAL).updateTextColor(color)
        dialog.getActionButton(WhichButton.NEGATIVE).updateTextColor(color)
    }

    /** Dismisses every dialog fragment the activity of this context shows, at any depth. */
    @JvmStatic
    fun dismissAll(context: Context?) {
        (context as? FragmentActivity)?.supportFragmentManager?.let { dismissAll(it) }
    }

    @JvmStatic
    fun clearDialogs(context: Context?) = dismissAll(context)

    private fun dismissAll(fragmentManager: FragmentManager) {
        // Dismissing after the state is saved would throw, so the walk is skipped then.
        if (fragmentManager.isStateSaved) return
        fragmentManager.fragments.forEach {
            // A dialog fragment's own child fragments are not visited; any other fragment is
            // searched recursively.
            if (it is DialogFragment) it.dismiss() else dismissAll(it.childFragmentManager)
        }
    }
}
