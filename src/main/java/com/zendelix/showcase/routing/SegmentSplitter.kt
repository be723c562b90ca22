package com.zendelix.showcase.routing

import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.showcase.framework.membership.toApiLocation
import com.zendelix.showcase.framework.membership.toBuilder
import com.zendelix.showcase.routing.TourPathWayTypes.buildFeatureCollection
import com.zendelix.showcase.routing.TourPathWayTypes.buildLineFeatureCollection

internal class SegmentSplitter(
    /**
     * Distance tolerance, if the point [nearestPoint] to split the segment at is less than
     * [tolerance] to one of the points in the original segment, the segment won't be split at
     * that point but that original point will be used as a new target connection.
     */
    val tolerance: Double,

    val segment: Segment,

    private val routingSpeed: Double,

    /**
     * The information about the point to split at.
     */
    private val plumbLocation: RouteMatching.PlumbLocation,

    /**
     * The point before the [plumbLocation].
     */
    private val pointBefore: ApiLocation,

    /**
     * The point after the [plumbLocation].
     */
    private val pointAfter: ApiLocation,
) {
    /**
     * The point to split at.
     */
    @get:JvmName("getPlumbPoint")
    val nearestPoint: ApiLocation = plumbLocation.location.toApiLocation()

    /**
     * Either [pointBefore] or [pointAfter] when it is closer than [tolerance] to [nearestPoint],
     * otherwise the actual [nearestPoint].
     */
    fun getNearestPoint(): ApiLocation {
        return if (pointBefore.distanceTo(nearestPoint) < tolerance) {
            pointBefore
        } else if (pointAfter.distanceTo(nearestPoint) < tolerance) {
            pointAfter
        } else {
            nearestPoint
        }
    }

    /**
     * True when the split point was snapped to one of the existing neighbours within tolerance.
     */
    fun isNearEndpoint(): Boolean {
        return getNearestPoint() == pointBefore || getNearestPoint() == pointAfter
    }

    /**
     * Split the input feature into two new features, one containing the first [size1] coordinates,
     * the other one containing the last [size2] coordinates.
     *
     * If [linkInserted] is true, meaning that the [nearestPoint] was inserted between two original
     * points, add the [nearestPoint] to each split feature once.
     */
    private fun splitFeature(
        feature: GeoJsonFeature,
        size1: Int,
        size2: Int,
        linkInserted: Boolean = false
    ): Pair<GeoJsonFeature, GeoJsonFeature> {
        val coordinates = feature.joinedCoordinates()
        val firstCoordinates = coordinates.take(size1).toMutableList()
        val secondCoordinates = coordinates.takeLast(size2).toMutableList()
        val seconds = feature.properties?.get("times")?.map { it.asLong() }.orEmpty()

        if (linkInserted) {
            firstCoordinates.add(nearestPoint)
            secondCoordinates.add(0, nearestPoint)
        }

        val line = LineString.builder().coordinates(coordinates).build()
        val firstLine = LineString.builder().coordinates(firstCoordinates).build()
        val secondLine = LineString.builder().coordinates(secondCoordinates).build()
        // The share of the feature's length that goes to the first part interpolates the
        // "from"/"to" range. With from 0.2, to 0.6 and half the length in the first line, the
        // split lands at 0.4.
        val ratio = GeoJsonUtils.length(firstLine) / GeoJsonUtils.length(line)

        val from = feature.properties?.get("from")?.asDouble(Double.NaN) ?: Double.NaN
        val to = feature.properties?.get("to")?.asDouble(Double.NaN) ?: Double.NaN

        var firstFeature = firstLine.asFeature()
        var secondFeature = secondLine.asFeature()

        // A feature without both "from" and "to" keeps no properties on either part, only the
        // geometry.
        if (!from.isNaN() && !to.isNaN()) {
            val at = from + ratio * (to - from)
            firstFeature = firstFeature.newBuilder()
                .properties(feature.properties)
                .removeProperty("to").addProperty("to", at)
                .build()
            secondFeature = secondFeature.newBuilder()
                .properties(feature.properties)
                .removeProperty("from").removeProperty("to")
                .addProperty("from", at).addProperty("to", to)
                .build()
        }

        if (seconds.isNotEmpty()) {
            val newSeconds = seconds.take(size1).toMutableList()
            val newSeconds2 = seconds.takeLast(size2).toMutableList()
            // The inserted point has no time of its own, so it reuses the neighbouring time on
            // each side to keep one time per coordinate.
            if (linkInserted) {
                newSeconds.add(newSeconds.last())
                newSeconds2.add(0, newSeconds2.first())
            }
            // Times are written only when their count matches the coordinates; otherwise the
            // "times" copied with the properties stay unchanged.
            if (newSeconds.size == firstCoordinates.size && newSeconds2.size == secondCoordinates.size) {
                val secondsValue1 = ObjectMappers.getSharedMapper().createArrayNode()
                newSeconds.forEach { secondsValue1.add(it) }
                val secondsValue2 = ObjectMappers.getSharedMapper().createArrayNode()
                newSeconds2.forEach { secondsValue2.add(it) }
                firstFeature = firstFeature.newBuilder()
                    .removeProperty("times").addProperty("times", secondsValue1)
                    .build()
                secondFeature = secondFeature.newBuilder()
                    .removeProperty("times").addProperty("times", secondsValue2)
                    .build()
            }
        }

        return Pair(firstFeature, secondFeature)
    }

    fun split(): Pair<Segment, Segment> {
        val mainFeatures = segment.main.features
        var from = 0 // index in this feature
        var featureIndex = 0
        var offset = 0 // offset in the complete LineString
        val featuresBeforePoint = mutableListOf<GeoJsonFeature>()
        val featuresAfterPoint = mutableListOf<GeoJsonFeature>()

        val all = segment.main.features.toMutableList()
        var found = false
        mainFeatures.forEachIndexed { index, feature ->
            if (!found) {
                // from is the plumb index relative to the start of this feature, computed before
                // offset moves past it.
                from = plumbLocation.index - offset
                offset += feature.joinedCoordinates().size
                if (plumbLocation.index < offset) {
                    featureIndex = index
                    found = true
                }
            }
        }

        // A plumb index beyond all coordinates falls back to the first feature and its first
        // point.
        if (!found) {
            featureIndex = 0
            from = 0
        }

        featuresBeforePoint.addAll(all.take(featureIndex))
        // all.lastIndex - featureIndex counts the features after the current one, so takeLast
        // keeps every feature past featureIndex; with 5 features and featureIndex 1 that is 3
        // features.
        featuresAfterPoint.addAll(all.takeLast(all.lastIndex - featureIndex))

        val currentFeature = all[featureIndex]
        val coordinates = currentFeature.joinedCoordinates()
        // If the split point is an existing point, use that,
        // otherwise insert the split point between those points.
        if (pointBefore.distanceTo(nearestPoint) < tolerance) {
            // Split on the existing point before the plumb location: the first part keeps
            // coordinates 0..from and the second starts at from, so both share that point. With 10
            // coordinates and from 3, sizes are 4 and 7.
            val (first, second) = splitFeature(currentFeature, from + 1, coordinates.lastIndex - from + 1)

            featuresBeforePoint.add(first)
            featuresAfterPoint.add(0, second)
        } else if (pointAfter.distanceTo(nearestPoint) < tolerance) {
            // Split on the existing point after the plumb location, index from + 1: the first part
            // keeps 0..from+1 and the second starts at from+1. With 10 coordinates and from 3,
            // sizes are 5 and 6.
            val (first, second) = splitFeature(currentFeature, from + 2, coordinates.lastIndex - from)

            featuresBeforePoint.add(first)
            featuresAfterPoint.add(0, second)
        } else {
            // Neither existing point is close enough, so the parts do not overlap and splitFeature
            // appends the plumb point to both. With 10 coordinates and from 3, sizes are 4 and 6
            // before the insert.
            val (first, second) = splitFeature(currentFeature, from + 1, coordinates.lastIndex - from, true)

            featuresBeforePoint.add(first)
            featuresAfterPoint.add(0, second)
        }

        // Use the existing speed, for the new segments as well
        val routingSpeed = segment.meta?.routing?.speed ?: this.routingSpeed

        // Rescale the segment types to match the split segments.
        rescale(featuresBeforePoint, featuresAfterPoint)

        // Create a new Segment pair, with processed segment types
        val splitSegment1 = segment.newBuilder()
            .from(GeoJsonUtils.merge(featuresBeforePoint).buildFeatureCollection(routingSpeed))
            .build()

        // The second segment gets fresh meta. Its connection point is the point of the first
        // feature after the split, and it defaults to manual input.
        val splitSegment2 = Segment.builder()
            .from(GeoJsonUtils.merge(featuresAfterPoint).buildFeatureCollection(routingSpeed))
            // Mark the new segment with the new connection point and "input type".
            .meta(
                Segment.Meta.builder()
                    .routing(segment.meta?.routing)
                    .inputType(segment.meta?.inputType ?: InputType.MANUAL)
                    .point(featuresAfterPoint.first().point)
                    .build()
            )
            .build()

        return Pair(splitSegment1, splitSegment2)
    }

    private fun rescale(
        featuresBeforePoint: MutableList<GeoJsonFeature>,
        featuresAfterPoint: MutableList<GeoJsonFeature>
    ) {
        // Find the first segment marker with a "from" value in the second part of the split
        val firstSegmentFeatureAfterPoint = featuresAfterPoint.firstOrNull {
            with(it.properties ?: return@firstOrNull false) {
                if (path("type").asText() != "segment") return@firstOrNull false

                // Check if the feature is a real segment (containing a "from" value)
                !path("from").asDouble(Double.NaN).isNaN()
            }
        }

        // Without a "from" marker after the split point, ranges are left unscaled.
        firstSegmentFeatureAfterPoint?.apply {
            val valueToSplitAt = properties?.path("from")?.asDouble() ?: return

            // Segment ranges are fractions of the whole segment. Dividing by the split value maps
            // the front part back onto 0..1, and the back part uses 1 - value. With a split at
            // 0.25 the scales are 4 and 4/3.
            rescaleSegments(featuresBeforePoint, 1 / valueToSplitAt)
            rescaleSegments(featuresAfterPoint, 1 / (1 - valueToSplitAt))
        }
    }

    private fun rescaleSegments(features: MutableList<GeoJsonFeature>, scale: Double) {
        var previousTo = 0.0
        features.listIterator().also { iterator ->
            while (iterator.hasNext()) {
                val feature = iterator.next()
                if (feature.properties?.path("type")?.asText() != "segment") {
                    continue
                }

                // asDouble(NaN) returns NaN rather than null for a missing value, so the NaN check
                // below is what skips such markers.
                val from = feature.properties?.path("from")?.asDouble(Double.NaN) ?: continue
                val to = feature.properties?.path("to")?.asDouble(Double.NaN) ?: continue

                if (!from.isNaN() && !to.isNaN()) {
                    // Ranges are rebuilt back to back from 0, so gaps between markers are closed.
                    // The upper end is capped at 1.0 to absorb rounding.
                    val newTo = (previousTo + scale * (to - from)).coerceAtMost(1.0)

                    val newSegment = feature.newBuilder()
                        .removeProperty("from")
                        .removeProperty("to")
                        .addProperty("from", previousTo)
                        .addProperty("to", newTo)
                        .build()

                    iterator.set(newSegment)

                    previousTo = newTo
                }
            }
        }
    }

    fun withPoint(to: ApiLocation): Segment {
        var featureIndex = 0
        var targetIndex = 0
        var offset = 0
        var found = false

        val all = segment.main.features.toMutableList()
        segment.main.features.forEachIndexed { index, feature ->
            if (!found) {
                // targetIndex is the plumb index within the feature that contains it.
                targetIndex = plumbLocation.index - offset
                offset += feature.joinedCoordinates().size
                if (plumbLocation.index < offset) {
                    featureIndex = index
                    found = true
                }
            }
        }

        if (!found) {
            targetIndex = 0
        }

        // Get the coordinates from the feature the split point is on,
        // replace [pointBefore] or [pointAfter] with the [to] point.
        val coordinates = all[featureIndex].joinedCoordinates().toMutableList()
        if (pointBefore.distanceTo(nearestPoint) < tolerance) {
            // indexOf matches by equality, so this relies on pointBefore being one of the
            // feature's coordinates. The same holds for pointAfter below.
            val index = coordinates.indexOf(pointBefore)
            coordinates.removeAt(index)
            coordinates.add(index, to)

            // Replace the original feature with the updated line..
            all.removeAt(featureIndex)
            all.add(featureIndex, LineString.builder().coordinates(coordinates).build().asFeature())
        } else if (pointAfter.distanceTo(nearestPoint) < tolerance) {
            val index = coordinates.indexOf(pointAfter)
            coordinates.removeAt(index)
            coordinates.add(index, to)

            // Replace the original feature with the updated line..
            all.removeAt(featureIndex)
            all.add(featureIndex, LineString.builder().coordinates(coordinates).build().asFeature())
        } else {
            // The new point goes right after the coordinate at the plumb index, between
            // pointBefore and pointAfter.
            targetIndex += 1
            coordinates.add(targetIndex, to)

            // Replace the original feature with the updated line..
            all.removeAt(featureIndex)
            all.add(featureIndex, LineString.builder().coordinates(coordinates).build().asFeature())
        }

        // Use the existing speed, for the new segment as well
        val routingSpeed = segment.meta?.routing?.speed ?: this.routingSpeed

        // Create a new Segment, carrying over segment relevant types like speed
        return segment.newBuilder()
            .from(GeoJsonUtils.merge(all).buildFeatureCollection(routingSpeed))
            .build()
    }

    /**
     * Remove [pointBefore] or [pointAfter] from the segment, whichever the split point is near to.
     * Returns null if the split point is near neither of them.
     */
    fun withoutPoint(): Segment? {
        if (!isNearEndpoint()) return null

        var featureIndex = 0
        var offset = 0

        val all = segment.main.features.toMutableList()
        // Unlike split, a plumb index past the end leaves featureIndex at 0 instead of matching a
        // later feature.
        for ((index, feature) in segment.main.features.withIndex()) {
            offset += feature.joinedCoordinates().size
            if (plumbLocation.index < offset) {
                featureIndex = index
                break
            }
        }

        // Remove the matching point from the feature the split point is on,
        // dropping the feature when no coordinates are left.
        val coordinates = all[featureIndex].joinedCoordinates().toMutableList()
        if (pointBefore.distanceTo(nearestPoint) < tolerance) {
            coordinates.removeAt(coordinates.indexOf(pointBefore))
            all.removeAt(featureIndex)
            // A feature left with no coordinates is dropped rather than kept as an empty line.
            if (coordinates.isNotEmpty()) {
                all.add(featureIndex, LineString.builder().coordinates(coordinates).build().asFeature())
            }
        } else if (pointAfter.distanceTo(nearestPoint) < tolerance) {
            coordinates.removeAt(coordinates.indexOf(pointAfter))
            all.removeAt(featureIndex)
            if (coordinates.isNotEmpty()) {
                all.add(featureIndex, LineString.builder().coordinates(coordinates).build().asFeature())
            }
        } else {
            return null
        }

        // Use the existing speed, for the new segment as well
        val routingSpeed = segment.meta?.routing?.speed ?: this.routingSpeed

        return segment.newBuilder()
            .from(GeoJsonUtils.merge(all).buildFeatureCollection(routingSpeed))
            .build()
    }

    /**
     * Split a user input segment around [pointBefore] and [pointAfter]: an optional front segment
     * ending at [pointBefore], a [InputType.ROUTING] segment at [pointBefore] and an optional back
     * segment starting at [pointAfter]. Front and back segments use [InputType.MANUAL].
     *
     * Returns null if the segment isn't a user input segment or one of the points isn't part of it.
     */
    fun splitAtPoints(): Triple<Segment?, Segment, Segment?>? {
        if (!TourPathWayTypes.isUserInputSegment(segment)) return null

        val coordinates = segment.main?.joinedCoordinates().orEmpty()
        val indexBefore = coordinates.indexOf(pointBefore)
        val indexAfter = coordinates.indexOf(pointAfter)

        // Early exit if one of the points can't be found in the original coordinates
        if (indexBefore == -1 || indexAfter == -1) return null

        // A front part exists only when coordinates come before pointBefore, and a back part only
        // when some follow pointAfter.
        val withFront = indexBefore > 0
        val withBack = indexAfter < coordinates.lastIndex

        // Use the existing speed for the new segments
        val routingSpeed = segment.meta?.routing?.speed ?: this.routingSpeed

        val frontSegment = if (withFront) {
            val frontCoordinates = coordinates.take(indexBefore + 1)

            Segment.builder()
                .from(buildLineFeatureCollection(frontCoordinates, routingSpeed))
                .meta(
                    segment.meta.toBuilder()
                        // The last point is the split point
                        .point(frontCoordinates.last())
                        .inputType(InputType.MANUAL)
                        .build()
                )
                .build()
        } else null

        // Without a front part, the routing segment becomes the first one and keeps the original
        // meta. Otherwise it starts from empty meta.
        val metaBuilder = if (withFront) Segment.Meta.builder() else segment.meta.toBuilder()
        val routingSegment = segment.newBuilder()
            .from(buildLineFeatureCollection(listOf(pointBefore), routingSpeed))
            .meta(
                metaBuilder
                    .point(pointBefore)
                    .inputType(InputType.ROUTING)
                    .build()
            )
            .build()

        val backSegment = if (withBack) {
            // The back part starts at pointAfter inclusive. With 10 coordinates and indexAfter 6,
            // that is the last 4.
            val backCoordinates = coordinates.takeLast(coordinates.size - indexAfter)

            Segment.builder()
                .from(buildLineFeatureCollection(backCoordinates, routingSpeed))
                .meta(
                    // Always use manual input
                    Segment.Meta.builder().point(pointAfter).inputType(InputType.MANUAL).build()
                )
                .build()
        } else null

        return Triple(frontSegment, routingSegment, backSegment)
    }
}
