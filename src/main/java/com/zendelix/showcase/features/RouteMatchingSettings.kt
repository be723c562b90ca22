package com.zendelix.showcase.features

import android.content.Context
import com.zendelix.showcase.navigation.LayoutUtils

/**
 * Whether a recording matches its fixes to the template route (needed for turn-by-turn navigation).
 */
object RouteMatchingSettings {

    /** Route matching runs wherever navigation is on in this app. */
    @JvmStatic
    fun isEnabled(context: Context): Boolean = LayoutUtils.isNavigationEnabled(context)
}
