package com.zendelix.framework.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A panel that opens under its handle. Its first child is the handle, always shown (a tap on it opens or closes the
 * panel); its other children, the content, show under it while the panel is expanded, taking their room in the
 * panel's own height, so that a panel laid over other views (as in the editors) covers them only while open. A panel
 * whose handle is gone stays shut. [expandedOffset] is kept for the panel's host, which sets it to where the open
 * panel's top is meant to lie (pixels from the screen's top); the panel opens in place.
 */
open class SlidingDrawer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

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

    /** Whether [expand] opened the panel (for a drag on its content), so that [collapse] shuts it again. */
    private var openedForDrag = false

    init {
        orientation = VERTICAL
    }

    fun setOnDrawerOpenListener(listener: OnDrawerOpenListener?) {
        openListener = listener
    }

    fun setOnDrawerCloseListener(listener: OnDrawerCloseListener?) {
        closeListener = listener
    }

    private fun setExpanded(expanded: Boolean) {
        val changed = expanded != isExpanded
        isExpanded = expanded
        requestLayout()
        if (changed) if (expanded) openListener?.onDrawerOpened() else closeListener?.onDrawerClosed()
    }

    /** Keeps the panel open while its content is dragged (the drag starts on an open panel, which stays so). */
    fun expand() {
        openedForDrag = !isExpanded
        setExpanded(true)
    }

    /** Ends [expand]'s hold: a panel that it opened closes again, an open one stays open. */
    fun collapse() {
        if (openedForDrag) setExpanded(false)
        openedForDrag = false
    }

    fun expandAnimated() = setExpanded(true)
    fun collapseAnimated() = setExpanded(false)

    /** Opens or closes at once, telling the listener if the state changes. */
    fun moveToExpanded() = setExpanded(true)
    fun moveToCollapsed() = setExpanded(false)

    /** Lays the panel out again for its state. */
    fun refreshLayout() = requestLayout()

    override fun onFinishInflate() {
        super.onFinishInflate()
        getChildAt(0)?.setOnClickListener { setExpanded(!isExpanded) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val shown = if (isExpanded && getChildAt(0)?.visibility != GONE) VISIBLE else GONE
        for (i in 1 until childCount) getChildAt(i).visibility = shown
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
