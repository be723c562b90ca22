package com.zendelix.showcase.framework.navigation

/**
 * What a page in the main container must leave free at the bottom: with [applyPadding] the page
 * pads its content by [bottomPadding] pixels (the height of the bottom bar shown over it).
 */
data class NavigationConfig(val applyPadding: Boolean, val bottomPadding: Int)
