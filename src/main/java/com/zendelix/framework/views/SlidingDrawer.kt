package com.zendelix.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * A panel that slides up over its parent. Collapsed, only its first child (the handle) shows at
 * the parent's bottom; expanded, its top sits at [expandedOffset] (pixels from the parent's top).
 * The panel is moved by translation, so its layout stays put.
 */
open class SlidingDrawer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    fun interface OnDrawerOpenListener {
        fun onDrawerOpened()
    }

    fun interface OnDrawerCloseListener {
        fun onDrawerClosed()
    }

    private var openListener: OnDrawerOpenListener? = null
    private var closeListener: OnDrawerCloseListener? = null

    var isExpanded = false
        private set

    var expandedOffset = 0

    fun setOnDrawerOpenListener(listener: OnDrawerOpenListener?) {
        openListener = listener
    }

    fun setOnDrawerCloseListener(listener: OnDrawerCloseListener?) {
        closeListener = listener
    }

    private fun targetTranslation(expanded: Boolean): Float {
        val parentHeight = (parent as? View)?.height ?: return 0f
        val handle = getChildAt(0)?.height ?: 0
        val targetTop = if (expanded) expandedOffset else parentHeight - handle
        return (targetTop - top).toFloat()
    }

    private fun setExpanded(expanded: Boolean, animated: Boolean) {
        val changed = expanded != isExpanded
        isExpanded = expanded
        animate().cancel()
        if (animated) animate().translationY(targetTranslation(expanded)).start() else translationY = targetTranslation(expanded)
        if (changed) if (expanded) openListener?.onDrawerOpened() else closeListener?.onDrawerClosed()
    }

    fun expand() = setExpanded(true, false)
    fun collapse() = setExpanded(false, false)
    fun expandAnimated() = setExpanded(true, true)
    fun collapseAnimated() = setExpanded(false, true)

    /** Moves to the expanded position at once, telling the listener if the state changes. */
    fun moveToExpanded() = setExpanded(true, false)
    fun moveToCollapsed() = setExpanded(false, false)

    /** Puts the panel where its state (and the current offset) places it. */
    fun refreshLayout() {
        translationY = targetTranslation(isExpanded)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        refreshLayout()
    }
}
