package com.zendelix.showcase.framework

import android.graphics.Color

/**
 * Colors as map styles write them: "#rgb", "#rrggbb", "#aarrggbb", "rgb(r, g, b)" or
 * "rgba(r, g, b, a)" (a from 0 to 1).
 */
object ColorHelper {

    private val FUNCTION = Regex("""rgba?\(\s*(\d+)\s*,\s*(\d+)\s*,\s*(\d+)\s*(?:,\s*([\d.]+)\s*)?\)""")

    /** The color, or null when the text is none of the forms above. */
    @JvmStatic
    fun parseColor(text: String?): Int? {
        val value = text?.trim() ?: return null
        FUNCTION.matchEntire(value)?.destructured?.let { (r, g, b, a) ->
            val alpha = if (a.isEmpty()) 255 else (a.toFloat().coerceIn(0f, 1f) * 255).toInt()
            return Color.argb(alpha, r.toInt().coerceAtMost(255), g.toInt().coerceAtMost(255), b.toInt().coerceAtMost(255))
        }
        if (Regex("#[0-9a-fA-F]{3}").matches(value)) {
            return ColorParser.parse("#" + value.drop(1).map { "$it$it" }.joinToString(""))
        }
        return ColorParser.parse(value)
    }

    /** The color without its alpha. */
    @JvmStatic
    fun toRgb(color: Int): Int = color and 0xFFFFFF

    /** "#rrggbb". */
    @JvmStatic
    fun toHexString(rgb: Int): String = ColorParser.normalize(rgb).lowercase()
}
