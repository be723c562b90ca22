/*
 * Checks navigation helpers against a fixed test route under a British English configuration. The
 * helpers covered are distance rounding in instruction texts, sign drawables and strings,
 * left/right meta texts and the debug report. The debug report test matches one fix to the route,
 * builds a course from the match, and reads back the single JSON file passed to the report
 * callback.
 */
package com.zendelix.navigation

import android.content.Context
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.navigation.Sign
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-rGB")
class NavigationUtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun instructionTextsAndSigns() {
        // The factory takes its locale from the context configuration.
        val formatter = FormatterFactory.create(context)
        // Rounded to 10 m from 100 m on, to 50 m from 250 m on
        assertEquals("In 110 meters turn left", NavigationUtils.formatTextWithDistanceValue(formatter, "In {value} turn left", 113.9))
        assertEquals("250 m", NavigationUtils.formatDistance(formatter, 263.0))
        // Below 100 m, 47 m is expected to round to 45 m, which suggests 5 m steps.
        assertEquals("45 m", NavigationUtils.formatDistance(formatter, 47.0))
        val left = Sign.builder().code(Sign.Code.ROUNDABOUT_LEFT_90).build()
        // A left roundabout uses the same drawable as a right one.
        assertEquals(R.drawable.ic_sign_roundabout_1_exit, NavigationUtils.drawableForSign(left))
        assertEquals(R.string.turnDirectionRoundaboutAtEnter, NavigationUtils.stringResForSign(left))
        // Left roundabout signs are flipped, so one image serves both sides.
        assertTrue(NavigationUtils.shouldFlipSign(left))
        assertFalse(NavigationUtils.shouldFlipSign(Sign.builder().code(Sign.Code.ROUNDABOUT_RIGHT_90).build()))
        // A negative angle is expected to mean the track lies to the left.
        assertEquals(NavigationUtils.MetaTextKey.TRACK_IS_LEFT, NavigationUtils.getMetaTextKeyFromAngle(-100f))
        assertEquals("The route is to your left.", NavigationUtils.getMetaText(context, TestRoute.route(), NavigationUtils.MetaTextKey.TRACK_IS_LEFT))
        assertTrue(NavigationUtils.containsCrossingFeatures(TestRoute.route()))
    }

    @Test
    fun debugReport() {
        val matcher = RouteMatcher(TestRoute.route())
        // The fix lies about 5 m from the route's first feature.
        val course = RouteCourse(matcher.route, matcher.match(TestRoute.fix(47.00005, 12.8005, 0L))!!, DataCollector.TrackingState.STARTED, DataCollectorBundle())
        var files: List<File>? = null
        // The files are read right after the call, so the callback is expected to have run by
        // then.
        NavigationUtils.sendDebugReport(context, course, null) { files = it }
        val json = ObjectMappers.getSharedMapper().readTree(files!!.single())
        // -1 is the fallback, so a missing field fails the check.
        assertEquals(0, json.path("locationMatch").path("featureIndex").asInt(-1))
        assertEquals(3, json.path("routeSection").path("features").size()) // the matched feature and two after
    }
}
