package com.zendelix.showcase.routing

import android.content.Context

import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.membership.computeMetrics
import com.zendelix.showcase.framework.membership.getFirstSegmentIndexWithId
import com.zendelix.showcase.framework.membership.toBuilder

/**
 * Functions for updating a [Tour] or [Track] after a [Segment] has been edited.
 */
object TourSegmentEditor {

    /**
     * Returns a [SegmentSplitter] which can be used to split the segment with
     * the given segment ID at the closest point to the given [ApiLocation].
     * Returns null if the path has no segments, the segment geometry has fewer
     * than two points or no plumb point is found.
     * Throws [NoSuchElementException] if no segment has the given ID.
     */
    private fun splitSegmentAt(
        path: TourPath,
        segmentId: String,
        location: ApiLocation,
        maxDistance: Double,
        defaultSpeed: Double
    ): SegmentSplitter? {
        // `first` throws when no segment matches by its own ID or its OOI ID, so the elvis returns
        // null only when `segments` itself is null.
        val segment = path.segments?.first { it.id == segmentId || it.meta?.ooi?.id == segmentId } ?: return null

        val geometry = segment.main?.joinedCoordinates()
        if (geometry == null || geometry.size < 2) {
            return null
        }

        // The plumb index names the start of the closest edge, so the edge runs from `index` to
        // `index + 1`.
        val plumb = RouteMatching.calculatePlumb(geometry, location) ?: return null
        val startServer = geometry.getOrNull(plumb.index) ?: return null
        // `getOrNull` returns null when the plumb lands on the last coordinate, because there is
        // no following point to close the edge.
        val endServer = geometry.getOrNull(plumb.index + 1) ?: return null

        return SegmentSplitter(maxDistance, segment, defaultSpeed, plumb, startServer, endServer)
    }

    /**
     * Appends a new segment that starts at the last point of the previous
     * segment. Does nothing and returns the original [TourPath] if the [TourPath]
     * is empty.
     */
    @JvmStatic
    fun appendSegment(path: TourPath, inputType: InputType = InputType.MANUAL): TourPath {
        // An empty path has no last point to continue from, so it is returned unchanged.
        if (path.segments.size < 1) {
            return path
        }
        val lastSegment = path.segments[path.segments.size - 1]
        // The new segment starts where the joined geometry of the last segment ends, keeping the
        // path continuous.
        val lastPoint = lastSegment.main.joinedCoordinates().last()

        // A single-coordinate line string serves as a placeholder until a route is computed. Its
        // meta point is that same coordinate.
        val segment = Segment.builder()
            .from(
                LineString.builder().coordinates(CollectionUtils.wrap(lastPoint)).build()
            )
            .meta(
                Segment.Meta.builder().inputType(inputType).point(lastPoint).build()
            )
            .build()

        return path.newBuilder().add(segment).build()
    }

    /**
     * Updates the given [Track] by splitting the [Segment] with the given
     * [segmentId] at the point with the closest match to the given [point].
     * The [maxDistance] and [defaultSpeed] are passed to the [SegmentSplitter].
     * The [additionalLocationDataCache] is used to update information for the
     * split path. The [routingCategory] is set as the category of the returned track.
     *
     * Before performing the edit operation the [track] can be replaced by the result of
     * the [updateTrack] function. If that returns null, no edit operation is performed
     * and null is returned.
     */
    fun updateTrack(
        track: Track,
        segmentId: String,
        point: ApiLocation,
        maxDistance: Double,
        defaultSpeed: Double,
        additionalLocationDataCache: LocationInfoCache,
        routingCategory: Category,
        updateTrack: (() -> Track?)? = null,
    ): Track? {
        // The index is looked up on the original track's path but applied to the path of the track
        // that `updateTrack` returns. That replacement must keep the same segment order and at
        // least as many segments, or `splitPath` picks the wrong segment or throws. `updateTrack`
        // is only invoked once the segment has been found.
        return indexOfSegment(track.path, segmentId)?.let { index ->
            (if (updateTrack != null) updateTrack() else track)?.let { track ->
                splitPath(track.path, index, point, maxDistance, defaultSpeed)?.let { path ->
                    rebuildTrack(track, path, additionalLocationDataCache, routingCategory)
                }
            }
        }
    }

    /**
     * Updates the given [Tour] by splitting the [Segment] with the given
     * [segmentId] at the point with the closest match to the given [point].
     * The [maxDistance] and [defaultSpeed] are passed to the [SegmentSplitter].
     * The [context] is used to compute the way type information. The
     * [additionalLocationDataCache] is used to update information for the
     * split path. The [routingCategory] is set as the category of the returned [Tour].
     *
     * Before performing the edit operation the [tour] can be replaced by the result of
     * the [updateTour] function. If that returns null, no edit operation is performed
     * and null is returned.
     */
    fun updateTour(
        context: Context,
        tour: Tour,
        segmentId: String,
        point: ApiLocation,
        maxDistance: Double,
        defaultSpeed: Double,
        additionalLocationDataCache: LocationInfoCache,
        routingCategory: Category,
        updateTour: (() -> Tour?)? = null,
    ): Tour? {
        // The index is looked up on the original tour's path but applied to the path of the tour
        // that `updateTour` returns. That replacement must keep the same segment order and at
        // least as many segments. `updateTour` is only invoked once the segment has been found.
        return indexOfSegment(tour.path, segmentId)?.let { index ->
            (if (updateTour != null) updateTour() else tour)?.let { tour ->
                splitPath(tour.path, index, point, maxDistance, defaultSpeed)?.let { path ->
                    rebuildTour(context, tour, path, additionalLocationDataCache, routingCategory)
                }
            }
        }
    }

    /** Returns the index of the segment in the given [TourPath], or null if
     * the segment is not found. */
    private fun indexOfSegment(path: TourPath?, segmentId: String): Int? {
        return path?.run {
            // Any index outside the segment range, such as a negative "not found" result, becomes
            // null here.
            getFirstSegmentIndexWithId(segmentId).takeIf { it in path.segments.indices }
        }
    }

    /**
     * Returns a new [TourPath] based on the [path], where the [Segment] at the [index]
     * of the [path] is split at the point with the closest match to the given
     * [location]. The [maxDistance] and [defaultSpeed] are passed to the
     * [SegmentSplitter]. Returns null if the segment cannot be split.
     */
    private fun splitPath(
        path: TourPath,
        index: Int,
        location: ApiLocation,
        maxDistance: Double,
        defaultSpeed: Double,
    ): TourPath? {
        // The segment is looked up again by index so that the ID is read from the possibly
        // replaced path.
        val segment = path.segments[index]
        // The first half replaces the original segment and the second half is inserted directly
        // after it. The path grows by exactly one segment, and all later indices shift by one.
        return splitSegmentAt(path, segment.id, location, maxDistance, defaultSpeed)?.split()?.let { segments ->
            path.newBuilder().replace(index, segments.first).add(index + 1, segments.second).build()
        }
    }

    /**
     * Returns a new tour based on [current], and with information processed from its
     * [path]. Uses the [routingCategory] as the category of the new tour. The tour is
     * updated with new metrics, bbox, point and waypoints. Additionally, the way type information
     * and the client edit metrics are updated, and the location data from the
     * [additionalLocationDataCache] is applied.
     */
    fun rebuildTour(
        context: Context,
        current: Tour,
        path: TourPath,
        additionalLocationDataCache: LocationInfoCache,
        routingCategory: Category,
        waypoints: List<Waypoint>? = null,
    ): Tour {
        // Metrics are computed from the enriched path, not from the raw `path` argument.
        val updatedPath = TourPathWayTypes.enrichWithLocationData(path, additionalLocationDataCache)
        val metrics = updatedPath.computeMetrics()

        // The same metrics object is written both to the tour and to its client edit, so the two
        // always agree.
        return current.newBuilder()
            .path(updatedPath)
            .wayTypeInfo(TourPathWayTypes.getWayTypeInfo(context, updatedPath))
            .waypoints(waypoints ?: current.waypoints)
            .category(routingCategory)
            .point(current.point ?: updatedPath.segments.lastOrNull()?.point)
            .bbox(updatedPath.bbox ?: current.bbox)
            .metrics(metrics)
            .clientEdit(current.clientEdit.toBuilder()
                .metrics(metrics)
                .build())
            .build()
    }

    /**
     * Returns a new track based on [current], and with information processed from its
     * [path]. Uses the [routingCategory] as the category of the new track. The track is
     * updated with new metrics, bbox, point and waypoints, and the location data from the
     * [additionalLocationDataCache] is applied.
     */
    fun rebuildTrack(
        current: Track,
        path: TourPath,
        additionalLocationDataCache: LocationInfoCache,
        routingCategory: Category,
        waypoints: List<Waypoint>? = null,
    ): Track {

        // Metrics are computed from the enriched path, so location data is applied before the
        // track is measured.
        val updatedPath = TourPathWayTypes.enrichWithLocationData(path, additionalLocationDataCache)
        val metrics = updatedPath.computeMetrics()

        return current.newBuilder()
            .path(updatedPath)
            .waypoints(waypoints ?: current.waypoints)
            .category(routingCategory)
            .point(current.point ?: updatedPath.segments.lastOrNull()?.point)
            .bbox(updatedPath.bbox ?: current.bbox)
            .metrics(metrics)
            .build()
    }

}
