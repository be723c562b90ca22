/*
 * Turns a heading in whole degrees into text via CompassDirection: formatDirection gives the
 * direction name in a chosen style, and formatDegrees puts the normalized number, a degree sign
 * and that name together.
 */
package com.zendelix.formatting

import android.content.Context
import com.zendelix.format.CompassDirection
import com.zendelix.format.FormatStyle
import java.util.Locale
import kotlin.math.roundToInt

class DirectionFormatter(
    private val context: Context,
    private val locale: Locale,
) {

    private var degrees = 0

    fun setDegrees(degrees: Int) = apply {
        this.degrees = degrees
    }

    /**
     * Ties round up, e.g. 44.5f becomes 45; a NaN Float throws.
     */
    fun setDegrees(degrees: Float) = setDegrees(degrees.roundToInt())

    fun formatDegrees(outputFormat: FormatStyle = FormatStyle.STANDARD): String {
        val normalized = CompassDirection.normalizeDegrees(degrees)
        return String.format(locale, "%s° %s", normalized, formatDirection(outputFormat))
    }

    fun formatDirection(outputFormat: FormatStyle) = CompassDirection.fromDegrees(degrees).toText(context, outputFormat)
}
