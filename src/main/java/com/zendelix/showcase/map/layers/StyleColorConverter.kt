package com.zendelix.showcase.map.layers

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.showcase.framework.ColorHelper
import java.io.IOException

object StyleColorConverter {

    private fun normalizeColor(colorString: String): String? {
        return ColorHelper.parseColor(colorString)?.let { ColorHelper.toHexString(ColorHelper.toRgb(it)) }
    }

    /**
     * Rewrites the quoted hex colors in the style into the values produced by
     * ColorHelper. On any IO error the given style is returned unchanged.
     *
     * @param style Map style
     */
    @JvmStatic
    fun convertStyleColors(style: ObjectNode): ObjectNode {
        try {
            // The style is scanned as serialized JSON text, so colors are found wherever they
            // appear as quoted strings.
            val styleString = ObjectMappers.getSharedMapper().writeValueAsString(style)
            val strBuilder = StringBuilder(styleString)

            // The loop bound is re-read on every pass, since a replacement can
            // change the builder's length.
            var i = -1
            while (++i < strBuilder.length) {
                val index = i + 1

                // Check #
                if ((index < strBuilder.length) && (strBuilder[i] == '"') && (strBuilder[index] == '#')) {
                    val rgbaLength4Index = i + 5
                    // A quote five characters after the opening one means the value is '#' plus
                    // three characters.
                    if ((rgbaLength4Index < strBuilder.length) && (strBuilder[rgbaLength4Index] == '"')) {
                        // Short form like #abc: each of its three digits is doubled
                        val threeLetterColor = strBuilder.substring(index, rgbaLength4Index)
                        val sixLetterColor = "#" + threeLetterColor.substring(1).map { "$it$it" }.joinToString("")
                        normalizeColor(sixLetterColor)?.let { normalizedColor ->
                            strBuilder.replace(index, rgbaLength4Index, normalizedColor)
                        }
                    } else {
                        // Longer form: closing quote 8 characters after the opening one
                        val rgbaLength8Index = i + 8
                        // A quote eight characters after the opening one means the value is '#'
                        // plus six characters.
                        if ((rgbaLength8Index < strBuilder.length) && (strBuilder[rgbaLength8Index] == '"')) {
                            val rgbaColor = strBuilder.substring(index, rgbaLength8Index)
                            // A color that ColorHelper cannot parse is left unchanged.
                            normalizeColor(rgbaColor)?.let { normalizedColor ->
                                strBuilder.replace(index, rgbaLength8Index, normalizedColor)
                            }
                        }
                    }
                }
            }

            // If the rewritten text does not parse back to an object node, the original style is
            // returned.
            return ObjectMappers.getSharedMapper().readTree(strBuilder.toString()) as? ObjectNode
                ?: style
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return style
    }
}
