package com.zendelix.showcase.utils

import android.content.Context
import com.zendelix.showcase.framework.DeviceUtils

/** Layout decisions by screen size. */
object LayoutUtils {

    @JvmStatic
    fun isTablet(context: Context): Boolean = DeviceUtils.isTablet(context)

    @JvmStatic
    fun isPhone(context: Context): Boolean = !isTablet(context)

    /** Navigation is on for this app (resource flag or runtime configuration). */
    @JvmStatic
    fun isNavigationEnabled(context: Context): Boolean = com.zendelix.showcase.navigation.LayoutUtils.isNavigationEnabled(context)

    /** Routes carry crossing info (for the turn-by-turn announcements) where navigation is on. */
    @JvmStatic
    fun isCrossingInfoEnabled(context: Context): Boolean = isNavigationEnabled(context)
}
