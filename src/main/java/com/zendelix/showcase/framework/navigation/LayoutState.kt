package com.zendelix.showcase.framework.navigation

/**
 * How the shell is laid out after a page change (MainActivity.updateLayout): whether the status
 * bar area and the bottom bar are shown expanded, and the action bar height in pixels.
 */
class LayoutState private constructor(val expandedStatusBar: Boolean, val actionBarHeight: Int) {

    class Builder {
        private var expandedStatusBar = false
        private var actionBarHeight = 0

        fun expandedStatusBar(expanded: Boolean) = apply { expandedStatusBar = expanded }
        fun actionBarHeight(height: Int) = apply { actionBarHeight = height }
        fun build() = LayoutState(expandedStatusBar, actionBarHeight)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
