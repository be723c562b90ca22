/*
 * Derives way-type legend and position data for a tour path, enriches path segments with cached
 * address and altitude data, and builds GeoJSON feature collections carrying length, ascent,
 * descent and duration stats. getWayTypeInfo walks the segments in order and turns each way-type
 * feature into a legend length and an element placed by its fraction of the whole path length.
 * enrichWithLocationData maps each segment through the supplied LocationInfoCache. For MANUAL
 * segments it refreshes the altitudes of the main geometry and, when needed, rebuilds it through
 * buildFeatureCollection, which gets its stats from calculateStats. No state is kept between
 * calls; all accumulators are local.
 */
package com.zendelix.showcase.routing

import android.content.Context
import com.zendelix.hohetauern.R
import com.zendelix.sdk.RoutingModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.MultiPoint
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.geojson.edit.WayType
import com.zendelix.sdk.objects.ooi.Element
import com.zendelix.sdk.objects.ooi.LegendEntry
import com.zendelix.sdk.objects.ooi.WayTypeInfo
import com.zendelix.sdk.utils.AscentDescent
import com.zendelix.showcase.framework.membership.getTitle
import com.zendelix.showcase.framework.membership.isWaypoint
import com.zendelix.showcase.framework.membership.toBuilder

object TourPathWayTypes {

    @JvmStatic
    fun isUserInputSegment(segment: Segment): Boolean = isUserInputType(segment.meta?.inputType)

    @JvmStatic
    fun isUserInputType(type: InputType?) = type == InputType.MANUAL || type == InputType.GPX || type == InputType.RECORDED

    /**
     * Returns [WayTypeInfo] for the given tour path
     */
    @JvmStatic
    fun getWayTypeInfo(context: Context, path: TourPath): WayTypeInfo {
        // Holds one legend entry per way type, with lengths summed across all segments;
        // mutableMapOf keeps insertion order, so the legend lists way types in first-seen order.
        val legendMap = mutableMapOf<WayType, LegendEntry>()
        val elements = mutableListOf<Element>()

        // Both are fractions of the total path length: the first is where the current segment
        // starts, the second is the summed length of all way-type features placed so far.
        var currentRelativePosition = 0.0
        var currentWaytypePosition = 0.0

        for (segment in path.segments) {
            // For example, a 2000 segment on an 8000 path gives 0.25.
            val segmentRelativeLength = segment.length / path.meta.summary.length

            segment.asGeoJson().features.forEach {
                val type = it.properties?.path("type")?.asText()
                if (type == "segment") {
                    // Feature from/to are fractions within the segment, scaled and offset to the
                    // whole path: if the segment starts at 0.25 and has share 0.25, a from of 0.5
                    // becomes 0.25 * 0.5 + 0.25 = 0.375. A missing value becomes NaN.
                    var from = segmentRelativeLength * it.properties.path("from").asDouble(Double.NaN) + currentRelativePosition
                    var to = segmentRelativeLength * it.properties.path("to").asDouble(Double.NaN) + currentRelativePosition

                    // An unrecognised waytype string yields null, so the feature adds no legend
                    // entry or element and does not advance currentWaytypePosition.
                    WayType.from(it.properties.path("waytype").asText())?.let { wayType ->
                        val wayTypeSegmentLength = GeoJsonUtils.length(it.geometry.asFeature())
                        val wayTypeRelativePositionLength = wayTypeSegmentLength / path.meta.summary.length

                        // Without usable from/to, features are laid end to end by their own
                        // lengths: after 1000 of way types on an 8000 path, a 400 feature spans
                        // 0.125 to 0.175.
                        if (from.isNaN() || to.isNaN()) {
                            from = currentWaytypePosition
                            to = currentWaytypePosition + wayTypeRelativePositionLength
                        }

                        val title = context.getString(wayType.getTitleRes())
                        val color = wayType.getColor()
                        // An existing entry is rebuilt with its length increased; otherwise a new
                        // entry is created with title, parsed color and this feature's length.
                        // Legend lengths are absolute, not fractions.
                        val legend = legendMap[wayType]?.newBuilder()?.length((legendMap[wayType]?.length
                            ?: 0.0) + wayTypeSegmentLength)?.build()
                            ?: LegendEntry.builder().type(wayType).title(title).color(android.graphics.Color.parseColor(color)).length(wayTypeSegmentLength).build()
                        legendMap[wayType] = legend

                        elements.add(Element.builder().type(wayType).from(from).to(to).title(title).build())
                        // Advances even when explicit from/to were used, so fallback positions
                        // always follow all processed way-type features.
                        currentWaytypePosition += wayTypeRelativePositionLength
                    }
                }
            }

            // Moves to the next segment's start whether or not any feature matched.
            currentRelativePosition += segmentRelativeLength
        }

        return WayTypeInfo.builder()
            .legend(legendMap.values.toList())
            .elements(elements)
            .build()
    }

    @JvmStatic
    fun enrichWithLocationData(path: TourPath, additionalLocationDataCache: LocationInfoCache): TourPath {
        // Segments without a point are returned unchanged.
        val enrichedSegments = path.segments.map { segment ->
            val point = segment.point
            if (point != null) {
                var newSegment = segment
                // Either element of the returned pair may be null, and each is applied
                // independently.
                val (address, altitude) = additionalLocationDataCache.loadLocationInfo(point)
                address?.let {
                    // Waypoints keep their existing title, which may be null; other segments take
                    // the title derived from the address.
                    val title: String? = if (segment.isWaypoint()) segment.meta?.title else it.getTitle()
                    newSegment = newSegment.newBuilder().meta(newSegment.meta.toBuilder().title(title).address(it).build()).build()
                }
                altitude?.let {
                    // Builds on newSegment, so an address set just above is kept.
                    newSegment = newSegment.newBuilder().meta(newSegment.meta.toBuilder().point(point.newBuilder().altitude(it).build()).build()).build()
                }
                // Only MANUAL segments get their main geometry altitudes refreshed.
                if (segment.meta?.inputType == InputType.MANUAL) {
                    // Produces the rebuilt features paired with a flag telling whether any
                    // altitude differed; a null main gives an empty list.
                    val mainEnriched = newSegment.main?.features.orEmpty().let { it ->
                        var changed = false

                        val result = it.map { feature ->
                            var newFeature = feature

                            // For line strings and multi points we need to fetch all locations and rebuild the geometry
                            if (feature.geometry.type == GeoJson.Type.LINE_STRING || feature.geometry.type == GeoJson.Type.MULTI_POINT) {
                                val newLocations = feature.joinedCoordinates().map { location ->
                                    val (_, altitude) = additionalLocationDataCache.loadLocationInfo(location)
                                    altitude?.let {
                                        // Once set to true the flag stays true; cached altitudes
                                        // are compared with the existing altitude truncated to
                                        // Int.
                                        if (!changed) {
                                            changed = it != location.altitude.toInt()
                                        }
                                        location.newBuilder().altitude(it).build()
                                    } ?: location
                                }
                                newFeature = newFeature.newBuilder().geometry(
                                    if (newFeature.geometry.type == GeoJson.Type.LINE_STRING)
                                        LineString.builder().coordinates(newLocations).build()
                                    else
                                        MultiPoint.builder().coordinates(newLocations).build()
                                ).build()
                            }

                            // A point feature takes its altitude from the segment's point, not
                            // from its own coordinate; with no cached altitude it keeps its own
                            // last coordinate.
                            if (newFeature.geometry.type == GeoJson.Type.POINT) {
                                // If the feature is a point, we need to get the location data from the original point and rebuild the feature.
                                val newLocation = newFeature.joinedCoordinates().last()
                                val (_, altitude) = additionalLocationDataCache.loadLocationInfo(point)
                                val updatedLocation =
                                    if (altitude != null) {
                                        if (!changed) {
                                            changed = altitude != point.altitude.toInt()
                                        }
                                        point.newBuilder().altitude(altitude).build()
                                    } else {
                                        newLocation
                                    }

                                newFeature = newFeature.newBuilder().geometry(
                                    Point.builder().coordinates(updatedLocation).build()
                                ).build()
                            }

                            newFeature
                        }.toList()

                        result to changed
                    }

                    val currentMain = newSegment.main
                    // When nothing changed and main exists, only the features are swapped and the
                    // existing stats stay; otherwise the features are merged and the stats
                    // recomputed.
                    if (!mainEnriched.second && currentMain != null) {
                        val newMain = currentMain.newBuilder().features(mainEnriched.first).build()
                        newSegment = newSegment.newBuilder().from(newMain).build()
                    } else {
                        // Altitudes changed or there is no main content: rebuild it with fresh stats based on the average speed
                        val averageSpeed = segment.meta?.routing?.speed ?: RoutingModule.DEFAULT_ROUTING.speed.default

                        val newMain = GeoJsonUtils.merge(mainEnriched.first).buildFeatureCollection(averageSpeed ?: Double.NaN)
                        newSegment = newSegment.newBuilder().from(newMain).build()
                    }
                }
                newSegment
            } else {
                segment
            }
        }

        return path.newBuilder()
            .segments(enrichedSegments)
            .build()
    }

    @JvmStatic
    fun calculateStats(geoJson: GeoJson, speed: Double): Map<String, Double> {
        // Speed is treated as km/h and divided by 3.6 to get units per second; duration is in
        // minutes. For example, length 7200 at 3.6 gives 1 per second, so 7200 seconds or 120
        // minutes.
        val length = GeoJsonUtils.length(geoJson)
        val ascentDescent = AscentDescent.calculateFor(geoJson.joinedCoordinates())
        var speedSure = speed
        if (!speed.isNaN()) {
            speedSure /= 3.6
        }
        // NaN or zero speed falls back to the default; a negative speed reaches the check below
        // and gives a duration of 0.
        if (speed.isNaN() || speedSure == 0.0) {
            speedSure = RoutingModule.DEFAULT_ROUTING.speed.default / 3.6
        }

        val duration = if (speedSure > 0) (length / speedSure / 60.0) else 0.0

        // Index 0 of the AscentDescent result is used as ascent and index 1 as descent.
        return mapOf<String, Double>(
            "ascent" to ascentDescent[0],
            "descent" to ascentDescent[1],
            "length" to length,
            "duration" to duration
        )
    }

    @JvmStatic
    fun buildLineFeatureCollection(coordinates: List<ApiLocation>, speed: Double): GeoJsonFeatureCollection {
        // Adjacent repeated coordinates are dropped before the stats are computed, so they do not
        // enter the length or ascent.
        val lineString = LineString.builder().coordinates(coordinates.removeConsecutiveDuplicates()).build()
        val stats = calculateStats(lineString, speed)
        // Stats are attached under the "meta" key of the normalized collection.
        return GeoJsonUtils.normalize(lineString).newBuilder().set("meta", stats).build()
    }

    @JvmStatic
    private fun List<ApiLocation>.removeConsecutiveDuplicates(): List<ApiLocation> {
        val locations = this.toMutableList()
        val iterator = locations.iterator()
        var last: ApiLocation? = null
        while (iterator.hasNext()) {
            val current: ApiLocation = iterator.next()
            if (last == current) {
                iterator.remove()
            }
            last = current
        }
        return locations.toList()
    }

    @JvmStatic
    fun GeoJson.buildFeatureCollection(speed: Double): GeoJsonFeatureCollection {
        val stats = calculateStats(this, speed)
        return GeoJsonUtils
            .normalize(this)
            .newBuilder()
            .set("meta", stats)
            .build()
    }

    /**
     * Returns hex strings that getWayTypeInfo parses with Color.parseColor; as an exhaustive when,
     * it must gain a branch for any new WayType.
     */
    private fun WayType.getColor(): String = when(this) {
        WayType.UNKNOWN -> "#ababab"
        WayType.ASPHALT -> "#7b7b7b"
        WayType.WAY -> "#6dbf56"
        WayType.PATH -> "#ff6060"
        WayType.GRAVEL -> "#5a88ca"
        WayType.WITHOUT_WAY -> "#cc5cae"
        WayType.CARRY -> "#5cccc5"
        WayType.STREET -> "#3f3f3f"
        WayType.FERRY -> "#56a6bf"
        WayType.LIFT -> "#9456bf"
        WayType.FERRATA -> "#eda247"
        WayType.MOUNTAINEERING -> "#dcd46e"
        WayType.CHAIN -> "#996a53"
    }

    /**
     * Maps each way type to its string resource for legend and element titles; like getColor, it
     * must cover every WayType.
     */
    private fun WayType.getTitleRes(): Int = when(this) {
        WayType.UNKNOWN -> R.string.roadSurface_unknown
        WayType.ASPHALT -> R.string.roadSurface_asphalt
        WayType.WAY -> R.string.roadSurface_way
        WayType.PATH -> R.string.roadSurface_path
        WayType.GRAVEL -> R.string.roadSurface_gravel
        WayType.WITHOUT_WAY -> R.string.roadSurface_withoutWay
        WayType.CARRY -> R.string.roadSurface_push
        WayType.STREET -> R.string.roadSurface_street
        WayType.FERRY -> R.string.roadSurface_ferry
        WayType.LIFT -> R.string.roadSurface_lift
        WayType.FERRATA -> R.string.roadSurface_ferrata
        WayType.MOUNTAINEERING -> R.string.roadSurface_mountaineering
        WayType.CHAIN -> R.string.roadSurface_chain
    }
}
