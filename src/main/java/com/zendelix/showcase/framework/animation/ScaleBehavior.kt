package com.zendelix.showcase.framework.animation

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

/**
 * Scales a floating control (the map/list switch) away while the content scrolls down and back
 * while it scrolls up. [attachTo] shows the control at full size again.
 */
open class ScaleBehavior @JvmOverloads constructor(
    context: Context? = null,
    attrs: AttributeSet? = null
) : CoordinatorLayout.Behavior<View>(context, attrs) {

    fun attachTo(view: View?) {
        view?.animate()?.cancel()
        view?.scaleX = 1f
        view?.scaleY = 1f
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: View, directTargetChild: View, target: View, axes: Int, type: Int
    ) = axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0

    override fun onNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: View, target: View,
        dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray
    ) {
        val scale = if (dyConsumed > 0) 0f else if (dyConsumed < 0) 1f else return
        if (child.scaleX != scale) child.animate().scaleX(scale).scaleY(scale).start()
    }
}
