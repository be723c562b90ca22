/*
 * Checks coordinate and bearing text built by a `Locale.US` formatter factory. Coordinates are
 * checked as decimal degrees, degrees-minutes-seconds with an accessibility wording, and UTM
 * zone/easting/northing. Bearings are checked as degrees with compass letters or spoken
 * directions.
 */
package com.zendelix.formatting

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.zendelix.format.CoordinateFormat
import com.zendelix.format.FormatStyle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CoordinateAndBearingFormattingTest {
    private val context = RuntimeEnvironment.getApplication() as Context
    private val factory = FormatterFactory.create(context, Locale.US)

    @Test
    fun formatsCoordinatesAsDecimalDmsAndUtm() {
        val coordinates = factory.createCoordinateFormatter().setLatLon(47.5, -13.25)
        assertEquals("47.500000N 13.250000W", coordinates.setType(CoordinateFormat.DECIMAL).formatDefault())
        // 0.5° is 30 minutes and 0.25° is 15 minutes; a negative longitude is expected to print as
        // W.
        assertEquals("47°30'00.0\"N 13°15'00.0\"W", coordinates.setType(CoordinateFormat.GEOGRAPHIC).formatDefault())
        assertEquals("47°30'00.0\"north, 13°15'00.0\"west", coordinates.formatAccessibilityLabel())
        // Longitude 3° lies on the central meridian of UTM zone 31, so the easting is the 500000
        // false easting; on the equator the northing is 0.
        assertEquals("31N 500000 0", factory.createCoordinateFormatter().setLatLon(0.0, 3.0).setType(CoordinateFormat.UTM).formatDefault())
        // 9° is the central meridian of zone 32, and 45° N falls in latitude band T.
        assertEquals("32T 500000 4982950", factory.createCoordinateFormatter().setLatLon(45.0, 9.0).setType(CoordinateFormat.UTM).formatDefault())
        // Southern latitudes count the northing down from the 10,000,000 m false northing, which
        // gives 6348713 here.
        assertEquals("33H 500000 6348713", factory.createCoordinateFormatter().setLatLon(-33.0, 15.0).setType(CoordinateFormat.UTM).formatDefault())
    }

    @Test
    fun formatsBearingsWithCompassDirections() {
        val direction = factory.createDirectionFormatter()
        assertEquals("45° NE", direction.setDegrees(45).formatDegrees())
        // 359.6° rounds to 360, which is expected to wrap to 0° N.
        assertEquals("0° N", direction.setDegrees(359.6f).formatDegrees())
        // -90° is expected to be normalised to 270°, and the accessibility style spells out the
        // direction.
        assertEquals("270° west", direction.setDegrees(-90).formatDegrees(FormatStyle.ACCESSIBILITY_LABEL))
    }
}
