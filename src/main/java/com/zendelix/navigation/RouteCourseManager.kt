package com.zendelix.navigation

import android.content.Context
import android.content.pm.ApplicationInfo
import android.location.Location
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.objects.geojson.GeoJson

/**
 * Owns the [DataCollector] of a recording and the optional [RouteMatcher] of a route. Every new
 * track point is matched to the route and sent to the [Listener]s as a [RouteCourse]; reaching
 * the finish ends the route. Route matching needs the pro app or navigation enabled. Main thread
 * only.
 */
class RouteCourseManager(
    context: Context,
    isPro: Boolean,
    isNavigationEnabled: Boolean,
) {
    interface Listener {
        fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean)
        fun onRouteCourseUpdated(routeCourse: RouteCourse)
    }

    private val isRouteMatchingAvailable = isPro || isNavigationEnabled
    // Debuggable builds log every raw fix (DataCollector's developer mode).
    private val collector = DataCollector(context, (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
    private val listeners = mutableListOf<Listener>()
    private val originalLocations = mutableListOf<Location>()
    private var routeMatcher: RouteMatcher? = null
    private var latestCourse: RouteCourse? = null

    /** The cleaned track points of the recording, as last sent by the collector. */
    var latestLocations: List<Location> = emptyList()
        private set

    val state: DataCollector.TrackingState get() = collector.state

    val isActive: Boolean get() = collector.isTracking

    private val collectorListener = object : DataCollector.Listener {
        override fun onDataUpdated(data: DataCollectorBundle) {}
        override fun onStateChanged(from: DataCollector.TrackingState, to: DataCollector.TrackingState) {}
        override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {}
        override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {}

        override fun onLocationsUpdated(locations: List<Location>) {
            latestLocations = locations.toList()
            val newest = locations.lastOrNull()
            if (newest == null) {
                // The collector was stopped and reset
                originalLocations.clear()
                latestCourse = null
                return
            }
            // Thinning may drop earlier points from the cleaned list, the originals keep them.
            if (collector.state != DataCollector.TrackingState.STARTED || newest === originalLocations.lastOrNull()) return
            originalLocations.add(newest)
            matchLocation(newest)
        }
    }

    fun initialize() {
        collector.addListener(collectorListener)
    }

    fun release() {
        collector.removeListener(collectorListener)
        collector.releaseSources()
        listeners.clear()
    }

    fun start() = collector.start()

    fun pause() = collector.pause()

    fun stop() = collector.stop()

    fun getLatestData(): DataCollectorBundle = collector.bundle

    /** Every track point in the order it was recorded, before the collector thinned the track. */
    fun getOriginalLocations(): List<Location> = originalLocations.toList()

    fun recoverState(bundle: DataCollectorBundle, locations: List<Location>, state: DataCollector.TrackingState) {
        collector.restoreState(bundle, locations, state)
        originalLocations.clear()
        originalLocations.addAll(locations)
    }

    /** Sets the route to match against, or ends the route with null. */
    fun setRouteMatcher(matcher: RouteMatcher?) {
        changeRoute(if (isRouteMatchingAvailable) matcher else null, false)
    }

    fun registerListener(listener: DataCollector.Listener) = collector.addListener(listener)

    fun unregisterListener(listener: DataCollector.Listener) = collector.removeListener(listener)

    /** A new listener learns the current route and course at once. */
    fun registerListener(listener: Listener) {
        if (listener in listeners) return
        listeners.add(listener)
        routeMatcher?.let { listener.onRouteChanged(null, it.route, false) }
        latestCourse?.let { listener.onRouteCourseUpdated(it) }
    }

    fun unregisterListener(listener: Listener) {
        listeners.remove(listener)
    }

    private fun changeRoute(matcher: RouteMatcher?, destinationReached: Boolean) {
        val oldRoute = routeMatcher?.route
        if (matcher === routeMatcher) return
        routeMatcher = matcher
        latestCourse = null
        listeners.toList().forEach { it.onRouteChanged(oldRoute, matcher?.route, destinationReached) }
    }

    private fun matchLocation(location: Location) {
        val matcher = routeMatcher ?: return
        val match = matcher.match(location) ?: return
        val course = RouteCourse(matcher.route, match, collector.state, collector.bundle)
        latestCourse = course
        listeners.toList().forEach { it.onRouteCourseUpdated(course) }
        if (course.finishReached) {
            changeRoute(null, true)
        }
    }
}
