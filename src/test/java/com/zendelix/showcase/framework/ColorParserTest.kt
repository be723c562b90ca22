package com.zendelix.showcase.framework

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Content colors come with or without '#'; anything else is no color, and contrast follows WCAG. */
@RunWith(RobolectricTestRunner::class)
class ColorParserTest {

    @Test
    fun contentColorsParseOrAreAbsent() {
        assertEquals(Color.rgb(0x12, 0x34, 0x56), ColorParser.parse("#123456"))
        assertEquals(Color.rgb(0x12, 0x34, 0x56), ColorParser.parse("123456"))
        assertNull(ColorParser.parse("not a color"))
        assertNull(ColorParser.parse(" "))
        assertEquals(Color.RED, ColorParser.asColor(null, Color.RED))
        assertEquals("#123456", ColorParser.normalize(ColorParser.parse("#80123456")!!))
    }

    @Test
    fun contrastOfBlackOnWhiteIsTwentyOne() {
        assertEquals(21.0, ColorParser.contrastRatio(Color.BLACK, Color.WHITE), 0.01)
        assertEquals(1.0, ColorParser.calculateContrast(Color.WHITE, Color.WHITE), 0.01)
        assertEquals(0x80, Color.alpha(ColorParser.withAlpha(0x80, Color.WHITE)))
    }

    @Test
    fun mapStyleColorsNormalizeToHex() {
        assertEquals("#ff0000", ColorHelper.toHexString(ColorHelper.toRgb(ColorHelper.parseColor("#f00")!!)))
        assertEquals(Color.argb(127, 0, 128, 255), ColorHelper.parseColor("rgba(0, 128, 255, 0.5)"))
        assertNull(ColorHelper.parseColor("hsl(0, 100%, 50%)"))
    }
}
