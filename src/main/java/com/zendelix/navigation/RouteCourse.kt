package com.zendelix.navigation

import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.NavigationUtils.getDefaultSpeed
import com.zendelix.navigation.NavigationUtils.isCrossingFeature
import com.zendelix.navigation.NavigationUtils.MAX_TIME_TO_CROSSING_FOR_SPEAK_BEFORE
import com.zendelix.navigation.NavigationUtils.MIN_TIME_TO_CROSSING_FOR_SPEAK_BEFORE
import com.zendelix.navigation.NavigationUtils.TIME_TO_CROSSING_FOR_SPEAK_AT
import com.zendelix.navigation.matching.LocationMatch
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.navigation.Crossing
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.sdk.objects.navigation.Sign

/**
 * Holds the route and the location matching data used for navigation.
 */
class RouteCourse(
    /**
     * The route used for navigation
     */
    val route: GeoJsonFeatureCollection,
    /**
     * The info from route-matching
     */
    val locationMatch: LocationMatch,
    /**
     * The tracking state
     */
    val state: DataCollector.TrackingState,
    /**
     * The collected data such as the current and the average speed.
     */
    val dataCollectorBundle: DataCollectorBundle,
) {
    /**
     * A crossing on the route together with its distance and feature index.
     */
    class RouteCrossing(
        /**
         * The current distance in meters towards this crossing.
         */
        val distance: Float,
        /**
         * The index of the crossing feature in the route
         */
        val featureIndex: Int,
        /**
         * The crossing data read from the feature properties.
         */
        val crossing: Crossing,
    )

    /**
     * The first crossing ahead whose sign code is FINISH, with its distance measured from the
     * matched location. Null if there is none.
     */
    val finishCrossing: RouteCrossing?

    /**
     * The remaining time in milliseconds, or null if no usable speed is known
     */
    val remainingTimeMillis: Long?

    /**
     * The remaining distance to the finish in meters
     */
    val remainingDistance: Float
    /**
     * The length of the whole route as computed by GeoJsonUtils.length.
     */
    val routeDistance: Float
    val coveredDistance: Float
    val startCrossing: RouteCrossing?

    /**
     * Refers to [locationMatch]
     */
    val onRoute: Boolean get() = locationMatch.onRoute

    /**
     * Refers to [locationMatch]
     */
    val onRouteMillis: Long get() = locationMatch.onRouteMillis

    /**
     * Refers to [locationMatch]
     */
    val offRouteMillis: Long get() = locationMatch.offRouteMillis

    /**
     * Refers to [locationMatch]
     */
    val wasEverOnRouteBefore: Boolean get() = locationMatch.wasEverOnRouteBefore

    /**
     * Refers to [locationMatch]
     */
    val previousMatchWasOnRoute: Boolean get() = locationMatch.previousMatchWasOnRoute

    /**
     * Refers to [locationMatch]
     */
    val previousMatchWasWrongDirection: Boolean get() = locationMatch.previousMatchWasWrongDirection

    /**
     * Decides if finish has been reached, based on `speed` and `on route`. False if there is no `finishCrossing`.
     * @see shouldAnnounceAtCrossing
     */
    val finishReached: Boolean
        get() =
            onRoute
                && finishCrossing?.let { shouldAnnounceAtCrossing(it) } ?: false

    /**
     * Refers to [locationMatch]
     */
    val wrongDirection: Boolean get() = locationMatch.wrongDirection

    /**
     * Refers to [locationMatch]
     */
    val wrongDirectionMillis: Long get() = locationMatch.wrongDirectionMillis

    /**
     * The order matters: remainingDistance needs finishCrossing, coveredDistance needs both
     * distances, and startCrossing needs coveredDistance.
     */
    init {
        finishCrossing = findFinishCrossing(route, locationMatch)
        // Without a finish crossing, the remaining distance is 0 and coveredDistance equals the
        // full route length.
        remainingDistance = finishCrossing?.distance ?: 0f
        routeDistance = GeoJsonUtils.length(route).toFloat()
        coveredDistance = routeDistance - remainingDistance
        remainingTimeMillis = calculateRemainingTime(
            routeDistance,
            coveredDistance,
            remainingDistance,
            getDefaultSpeed(route),
            approximatedSpeed(dataCollectorBundle.currentSpeed, dataCollectorBundle.averageSpeed, 0f)
        )
        // The start crossing carries coveredDistance as its distance, not a distance ahead.
        startCrossing = findStartCrossing(route, coveredDistance)
    }

    /**
     * The bearing to route in degrees if the user is off-route or null when on-route.
     */
    val directionToRoute: Float?

    init {
        // Declared after the first init block. Its init runs after the fields above are set, in
        // declaration order.
        directionToRoute =
            if (!onRoute) locationMatch.rawLocation.bearingTo(locationMatch.matchedLocation)
            else null
    }

    /**
     * @param outputChannel The output channel to look at the crossings to passing, otherwise all crossing features would apply.
     */
    fun nextCrossing(outputChannel: OutputChannel? = null): RouteCrossing? =
        findNextCrossing(route, locationMatch, outputChannel = outputChannel)

    /**
     * @param outputChannel The output channel to look at the crossings to passing, otherwise all crossing features would apply.
     */
    fun crossingAfterNext(outputChannel: OutputChannel? = null): RouteCrossing? {
        // The second search starts after the next crossing's feature, so it returns the crossing
        // following it on the same channel.
        val nextCrossing = findNextCrossing(route, locationMatch, outputChannel = outputChannel) ?: return null
        return findNextCrossing(route, locationMatch, nextCrossing.featureIndex, outputChannel)
    }

    /**
     * @param routeCrossing The crossing your want to get the approximated time until drop by.
     * @param speed A custom speed, defaults to the speed approximated from [dataCollectorBundle]
     */
    fun approximatedMillisTo(routeCrossing: RouteCrossing, speed: Double? = null): Long? =
        approximatedMillisFor(
            routeCrossing.distance,
            speed ?: approximatedSpeed(dataCollectorBundle.currentSpeed, dataCollectorBundle.averageSpeed)
        )

    /**
     * The time threshold is only respected if the speed could be approximated, otherwise the distance is used.
     *
     * @param routeCrossing The next crossing.
     */
    fun shouldAnnounceAtCrossing(routeCrossing: RouteCrossing): Boolean {
        val approximatedMillis = approximatedMillisTo(routeCrossing)
        // Uses 3.5 s when a speed is known, otherwise 20 m.
        return approximatedMillis?.let { it <= TIME_TO_CROSSING_FOR_SPEAK_AT } ?: (routeCrossing.distance <= 20f)
    }

    /**
     * The time window is only respected if the speed could be approximated, otherwise the distance is used.
     *
     * @param routeCrossing The next crossing.
     */
    fun shouldAnnounceBeforeCrossing(routeCrossing: RouteCrossing): Boolean {
        val approximatedMillis = approximatedMillisTo(routeCrossing)
        // Both ranges are inclusive, so this is true only within the window. A crossing first seen
        // inside 10 s is never announced early by this check.
        return approximatedMillis?.let { it in MIN_TIME_TO_CROSSING_FOR_SPEAK_BEFORE..MAX_TIME_TO_CROSSING_FOR_SPEAK_BEFORE } ?: (routeCrossing.distance in 50f..80f)
    }

    companion object {
        /**
         * Weighted blend of the current and the average speed, falling back to whichever one is usable.
         */
        private fun approximatedSpeed(currentSpeed: Double, averageSpeed: Double, currentSpeedWeight: Float = 2f): Double {
            // NaN or non-positive speeds are unusable, so the other value is returned unchecked.
            // It may itself be unusable, which callers handle as a null time.
            if (currentSpeed.isNaN() || currentSpeed <= 0.0) {
                return averageSpeed
            }
            if (averageSpeed.isNaN() || averageSpeed <= 0.0) {
                return currentSpeed
            }

            // Current speed counts currentSpeedWeight times as much as the average. Example with
            // weight 2: current 3.0 and average 1.5 give (6.0 + 1.5) / 3 = 2.5.
            return (currentSpeedWeight * currentSpeed + averageSpeed) / (currentSpeedWeight + 1)
        }

        /**
         * Blends the default speed and the approximated speed, weighted by the remaining and the covered distance.
         */
        private fun calculateRemainingTime(
            totalDistance: Float,
            coveredDistance: Float,
            remaining: Float,
            defaultSpeed: Double?,
            approximatedSpeed: Double
        ): Long? {
            return when {
                // If only one speed is usable it is used alone. If neither is,
                // approximatedMillisFor returns null.
                defaultSpeed == null || defaultSpeed.isNaN() || defaultSpeed <= 0 ->
                    approximatedMillisFor(remaining, approximatedSpeed)
                approximatedSpeed.isNaN() || approximatedSpeed <= 0 ->
                    approximatedMillisFor(remaining, defaultSpeed)
                else -> {
                    // The default speed dominates early in the route and the measured speed
                    // dominates near the end. Example: 10000 m total with 2500 m remaining,
                    // default 1.0 and measured 2.0 give 0.25*1.0 + 0.75*2.0 = 1.75.
                    val remainingWeight = remaining / totalDistance
                    val coveredWeight = coveredDistance / totalDistance
                    val approximatedRemainingSpeed = remainingWeight * defaultSpeed + coveredWeight * approximatedSpeed

                    approximatedMillisFor(remaining, approximatedRemainingSpeed)
                }
            }
        }

        private fun approximatedMillisFor(distance: Float, speed: Double): Long? {
            if (speed.isNaN() || speed <= 0) {
                return null
            }

            // Truncated to whole seconds before scaling, so the result is always a multiple of
            // 1000. Example: 25 m at 2.0 gives 12 s, which is 12000 ms.
            val seconds = (distance / speed).toLong()
            return seconds * 1000
        }

        private fun remainingFeatureCoordinates(route: GeoJsonFeatureCollection, locationMatch: LocationMatch): List<ApiLocation> {
            // Without a matched feature there is nothing ahead to measure, and the crossing
            // distance falls back to the crossing point alone.
            val currentFeatureIndex = locationMatch.featureIndex ?: return emptyList()

            val currentMatchedLocation = locationMatch.matchedLocation.asApiLocation()
            val currentFeature = route.features[currentFeatureIndex]
            // The coordinate at locationIndex is already passed, so the list continues from the
            // one after it, preceded by the matched location.
            val currentCoordinateIndex = (locationMatch.locationIndex ?: 0) + 1
            val coordinates = currentFeature.joinedCoordinates()

            return when {
                currentCoordinateIndex < coordinates.size -> {
                    listOf(currentMatchedLocation) + coordinates.subList(currentCoordinateIndex, coordinates.size)
                }
                else -> listOf(currentMatchedLocation)
            }
        }

        private fun findStartCrossing(routeCollection: GeoJsonFeatureCollection, distance: Float): RouteCrossing? {
            val index = routeCollection.features.indexOfFirst { isCrossingFeature(it) }
            if (index == -1) {
                return null
            }

            val feature = routeCollection.features.get(index)
            val objectMapper = ObjectMappers.getSharedValidatingMapper()
            val crossing = objectMapper.convertValue(feature.properties, Crossing::class.java) ?: return null
            return RouteCrossing(distance, index, crossing)
        }

        private fun findFinishCrossing(route: GeoJsonFeatureCollection, locationMatch: LocationMatch): RouteCrossing? =
            findNextCrossing(route, locationMatch, signCode = Sign.Code.FINISH)

        private fun findNextCrossing(
            route: GeoJsonFeatureCollection,
            locationMatch: LocationMatch,
            startFeatureIndex: Int? = locationMatch.featureIndex,
            outputChannel: OutputChannel? = null,
            signCode: Sign.Code? = null,
        ): RouteCrossing? {
            // A start index before the matched feature would measure backwards along the route.
            // Null or out-of-range indices yield no crossing.
            if (startFeatureIndex == null || startFeatureIndex >= route.features.size || startFeatureIndex < (locationMatch.featureIndex ?: 0)) {
                return null
            }

            // The start feature counts as covered, so the search begins at the next feature. This
            // lets crossingAfterNext pass the featureIndex of the next crossing and find the one
            // after it.
            val coveredFeatureIndex = startFeatureIndex + 1

            val index = route.features
                .subList(coveredFeatureIndex, route.features.size)
                .indexOfFirst { isCrossingFeature(it, outputChannel, signCode) }
            if (index == -1) {
                return null
            }
            val crossingFeatureIndex = index + coveredFeatureIndex

            val crossingFeature = route.features[crossingFeatureIndex]
            val objectMapper = ObjectMappers.getSharedValidatingMapper()
            val crossing = objectMapper.convertValue(crossingFeature.properties, Crossing::class.java) ?: return null

            // Coordinates of the features lying between the matched feature and the crossing
            // feature.
            val intermediateCoordinates = GeoJsonUtils.merge(route.features.subList((locationMatch.featureIndex ?: startFeatureIndex) + 1, crossingFeatureIndex)).joinedCoordinates()
            val remainingFeatureCoordinates = remainingFeatureCoordinates(route, locationMatch) + intermediateCoordinates

            val point = crossingFeature.point

            // Drops the trailing coordinates that lie within one meter of the crossing point
            val locationList = if (point != null) {
                var pointNear = false
                var subList: List<ApiLocation> = ArrayList()
                if (remainingFeatureCoordinates.isNotEmpty()) {
                    val listIterator = remainingFeatureCoordinates.listIterator(remainingFeatureCoordinates.size)
                    while (listIterator.hasPrevious()) {
                        // Walks backwards from the end and stops at the last coordinate at least
                        // one meter away from the crossing point. Every coordinate after it is
                        // closer than a meter and is dropped.
                        if (point.distanceTo(listIterator.previous()) >= 1) {
                            pointNear = true
                            break
                        }
                    }

                    if (pointNear) {
                        // After previous(), nextIndex() is the index of the coordinate just
                        // returned, so +1 keeps that coordinate. Example: with 5 coordinates where
                        // only the last two are within a meter, the loop stops at index 2 and
                        // take(3) is used.
                        subList = remainingFeatureCoordinates.take(listIterator.nextIndex() + 1)
                    }
                }

                // If every coordinate lies within one meter of the point, the list becomes empty
                // and the distance is measured on the crossing point alone.
                if (pointNear) {
                    subList
                } else emptyList()
            } else {
                remainingFeatureCoordinates
            }

            // The announcement point takes precedence over the feature point, so the distance is
            // measured to where the announcement is placed.
            val crossingPoint = crossing.announcement?.point ?: crossingFeature.point
            val finalLocations = if (crossingPoint != null) locationList + crossingPoint else locationList
            return RouteCrossing(
                GeoJsonUtils.length(LineString.builder().coordinates(finalLocations).build()).toFloat(),
                crossingFeatureIndex,
                crossing
            )
        }
    }
}
