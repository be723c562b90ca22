/*
 * Decides whether navigation features are on: a true resource flag enables them outright;
 * otherwise the app configuration decides, and a missing configuration means off.
 */
package com.zendelix.showcase.navigation

import android.content.Context
import com.zendelix.hohetauern.R
import com.zendelix.showcase.OAApplication
import kotlin.jvm.JvmStatic

object LayoutUtils {

    @JvmStatic
    fun isNavigationEnabled(context: Context): Boolean {
        val configuration = OAApplication.getConfiguration(context)
        return context.resources.getBoolean(R.bool.navigation__enabled) ||
            (configuration != null && configuration.isNavigationEnabled())
    }
}
