package com.zendelix.showcase.modules

import android.animation.Animator
import android.view.View

/**
 * [Animator.AnimatorListener] to hide the tools card in [TourPlannerFragment]
 *
 * @param keepVisible Set to true to keep the card visible
 */
class ToolsCardHideListener(private val _map: TourPlannerFragment, private val keepVisible: Boolean) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator?) {
    }

    /**
     * Hides the card only after the animation ends, so the animation can still be seen. If the
     * card is null, nothing happens.
     */
    override fun onAnimationEnd(animation: Animator) {
        if (!keepVisible) {
            _map.toolsCard?.visibility = View.GONE
        }
    }

    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationStart(animation: Animator?) {
    }

}
