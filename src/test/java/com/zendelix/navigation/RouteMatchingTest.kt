package com.zendelix.navigation

import android.content.Context
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.TestRoute.fix
import com.zendelix.navigation.matching.RouteMatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import kotlin.math.abs

/**
 * Off route and wrong way, with the course and the watch dashboard state built from each match.
 * The navigation classes run on Robolectric's clock, so the on/off-route timers can be advanced.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.zendelix.navigation"])
class RouteMatchingTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val matcher = RouteMatcher(TestRoute.route())
    private val time = System.currentTimeMillis()

    private fun course(lat: Double, lon: Double, bearing: Float = 90f) =
        RouteCourse(matcher.route, matcher.match(fix(lat, lon, time, bearing, 1.5f))!!, DataCollector.TrackingState.STARTED, DataCollectorBundle())

    private fun state(course: RouteCourse) = WearNavigationState(context, course).id

    private fun advance(seconds: Long) = ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))

    @Test
    fun offRouteAndBack() {
        assertTrue(course(47.00005, 12.8005).onRoute)

        // 40 m north of the first leg
        var course = course(47.00036, 12.8009)
        assertFalse(course.onRoute)
        assertTrue(abs(course.directionToRoute!!) > 170) // the route lies south
        assertEquals(WearNavigationState.STATE_GOING_OFF_ROUTE, state(course))
        advance(16)
        course = course(47.00036, 12.8009)
        assertTrue(course.offRouteMillis > 15_000)
        assertEquals(WearNavigationState.STATE_GONE_OFF_ROUTE, state(course))

        // Back on the line, on route again after 5 s
        assertFalse(course(47.0, 12.8012).onRoute)
        advance(5)
        assertTrue(course(47.0, 12.8013).onRoute)
    }

    @Test
    fun aRouteWithoutElevationsGivesMatchesWithoutAltitude() {
        // between two of the route's points, and before its first point (the fix has 1000 m)
        for (lon in listOf(12.80062, 12.79995)) {
            assertFalse(matcher.match(fix(47.00002, lon, time))!!.matchedLocation.hasAltitude())
        }
    }

    @Test
    fun wrongWayAfterTenSeconds() {
        course(47.0, 12.8012)
        course(47.0, 12.8013)
        // Turning back west: against the route, but only wrong after 10 s
        var course = course(47.0, 12.8011, bearing = 270f)
        assertTrue(course.onRoute)
        assertFalse(course.wrongDirection)
        advance(10)
        course = course(47.0, 12.8009, bearing = 270f)
        assertTrue(course.wrongDirection)
        assertEquals(WearNavigationState.STATE_WRONG_DIRECTION, state(course))
        assertEquals(course.routeDistance - 68.3f, course.remainingDistance, 1.5f)
    }
}
