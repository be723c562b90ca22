/*
 * Checks density conversions, the image-suffix choice, `ArgLazy` and `MovingAverage` under an
 * xxhdpi configuration. At xxhdpi, Android's density factor is 3. The `ArgLazy` test counts
 * factory calls. The `MovingAverage` test checks the sliding window and the reset on NaN.
 */
package com.zendelix.framework

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.zendelix.framework.average.MovingAverage
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.display.ScreenDensity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class DisplayHelpersTest {
    private val context = RuntimeEnvironment.getApplication() as Context

    @Test
    fun convertsDensityUnitsAndPicksImageSuffix() {
        // 10 dp × density 3 = 30 px.
        assertEquals(30, DisplayUtils.dpToPxInt(context, 10f))
        // 168 px is 56 dp at density 3.
        assertEquals(168, DisplayUtils.getDefaultActionBarHeight(context))
        assertEquals(ScreenDensity.XXDPI, ScreenDensity.fromResources(context.resources))
        assertEquals("@3x.png", ScreenDensity.XXDPI.fileSuffix())
        // XXXDPI is expected to reuse the @3x images.
        assertEquals("@3x.png", ScreenDensity.XXXDPI.fileSuffix())
        // A null view gives -1 instead of throwing.
        assertEquals(-1, DisplayUtils.getVisibleTop(null))
    }

    @Test
    fun argLazyCreatesOnceAndKeepsTheFirstInstance() {
        var created = 0
        // The factory receives the first argument passed and counts how many times it runs.
        val holder = ArgLazy<String, Int> { created++; "instance $it" }
        assertEquals("instance 1", holder.getInstance(1))
        // A different argument still returns the instance built for the first one.
        assertEquals("instance 1", holder[2])
        assertEquals(1, created)
    }

    @Test
    fun movingAverageSlidesAndRestartsOnNaN() {
        val average = MovingAverage(3)
        average.add(1f)
        average.add(2f)
        // The window holds 3 values: (1 + 2 + 3) / 3 = 2.
        assertEquals(2f, average.add(3f), 0f)
        // The 1 drops out: (2 + 3 + 4) / 3 = 3.
        assertEquals(3f, average.add(4f), 0f)
        assertTrue(average.isFull)
        // Adding NaN is expected to return NaN.
        assertTrue(average.add(Float.NaN).isNaN())
        // After a NaN, the window restarts, so 10 alone averages to 10.
        assertEquals(10f, average.add(10f), 0f)
    }
}
