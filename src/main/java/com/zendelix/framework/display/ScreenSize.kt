/*
 * Reads the screen's width and height in pixels from a context's display metrics once, when the
 * instance is built.
 */
package com.zendelix.framework.display

import android.content.Context
import android.util.DisplayMetrics

/**
 * Screen size with precalculated values
 */
class ScreenSize private constructor(metrics: DisplayMetrics) {
    val width: Int = metrics.widthPixels
    val height: Int = metrics.heightPixels

    companion object {
        @JvmStatic
        fun fromContext(context: Context): ScreenSize = ScreenSize(context.resources.displayMetrics)
    }
}
