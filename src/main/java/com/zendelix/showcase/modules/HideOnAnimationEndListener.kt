/*
 * Animator listener that sets the view to GONE when an animation ends, but only if it was built
 * with visible false; the other callbacks do nothing.
 */
package com.zendelix.showcase.modules

import android.animation.Animator
import android.view.View

internal class HideOnAnimationEndListener(private val view: View, private val visible: Boolean) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
        if (!visible) {
            view.visibility = View.GONE
        }
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {}
}
