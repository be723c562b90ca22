package com.zendelix.showcase.modules

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.dialog.BaseDialogFragment

/**
 * A dialog to display a present for christmas.
 *
 */
class ChristmasPresentDialog : BaseDialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fullscreen transparent style lets the present travel across the whole screen width over
        // the underlying content.
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog_FullscreenTransparent)

        // Count how often the present was shown
        if (savedInstanceState == null) {
            // A null savedInstanceState means a fresh creation, so rotation or process restore
            // does not count as another showing.
            incrementShownCounter(requireContext())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_christmas_present_dialog, inflater, container)

        layoutHolder.findViewById<ImageView>(R.id.image_christmas_present)?.let { presentImage ->
            animatePresent(presentImage)
        }

        return layoutHolder.root
    }

    //region Helper methods

    /**
     * Animate the present image in and out.
     */
    private fun animatePresent(presentImage: ImageView) {
        // Get screen dimensions for animation
        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels

        // The animator set control the animation, end the dialog if the set has ended.
        val animatorSet = AnimatorSet()

        // A tap marks the present as used up, stops the sequence so its end listener does not
        // dismiss a second time, then opens the web page.
        presentImage.setOnClickListener {
            // Writing 10 is meant to exhaust the counter so the present is no longer offered.
            setShownCounterToMax(requireContext())
            animatorSet.cancel()
            dismiss()

            startActivity(
                IntentFactory.createWebIntent(
                    activity,
                    buildPageUrl()
                )
            )
        }
        presentImage.visibility = View.VISIBLE

        // Size of the present image (64dp) in pixels
        val imageWidth = DisplayUtils.dpToPx(requireContext(), 64f)

        // Animate from left to center with wiggling
        val centerX = (screenWidth / 2) - (imageWidth / 2)

        // Animate in from left to center
        val enterAnimator = ObjectAnimator
            .ofFloat(presentImage, "translationX", -imageWidth, centerX)
            .apply {
                duration = 800
            }

        // Wiggle at center - alternating rotation
        val wiggleLeft = ObjectAnimator
            .ofFloat(presentImage, "rotation", 0f, -30f)
            .apply {
                duration = 150
            }
        val wiggleRight = ObjectAnimator
            .ofFloat(presentImage, "rotation", -30f, 30f)
            .apply {
                duration = 200
                // With 8 repeats in REVERSE mode the swing runs 9 times in total, 1800 ms, ending
                // at 30 degrees so wiggleCenter can start from there.
                repeatCount = 8
                repeatMode = ObjectAnimator.REVERSE
            }
        val wiggleCenter = ObjectAnimator
            .ofFloat(presentImage, "rotation", 30f, 0f)
            .apply {
                duration = 150
            }

        // Animate out to the right
        val exitAnimator = ObjectAnimator
            .ofFloat(
                presentImage, "translationX", centerX,
                screenWidth + imageWidth
            )
            .apply {
                // Ends at screenWidth + imageWidth so the image has fully left the right edge
                // before the dialog closes.
                duration = 800
            }

        // Play all animations in sequence
        animatorSet.playSequentially(
            enterAnimator,
            wiggleLeft,
            wiggleRight,
            wiggleCenter,
            exitAnimator
        )
        animatorSet.start()
        // The listener is added after start(); it still fires because the sequence only ends
        // asynchronously on a later frame.
        animatorSet.addListener(
            object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Dismiss the dialog when the animation has completed
                    if (!isStateSaved && !isDetached) {
                        dismiss()
                    }
                }
            }
        )
    }

    /**
     * Build the page URL for the current locale.
     */
    private fun buildPageUrl(): String {
        val context = requireContext()
        val oax = OAX(context)
        val locale = oax.configuration.locale
        val builder = UriBuilder()
            .scheme("https")
            .authority("www.alpinetours.example")
            .appendPath(BaseApi.getLanguageFromLocale(locale))
            .appendPath("christmas.html")
        return builder.build().toString()
    }

    //endregion

    companion object {

        //region Companion methods

        @JvmStatic
        fun newInstance(): ChristmasPresentDialog {
            return ChristmasPresentDialog()
        }

        /** The present is offered while it is available and has been shown fewer than 10 times. */
        @JvmStatic
        fun shouldShow(context: Context): Boolean = isAvailable(context) && getShownCounter(context) < 10

        @JvmStatic
        fun isAvailable(context: Context): Boolean {
            // Always false, so callers never offer the present regardless of the stored counter.
            return false
        }

        //region Shown counter

        /**
         * Get the number the present has been shown to the user.
         */
        private fun getShownCounter(context: Context): Int {
            return context.getSharedPreferences("christmas_preferences", Context.MODE_PRIVATE)
                .getInt("present_shown_counter", 0)
        }

        /**
         * Increment the number the present has been shown to the user.
         */
        private fun incrementShownCounter(context: Context) {
            // Read-then-write is not atomic; apply() persists asynchronously.
            val currentValue = getShownCounter(context) + 1
            context.getSharedPreferences("christmas_preferences", Context.MODE_PRIVATE).edit()
                .putInt("present_shown_counter", currentValue).apply()
        }

        /**
         * Set the shown counter to 10 to disable the present.
         */
        private fun setShownCounterToMax(context: Context) {
            context.getSharedPreferences("christmas_preferences", Context.MODE_PRIVATE).edit()
                .putInt("present_shown_counter", 10).apply()
        }

        //endregion

        //endregion
    }
}
