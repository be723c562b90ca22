package com.zendelix.navigation.matching

import android.location.Location
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.asLocation
import com.zendelix.navigation.copy
import com.zendelix.navigation.trueNorthBearing
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.Point
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Singleton which holds functions for matching locations to a route.
 */
@Suppress("unused", "MemberVisibilityCanBePrivate")
object RouteMatching {

    /**
     * Maximum distance in meters at which [location] still counts as being on the route.
     * The base distance of 30m grows with the reported speed and a bad accuracy, up to four times.
     */
    internal fun distanceToMatchOnRoute(location: Location): Float {
        // Both factors are clamped to 1..2, so the result always lies between 30m and 120m.
        // Example: speed 4.5 m/s gives 1.5, accuracy 15m gives 1.5, so 30 * 1.5 * 1.5 = 67.5m.
        val speedFactor = if (location.hasSpeed()) min(2f, max(1f, location.speed / 3f)) else 1f
        return NavigationUtils.MAX_DISTANCE_TO_MATCH_ON_ROUTE * if (location.hasAccuracy()) speedFactor * min(2f, max(1f, location.accuracy / 10f)) else speedFactor
    }

    /**
     * Tests which of the given [featureCollection]s feature's geometry matches the given [rawLocation]
     * and returns the first with the closest distance. If no feature in the [featureCollection] is considered
     * a match a [LocationMatch] with only the [rawLocation] set will be returned.
     * Note that the returned [LocationMatch] might still have [LocationMatch.matchedLocation] set
     * if there is a location on the [featureCollection] which probably belongs to the same movement, e.g.
     * reported speed or bearing.
     *
     * Important:
     *
     * 1. This works well only with a feature collection with consistent distances between the geometry points.
     *
     * Example:
     *
     * All points of the red line strings have distances depending on the movement of the user.
     * They look almost like straight lines. In contrast, all distances of the blue line strings only dependent
     * on the zoom level.
     *
     *                          feature 1
     *
     *           ----------------------------------
     *   Start  /  A                    B           \
     *  --------o                  1      2         \              End
     *           \                                    \-------------x
     *            \                                    C
     *             \                                  /
     *              \          feature 2             /
     *               -------------------------------
     *
     * Here, the middle of feature 2 is closer to locations inside of feature 1, e.g. position 1.
     * So it's more probable that the user wants to navigate along point A and B as it is a clear, straight
     * continuous line, compared to point C, which forms a very curvy line with them.
     *
     *
     * 2. This works well only if the location reports are consistent with smooth data. If accuracy is very bad or
     * speed reports have huge outliers the result may be wrong.
     *
     * Example:
     *
     * If [rawLocation] is newly reported at position 1 but the accuracy is very bad and has huge outliers,
     * the estimation for the direction the user is most probable moving will be zero. It can be that
     * the user appears for the algorithm being located outside of the route comparable to position 2.
     * the [distanceToRoute] would sum up a huge distance until a "match" between [rawLocation] and its
     * feature may be found.
     *
     *
     * To avoid @1 or @2 add the [previousMatch] parameter:
     *
     * If [previousMatch] is given, too, it will be used to even more calculate the correct route with less peek jumps.
     *
     * You can call this method in a loop, e.g. on every new reported location:
     * ```
     *       val featureCollection: GeoJsonFeatureCollection; // the route feature collection
     *       var prevMatch: LocationMatch? = null;
     *
     *       for(loc in locations) {
     *           prevMatch = RouteMatching.matchLocation(featureCollection, loc, prevMatch);
     *
     *           // do something with matchDetails.
     *       }
     * ```
     *
     * @param featureCollection the local route geometry
     * @param rawLocation the new location
     * @param previousMatch the [LocationMatch] from the last called [matchLocation] with the [featureCollection]
     * @return The feature which matches best
     */
    fun matchLocation(
        featureCollection: GeoJsonFeatureCollection,
        rawLocation: Location,
        previousMatch: LocationMatch? = null
    ): LocationMatch {

        val wasEverOnRouteBefore: Boolean = previousMatch?.onRoute == true || previousMatch?.wasEverOnRouteBefore == true
        val wasOnRouteBefore = previousMatch?.onRoute == true
        val wasWrongDirectionBefore = previousMatch?.wrongDirection == true

        val candidates = mutableListOf<MatchCandidate>()

        if (previousMatch?.isMatch == true && previousMatch.featureIndex != null && previousMatch.locationIndex != null) {
            // Calculate distances to new point by preferring features that are near the previous point on the route

            // iterate over all following features until distance has reached threshold
            var distanceOnRoute = 0.0
            var i = previousMatch.featureIndex ?: 0
            // Search window along the route: at least 50m, or the distance covered in about five
            // seconds at the reported speed. Example: 20 m/s gives 100m.
            val distanceLimitMeter = max(50.0, if (rawLocation.hasSpeed()) rawLocation.speed * 5.0 else 0.0)
            while (i < featureCollection.features.size) {
                val feature = featureCollection.features.getOrNull(i) ?: break

                val plumbLocation = calculatePlumb(feature, rawLocation)
                if (plumbLocation != null) {
                    candidates.add(MatchCandidate(i, plumbLocation))

                    val distance = if (i == previousMatch.featureIndex) {
                        // only calculate following line part to avoid calculating jumps back
                        val joinedCoordinates = feature.joinedCoordinates()
                        // Only the part from the previous segment index onward is measured, so the
                        // window starts at the previous match rather than at the feature start.
                        val coordinates = joinedCoordinates.subList(
                            previousMatch.locationIndex ?: 0,
                            joinedCoordinates.size
                        )
                        GeoJsonUtils.length(LineString.builder().coordinates(coordinates).build())
                    } else {
                        GeoJsonUtils.length(feature)
                    }

                    distanceOnRoute += distance
                    // The limit is checked after the current feature is already a candidate, so
                    // the feature that crosses the limit is still considered.
                    if (distanceOnRoute > distanceLimitMeter) {
                        break
                    }
                }
                i++
            }

            // also iterate over the preceding points to support going back on a route
            distanceOnRoute = 0.0
            // Restarts at the previous feature; its candidate was added in the forward pass, so it
            // is not added again below.
            i = previousMatch.featureIndex ?: 0
            while (i >= 0) {
                val feature = featureCollection.features.getOrNull(i) ?: break

                val plumbLocation = calculatePlumb(feature, rawLocation)
                if (plumbLocation != null) {
                    val distance = if (i == previousMatch.featureIndex) {
                        // only calculate preceding line part again to avoid calculating jumps forward
                        val coordinates = feature.joinedCoordinates().subList(
                            0,
                            previousMatch.locationIndex ?: 0
                        )
                        GeoJsonUtils.length(LineString.builder().coordinates(coordinates).build())
                    } else {
                        // Candidates are added here only for features strictly before the previous
                        // one, so no feature appears twice in the list.
                        candidates.add(MatchCandidate(i, plumbLocation))
                        GeoJsonUtils.length(feature)
                    }

                    distanceOnRoute += distance
                    if (distanceOnRoute > distanceLimitMeter) {
                        break
                    }
                }
                i--
            }
        } else {
            // Calculate distances to raw point

            for ((i, feature) in featureCollection.features.withIndex()) {
                // Without a usable previous match every feature is a candidate, so the first match
                // on a route scans the whole collection.
                val plumbLocation = calculatePlumb(feature, rawLocation)
                if (plumbLocation != null) {
                    candidates.add(MatchCandidate(i, plumbLocation))
                }
            }
        }

        if (candidates.isEmpty()) {
            // No feature produced a plumb point, e.g. an empty collection. Both raw and matched
            // location are the raw fix, with zero distance and no indices.
            return LocationMatch(null, null, 0f, rawLocation, rawLocation, wasEverOnRouteBefore = wasEverOnRouteBefore, previousMatchWasOnRoute = wasOnRouteBefore, previousMatchWasWrongDirection = wasWrongDirectionBefore)
        }

        // Sort all candidates by distance
        candidates.sortWith { o1, o2 ->
            // If the previous match has no feature but the route was matched before, just simply compare the normal distance
            if (previousMatch?.featureIndex == null && wasEverOnRouteBefore == true) {
                // Plain nearest distance, with no index weighting, once there is no feature index
                // to weight against.
                return@sortWith o1.plumbLocation.distance.compareTo(o2.plumbLocation.distance)
            }

            // Without a previous feature index, index distances are measured from the first
            // feature.
            val previousFeatureIndex = previousMatch?.featureIndex ?: 0

            val inRangeA = o1.plumbLocation.distance <= distanceToMatchOnRoute(o1.plumbLocation.location)
            val inRangeB = o2.plumbLocation.distance <= distanceToMatchOnRoute(o2.plumbLocation.location)

            // If both features are inRange, compare base on a handicap
            if (inRangeA && inRangeB) {
                // Weight result according to the index distance to the previous feature. Preceding features get an extra handicap.
                var indexDiffA = abs(o1.featureIndex.toFloat() - previousFeatureIndex)
                // The cap keeps far features from being penalised without bound; the extra step
                // for earlier features puts the penalty range at 0..11.
                indexDiffA = min(10f, indexDiffA)
                if (o1.featureIndex < previousFeatureIndex) {
                    indexDiffA++
                }
                var indexDiffB = abs(o2.featureIndex.toFloat() - previousFeatureIndex)
                indexDiffB = min(10f, indexDiffB)
                if (o2.featureIndex < previousFeatureIndex) {
                    indexDiffB++
                }

                // A value between 1.0 and 3.75
                val handicapMultiplierA = 1f + indexDiffA / 4f

                // A value between 1.0 and 3.75
                val handicapMultiplierB = 1f + indexDiffB / 4f

                val d1 = o1.plumbLocation.distance * handicapMultiplierA
                val d2 = o2.plumbLocation.distance * handicapMultiplierB
                d1.compareTo(d2)
            } else if (inRangeA) {
                // If a point is in range, prefer it over points out of range, despite
                // their overall distance
                -1
            } else if (inRangeB) {
                1
            } else {
                // If the point is out of range, use the overall distance to the route
                // as an indicator
                o1.plumbLocation.distance.compareTo(o2.plumbLocation.distance)
            }
        }

        // Return the Feature with the minimum distance to the point
        val mc = candidates.first()

        // Build a pre-preliminary match
        val preliminaryMatch = LocationMatch(
            featureIndex = mc.featureIndex,
            locationIndex = mc.plumbLocation.index,
            distanceToRoute = mc.plumbLocation.distance,
            rawLocation = rawLocation,
            matchedLocation = mc.plumbLocation.location,
            previousMatchWasOnRoute = wasOnRouteBefore,
            wasEverOnRouteBefore = wasEverOnRouteBefore,
            previousMatchWasWrongDirection = wasWrongDirectionBefore
        )

        // Update time fields depending on matching state transition
        val currentTimeMillis = System.currentTimeMillis()
        var onRouteSince: Long? = null
        var offRouteSince: Long? = null
        if (preliminaryMatch.isMatch) {
            // If there was no previous match, set a grace off route timeout before set to off route
            onRouteSince = previousMatch?.onRouteSinceMillis ?: if (previousMatch?.offRouteSinceMillis == null) currentTimeMillis - NavigationUtils.MIN_MILLIS_TO_BE_CONSIDERED_BACK_ON_ROUTE else currentTimeMillis

            // If location is still off route restore previous time
            val locationIsOnRoute = preliminaryMatch.copy(onRouteSinceMillis = onRouteSince).onRoute

            if (!locationIsOnRoute && previousMatch != null) {
                // A match that is not yet on route keeps the previous off-route start, so the
                // off-route duration keeps running.
                offRouteSince = previousMatch.offRouteSinceMillis
            }
        } else {
            // The first unmatched fix starts the off-route timer; later ones keep the earliest
            // start.
            offRouteSince = previousMatch?.offRouteSinceMillis ?: currentTimeMillis
        }
        val addedOnRouteOffRouteSince = preliminaryMatch.copy(onRouteSinceMillis = onRouteSince, offRouteSinceMillis = offRouteSince)

        // Determine since when the user is moving in the wrong direction
        val wrongDirectionTimerStart = calculateWrongDirectionSinceMillis(featureCollection, addedOnRouteOffRouteSince, previousMatch)
        val matchWithWrongDirection = addedOnRouteOffRouteSince.copy(wrongDirectionSinceMillis = wrongDirectionTimerStart)

        // Calculate affected line string part

        // If we have start and end indicies, lookup relevant features
        val affectedCoordinates = mutableListOf<ApiLocation>()
        if (matchWithWrongDirection.isMatch && previousMatch != null && previousMatch.isMatch
            && previousMatch.featureIndex != null && matchWithWrongDirection.featureIndex != null
            && previousMatch.locationIndex != null && matchWithWrongDirection.locationIndex != null
        ) {
            val fromFeatureIndex = matchWithWrongDirection.featureIndex!!
            val toFeatureIndex = previousMatch.featureIndex!!
            val fromLocationIndex = matchWithWrongDirection.locationIndex!!
            val toLocationIndex = previousMatch.locationIndex!!

            val fromFeature = featureCollection.features[fromFeatureIndex]
            val lastFeature = featureCollection.features[toFeatureIndex]

            val coordinates: List<ApiLocation>
            // Same feature, moved forward: the segment start points strictly between the old and
            // new segment indices are affected.
            if (fromFeatureIndex == toFeatureIndex && toLocationIndex < fromLocationIndex) {
                // Both locations are probably on the same part of a long feature
                coordinates = fromFeature.joinedCoordinates().subList(
                    toLocationIndex + 1,
                    fromLocationIndex
                )
            } else if (fromFeatureIndex <= toFeatureIndex) {
                // Moving backwards across features, or staying at or before the old index within
                // the same feature, marks no coordinates.
                coordinates = emptyList()
            } else {
                val lastLocationCoordinates = lastFeature.joinedCoordinates().subList(
                    toLocationIndex + 1,
                    lastFeature.joinedCoordinates().size
                )

                // Whole features between the old and new feature are included in full.
                val middleCoordinates = featureCollection.features.subList(
                    toFeatureIndex + 1,
                    fromFeatureIndex
                ).let { GeoJsonFeatureCollection.builder().features(it).build() }
                    .joinedCoordinates()

                val firstLocationCoordinates = fromFeature.joinedCoordinates().subList(
                    0,
                    fromLocationIndex
                )
                // Order follows the route: the rest of the old feature, then the skipped features,
                // then the start of the new feature.
                coordinates = lastLocationCoordinates + middleCoordinates + firstLocationCoordinates
            }

            // Filter out all coordinates which are far away from the new and old location.
            // This assures that all coordinates are nearby, because coordinate series
            // can assemble distant features.
            val dist = distanceToMatchOnRoute(matchWithWrongDirection.location) * 1.5f
            affectedCoordinates.addAll(
                coordinates.filter { location: ApiLocation ->
                    val l = location.asLocation()
                    l.distanceTo(matchWithWrongDirection.location) <= dist ||
                            l.distanceTo(previousMatch.location) <= dist
                }
            )
        }

        // Add another feature for the UI
        val resultFeatures = mutableListOf<GeoJsonFeature>()

        // Take the most wide range
        if (affectedCoordinates.size > 1) {
            // Two or more affected coordinates form a line, a single one a point, and none add no
            // feature.
            val lineString = LineString.builder().coordinates(affectedCoordinates).build()
            resultFeatures.add(lineString.asFeature())
        }
            // A single coordinate is shown as point.
            else if (affectedCoordinates.size == 1) {
                val point = Point.builder().coordinates(affectedCoordinates.first()).build()
                resultFeatures.add(point.asFeature())
            }

        val finalResult = if (resultFeatures.isNotEmpty()) {
            matchWithWrongDirection.copy(skippedFeatures = resultFeatures)
        } else {
            matchWithWrongDirection
        }

        return finalResult
    }

    // -- 1. Candidate

    /**
     * Returns a lat/lng location on the given [feature], closest to the raw coordinates
     * of [rawLocation], or `null` if the feature is empty.
     */
    fun calculatePlumb(
        feature: GeoJsonFeature,
        rawLocation: Location
    ): PlumbLocation? {
        val coordinates = feature.joinedCoordinates().map { coordinate ->
            rawLocation.copy(
                latitude = coordinate.latitude,
                longitude = coordinate.longitude,
                altitude = coordinate.altitude
            )
        }
        return calculatePlumb(coordinates, rawLocation)
    }

    /**
     * Calculates the closest distance between the [rawLocation] and the given [locations].
     *
     * @return The index of the closest line, the distance and the closest location
     */
    fun calculatePlumb(locations: List<ApiLocation>, rawLocation: ApiLocation): PlumbLocation? {
        return calculatePlumb(locations.map { it.asLocation() }, rawLocation.asLocation())
    }

    /**
     * Calculates the closest distance between the [rawLocation] and the [locations].
     *
     * @return The index of the closest line, the distance and the closest location
     */
    fun calculatePlumb(locations: List<Location>, rawLocation: Location): PlumbLocation? {
        var i: Int
        var minData: Location? = null
        var minDistance = Float.MAX_VALUE
        var locationIndex = 0
        if (locations.size > 1) {
            i = 0
            while (i < locations.size - 1) {
                // Each consecutive pair is one segment. The index kept is that of the segment's
                // first point, so it lies between 0 and size - 2.
                val p = calculatePlumb(rawLocation, locations[i], locations[i + 1])
                val distance = rawLocation.distanceTo(p)
                // Strict less-than keeps the earliest segment when distances tie.
                if (distance < minDistance) {
                    minData = p
                    minDistance = distance
                    locationIndex = i
                }
                i++
            }
        } else if (locations.size == 1) {
            // A single coordinate has no segment, so the point itself is used with index 0.
            minData = locations[0]
            minDistance = rawLocation.distanceTo(minData)
        }
        return minData?.let { PlumbLocation(locationIndex, minDistance, it) }
    }

    private fun calculatePlumb(rawLocation: Location, p1: Location, p2: Location): Location {
        // Projection on scaled lat/lng treated as plane coordinates. This approximates the
        // perpendicular foot only over short segments and away from the poles.
        val x = rawLocation.latitude * 1e6
        val y = rawLocation.longitude * 1e6
        val x1 = p1.latitude * 1e6
        val y1 = p1.longitude * 1e6
        val x2 = p2.latitude * 1e6
        val y2 = p2.longitude * 1e6

        // Shortcut if p1 and p2 are identical
        val mat = (x1 - x2).pow(2.0) + (y1 - y2).pow(2.0)
        // Segments shorter than 1m are treated as one point, which avoids dividing by a near-zero
        // squared length.
        if (mat == 0.0 || p1.distanceTo(p2) < 1) {
            return p1
        }

        // Get dot product of e1, e2
        val e1x = x2 - x1
        val e1y = y2 - y1
        val e2x = x - x1
        val e2y = y - y1
        val valDp = e2x * e1x + e2y * e1y

        // Get position
        val position = valDp / mat
        if (position < 0) {
            // If the position is closed to the start of p1, just use p1.
            return p1
        }
        if (position > 1) {
            // If the position is closed to the end of p2, just use p2.
            return p2
        }

        // Create copy and adjust data
        val plumbData = Location(rawLocation)
        plumbData.latitude = p1.latitude + (p2.latitude - p1.latitude) * position
        plumbData.longitude = p1.longitude + (p2.longitude - p1.longitude) * position
        // Without an altitude at both ends (a route without elevations) the plumb has none either.
        if (p1.hasAltitude() && p2.hasAltitude()) plumbData.altitude = p1.altitude + position * (p2.altitude - p1.altitude) // TODO Lineare Interpolation debatable
        else plumbData.removeAltitude()
        return plumbData
    }

    // -- 2. Wrong direction

    fun trueNorthBearing(degrees: Float): Float {
        var mDegrees = degrees
        // Wraps any angle into the range -180..180, e.g. 270 becomes -90.
        while (mDegrees < -180.0f) {
            mDegrees += 360.0f
        }
        while (mDegrees > 180.0f) {
            mDegrees -= 360.0f
        }
        return mDegrees
    }

    /**
     * Returns since when the user moves against the direction of the route, or `null` if the
     * direction is correct or can't be determined.
     */
    private fun calculateWrongDirectionSinceMillis(
        featureCollection: GeoJsonFeatureCollection,
        newMatch: LocationMatch,
        previousMatch: LocationMatch?
    ): Long? {
        // Direction is judged only while both the new and previous match are on route. Off route
        // it always yields null, which resets the timer.
        if (previousMatch == null || !newMatch.onRoute || !previousMatch.onRoute) {
            return null
        }

        if (!newMatch.matchedLocation.hasBearing()) {
            return null
        }

        // Below 1 m/s the reported bearing is unreliable, so no verdict is given and the timer is
        // reset to null.
        if (!newMatch.matchedLocation.hasSpeed() || newMatch.matchedLocation.speed < 1.0) {
            // User is probably walking or not moving at all. Skip this location as it would update the wrongDirectionSince timer incorrectly,
            // probably overwrite it and/or reset it incorrectly. For example, an about ~0m/s speed has hig values for bearing and therefore bearingTo(...)
            return null
        }

        val nextLocation = findNextLocation(featureCollection, newMatch)
        if (nextLocation != null) {
            // Check wrong bearing. User should move in the same direction as the next location per bearing.
            val bearingToNextHere = newMatch.matchedLocation.bearingTo(nextLocation.asLocation())
            // The difference is wrapped into -180..180 before taking its size. More than 135 degrees
            // counts as heading against the route.
            val bearingDiff = abs(trueNorthBearing(bearingToNextHere - newMatch.matchedLocation.trueNorthBearing).toInt())
            if (bearingDiff > NavigationUtils.MIN_ANGLE_TO_BE_CONSIDERED_WRONG_DIRECTION) {
                // Keep the previous timer, otherwise wrong direction begins now with the newMatch
                return previousMatch.wrongDirectionSinceMillis
                    ?: System.currentTimeMillis()
            }
        }

        return null
    }

    private fun findNextLocation(featureCollection: GeoJsonFeatureCollection, match: LocationMatch): ApiLocation? {
        val locationIndex = match.locationIndex ?: return null
        val featureIndex = match.featureIndex ?: return null

        // First find `total line index` of the location by counting coordinates from all previous location features
        var totalLineIndex = locationIndex
        for (i in 0 until featureIndex) {
            // Converts the per-feature index into an index over the concatenated coordinates of
            // all features.
            totalLineIndex += featureCollection.features[i].joinedCoordinates().size
        }

        // Then find the next location using the total line index, ignoring location duplicates
        val coordinates = featureCollection.joinedCoordinates()
        val remainingCoords = coordinates.size - totalLineIndex - 1

        return if (remainingCoords <= 0) null else {
            // Skips coordinates at the same position as the match, so duplicates at feature joins
            // give no zero-length bearing.
            coordinates.takeLast(remainingCoords).firstOrNull { it.asLocation().distanceTo(match.matchedLocation) > 0 }
        }
    }

    // -- Utils

    class PlumbLocation(
        val index: Int,
        val distance: Float,
        val location: Location
    )

    private class MatchCandidate(
        val featureIndex: Int,
        val plumbLocation: PlumbLocation
    )
}
