/*
 * Maps the display's density in dpi to one of four scale buckets, and turns a bucket into the
 * suffix of a PNG file name.
 */
package com.zendelix.framework.display

import android.content.res.Resources

/**
 * Screen density class
 */
enum class ScreenDensity(val rawValue: String) {
    DEFAULT("1x"),
    XDPI("2x"),
    XXDPI("3x"),
    XXXDPI("4x");



    fun fileSuffix(): String {
        if (this == DEFAULT) {
            return ".png"
        }
        // The 4x bucket reuses the 3x suffix, so XXXDPI gives "@3x.png" while XDPI gives
        // "@2x.png".
        val suffix = if (this == XXXDPI) XXDPI.rawValue else rawValue
        return "@$suffix.png"
    }

    companion object {
        /**
         * Get density from resources
         *
         * @param resources resources
         * @return density
         */
        @JvmStatic
        fun fromResources(resources: Resources): ScreenDensity = fromDpi(resources.displayMetrics.densityDpi)

        /**
         * The bounds are strict: 481 dpi gives XXXDPI, 480 gives XXDPI, and 240 or less gives
         * DEFAULT.
         */
        private fun fromDpi(dpi: Int): ScreenDensity = when {
            dpi > 480 -> XXXDPI
            dpi > 320 -> XXDPI
            dpi > 240 -> XDPI
            else -> DEFAULT
        }
    }
}
