package com.zendelix.navigation

import android.Manifest
import android.app.Application
import com.zendelix.datacollector.DataCollector
import com.zendelix.navigation.TestRoute.fix
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.sdk.objects.navigation.Sign
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A recorded walk along a navigation route, fed to the manager's collector the way its location
 * source does.
 */
@RunWith(RobolectricTestRunner::class)
class RouteCourseManagerTest {

    @Test
    fun walkOnTheRouteToTheFinish() {
        val app: Application = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = RouteCourseManager(app, false, true).apply { initialize() }
        val courses = mutableListOf<RouteCourse>()
        val routeChanges = mutableListOf<Triple<GeoJson?, GeoJson?, Boolean>>()
        manager.registerListener(object : RouteCourseManager.Listener {
            override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
                routeChanges.add(Triple(oldRoute, newRoute, destinationReached))
            }

            override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
                courses.add(routeCourse)
            }
        })
        manager.setRouteMatcher(RouteMatcher(TestRoute.route()))
        manager.start()
        val collector = RouteCourseManager::class.java.getDeclaredField("collector")
            .apply { isAccessible = true }.get(manager) as DataCollector
        val t0 = System.currentTimeMillis() + 1000

        // 5 m beside the first leg: on route, 114 m to the left turn, 336 m to the finish
        collector.onChanged(fix(47.00005, 12.8005, t0))
        val course = courses.last()
        assertTrue(course.onRoute)
        assertEquals(336.3f, course.remainingDistance, 1.5f)
        assertEquals(374.2f, course.routeDistance, 1.5f)
        val next = course.nextCrossing(OutputChannel.WATCH)!!
        assertEquals(1, next.featureIndex)
        assertEquals(Sign.Code.LEFT_90, next.crossing.announcement.sign.code)
        assertEquals(113.9f, next.distance, 1.5f)
        assertEquals(3, course.crossingAfterNext(OutputChannel.WATCH)?.featureIndex)
        // No speed measured yet: the route's default speed of 1 m/s
        assertEquals(336_000.0, course.remainingTimeMillis!!.toDouble(), 2000.0)

        // On along the route, a fix every 10 m, to 2 m before the finish
        val walk = (1..11).map { 47.0 to 12.8005 + it * 0.00013 } + (47.0 to 12.802) +
            (1..21).map { 47.0 + it * 0.00009 to 12.802 } + (47.00198 to 12.802)
        walk.forEachIndexed { i, (lat, lon) ->
            collector.onChanged(fix(lat, lon, t0 + (i + 1) * 8_000L, bearing = if (lat > 47.0) 0f else 90f))
        }
        assertTrue(courses.all { it.onRoute })

        // Two meters before the finish the route ends, with the destination reached
        assertTrue(courses.last().finishReached)
        assertEquals(2, routeChanges.size)
        assertNull(routeChanges.last().second)
        assertTrue(routeChanges.last().third)
        assertEquals(walk.size + 1, manager.getOriginalLocations().size)
    }
}
