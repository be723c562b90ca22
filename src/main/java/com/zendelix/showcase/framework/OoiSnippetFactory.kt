/*
 * Turns the app's various place sources into OtherSnippet objects, each tagged with an
 * OtherSnippetData.Type: free locations, search suggestions, route segments and split points,
 * waypoints, navigation crossings, offline maps and buddy beacons. Each method is self-contained
 * and holds no state. It picks an id (kept from the source, random, or derived from the list
 * position), a title with a fallback, and an optional teaser text. It then attaches a
 * type-specific data object through the builder. The private elevation helper is used only by
 * fromLocation.
 */
package com.zendelix.showcase.framework

import android.content.Context
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.formatting.FormatterFactory
import com.zendelix.geocode.GeoAddress
import com.zendelix.hohetauern.R
import com.zendelix.navigation.NavigationUtils
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.navigation.Crossing
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.Timestamp
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData
import com.zendelix.sdk.objects.ooi.snippet.CrossingSnippetData
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.routing.SegmentSplitter
import com.zendelix.showcase.framework.membership.asString
import com.zendelix.showcase.framework.membership.getCounty
import com.zendelix.showcase.framework.membership.joinCoordinateItems
import com.zendelix.showcase.framework.membership.setTitle
import com.zendelix.showcase.framework.membership.toAddress
import com.zendelix.showcase.framework.membership.toCoordinateItems
import com.zendelix.showcase.framework.membership.toCoordinateString
import com.zendelix.showcase.framework.membership.toLocation
import com.zendelix.format.FormattedText
import java.util.UUID

/**
 * Creates customized snippets for ooi representation.
 */
object OoiSnippetFactory {

    // region Location

    @JvmStatic
    fun fromLocation(
        context: Context,
        location: ApiLocation,
        geoAddress: GeoAddress? = null,
        isOwnPosition: Boolean = false,
        coordinateItems: List<CoordinatesItem>? = null
    ): OoiSnippet {
        // The address name wins; otherwise the address fields are joined with ", ". With no
        // geoAddress the title is null.
        val title = geoAddress?.name ?: geoAddress?.asString(", ")

        // Both null and empty titles fall back to the generic manual-waypoint string.
        val theTitle = if (title.isNullOrEmpty())
            context.getString(R.string.manually_waypoint)
        else
            title

        // Fills in the altitude from geoAddress only when the location has none.
        val theLocation = mergePositionAndElevation(location, geoAddress)
        // Coordinate items given by the caller take precedence over ones computed from the
        // location.
        val theCoordinateItems = coordinateItems ?: location.toCoordinateItems(context)
        // One UUID serves as both the snippet id and the category id, so every call produces a
        // distinct identity even for the same location.
        val theUuid = UUID.randomUUID().toString()

        // The teaser lists the coordinate items separated by "<br>". The meta timestamp records
        // the moment the snippet was built.
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(theUuid)
            .point(theLocation)
            .title(theTitle)
            .teaserText(theCoordinateItems.joinCoordinateItems(context, "<br>"))
            .data(LocationSnippetData.builder()
                      .address(geoAddress?.toAddress())
                      .isOwnPosition(isOwnPosition)
                      .coordinateItems(theCoordinateItems)
                      .build())
            .meta(Meta.builder().timestamp(Timestamp.builder().lastModifiedAt(TimestampUtils.iso8601Timestamp(true)).build()).build())
            .category(Category.builder().id(theUuid).ooiType(OoiType.OTHER).build())
            .build()
    }

    /**
     * Keeps the suggestion's own id, so the snippet shares its identity with the suggested object.
     * No data, category or meta is set.
     */
    @JvmStatic
    fun fromOoiSuggestion(ooiSuggestion: OoiSuggestion): OoiSnippet {
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(ooiSuggestion.id)
            .point(ooiSuggestion.point)
            .bbox(ooiSuggestion.bbox)
            .title(ooiSuggestion.title)
            .build()
    }

    /**
     * A fresh random id is drawn on every call, so two snippets built from the same suggestion
     * never share an id.
     */
    @JvmStatic
    fun fromLocationSuggestion(locationSuggestion: LocationSuggestion): OoiSnippet {
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(UUID.randomUUID().toString())
            .point(locationSuggestion.point)
            .bbox(locationSuggestion.bbox)
            .title(locationSuggestion.title)
            .build()
    }

    /**
     * Unlike the location suggestion variant, this attaches LocationSnippetData whose address
     * carries only the suggestion title.
     */
    @JvmStatic
    fun fromCoordinateSuggestion(coordinateSuggestion: CoordinateSuggestion): OoiSnippet {
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(UUID.randomUUID().toString())
            .point(coordinateSuggestion.point)
            .bbox(coordinateSuggestion.bbox)
            .title(coordinateSuggestion.title)
            .data(LocationSnippetData.builder()
                      .address(Address.builder().setTitle(coordinateSuggestion.title).build())
                      .build())
            .build()
    }

    /**
     * Returns null when the segment has no point, since nothing could be placed on the map.
     */
    @JvmStatic
    fun fromSegment(
        context: Context,
        index: Int,
        segment: Segment
    ): OoiSnippet? {

        val point = segment.point ?: return null

        val address = segment.meta?.address
        val segmentTitle = segment.meta?.title

        // The address becomes the title if there is none, otherwise it is used as teaser text
        val addressString = address?.asString(", ")
        // Example: meta title "Hut" with address "Main St, Town" gives title "Hut" and teaser
        // "Main St, Town". No meta title but an address gives the address as title and the
        // coordinates as teaser. Neither gives the coordinates as title and an empty teaser.
        val title = segmentTitle ?: addressString
        val addressTeaser = if (segmentTitle != null) addressString else null

        // An empty meta title counts as missing here. Because the teaser below tests the same
        // title, the address is then dropped too.
        val theTitle = if (title.isNullOrEmpty())
            point.toCoordinateString(context)
        else
            title
        val teaserText = if (title.isNullOrEmpty())
            ""
        else
            addressTeaser ?: point.toCoordinateString(context)

        // A stored waypoint description overrides the computed teaser. The region title uses the
        // county, or the town when there is no county. The index is passed on in the data for the
        // caller's use.
        return OtherSnippet.builder(OtherSnippetData.Type.SEGMENT)
            .id(segment.id)
            .title(theTitle)
            .category(Category.builder().id(segment.id).ooiType(OoiType.OTHER).title(context.resources.getString(R.string.manually_waypoint)).build())
            .primaryRegion(RelatedRegion.builder().id(segment.id).type(RelatedRegion.Type.CUSTOMAREA).title(address?.getCounty() ?: address?.town).build())
            .teaserText(segment.meta?.waypointDescription ?: teaserText)
            .point(point)
            .data(SegmentSnippetData.builder()
                      .index(index)
                      .segmentId(segment.id)
                      .segmentInputType(segment.meta?.inputType)
                      .waypointTitle(theTitle)
                      .waypointDescription(segment.meta?.waypointDescription)
                      .waypointIconName(segment.meta?.waypointIcon)
                      .build())
            .build()
    }

    /**
     * Marks the nearest point found on a split segment. The exists flag comes from isNearEndpoint,
     * and the tolerance is carried over from the splitter. The title is always the coordinate
     * string.
     */
    @JvmStatic
    internal fun fromSegmentPoint(context: Context, segmentPointMapping: SegmentSplitter): OoiSnippet {
        return OtherSnippet.builder(OtherSnippetData.Type.SEGMENT_POINT)
            .id(UUID.randomUUID().toString())
            .title(segmentPointMapping.nearestPoint.toCoordinateString(context))
            .point(segmentPointMapping.nearestPoint)
            .data(SegmentPointSnippetData.builder()
                      .segmentId(segmentPointMapping.segment.id)
                      .segmentInputType(segmentPointMapping.segment.meta?.inputType)
                      .tolerance(segmentPointMapping.tolerance)
                      .exists(segmentPointMapping.isNearEndpoint())
                      .build())
            .build()
    }

    /**
     * Both the snippet and its category take the given id. The title falls back to the
     * coordinates, while the teaser is the description as is, which may be null.
     */
    @JvmStatic
    fun fromWaypoint(context: Context, id: String, waypoint: Waypoint): OoiSnippet {
        val point = waypoint.point
        return OtherSnippet.builder(OtherSnippetData.Type.WAYPOINT)
            .id(id)
            .category(Category.builder().id(id).ooiType(OoiType.OTHER).title(context.resources.getString(R.string.manually_waypoint)).build())
            .title(waypoint.title ?: point.toCoordinateString(context))
            .teaserText(waypoint.description)
            .point(point)
            .data(WaypointSnippetData.builder()
                      .waypoint(waypoint)
                      .build())
            .build()
    }

    /**
     * Ids are "waypoint_0", "waypoint_1" and so on, in list order. Reordering the list therefore
     * changes which waypoint gets which id.
     */
    @JvmStatic
    fun fromWaypoints(context: Context, waypoints: List<Waypoint>): List<OoiSnippet> {
        val snippets = mutableListOf<OoiSnippet>()
        waypoints.forEachIndexed { index, waypoint ->
            snippets.add(fromWaypoint(context, "waypoint_$index", waypoint))
        }
        return snippets
    }

    /**
     * Ids follow the same position scheme, prefixed "crossing_".
     */
    @JvmStatic
    fun fromCrossingFeatures(context: Context, crossingFeatures: List<GeoJsonFeature>): List<OoiSnippet> {
        val snippets = mutableListOf<OoiSnippet>()
        crossingFeatures.forEachIndexed { index, crossingFeature ->
            snippets.add(fromCrossingFeature(context, "crossing_$index", crossingFeature))
        }
        return snippets
    }

    @JvmStatic
    private fun fromCrossingFeature(context: Context, id: String, feature: GeoJsonFeature): OoiSnippet {
        // The feature properties are mapped into a Crossing with the shared validating mapper.
        // Missing properties leave crossing null, and every later lookup then falls back.
        val crossing = feature.properties?.let {
            ObjectMappers.getSharedValidatingMapper().convertValue(feature.properties,
                                                                   Crossing::class.java)
        }

        // The announcement point is preferred over the feature's own geometry point.
        val crossingCoordinate = crossing?.announcement?.point ?: feature.point

        val sign = crossing?.announcement?.sign
        // A resource id of 0 is treated as no string for the sign, and the short start text is
        // used instead.
        val signText = NavigationUtils.stringResForSign(sign).takeIf { it != 0 } ?: R.string.nav_start_short

        // When both speech parts exist they are combined through the linkage resource. Otherwise
        // the at-crossing speech alone is used, and failing that the coordinates joined with
        // "<br>".
        val teaserText = if (crossing?.announcement?.speech?.atCrossing != null && crossing.announcement?.speech?.afterCrossing != null) {
            FormattedText.ofResource(context, R.string.nav_clause_linkage_full)
                .withFirst(crossing.announcement?.speech?.atCrossing ?: "")
                .withSecond(crossing.announcement?.speech?.afterCrossing ?: "")
                .text
        } else {
            crossing?.announcement?.speech?.atCrossing ?: crossingCoordinate.toLocation().toCoordinateItems(context).joinCoordinateItems(context, "<br>")
        }

        // Typed LOCATION although the data is CrossingSnippetData. The title is the sign text with
        // its first letter capitalized.
        return OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
            .id(id)
            .point(crossingCoordinate)
            .title(context.getString(signText).capitalize())
            .teaserText(teaserText)
            .data(CrossingSnippetData.builder()
                      .crossing(crossing)
                      .build())
            .meta(Meta.builder().timestamp(Timestamp.builder().lastModifiedAt(TimestampUtils.iso8601Timestamp(true)).build()).build())
            .category(Category.builder().id(id).ooiType(OoiType.OTHER).build())
            .build()
    }

    // endregion Location

    // region Offline map

    @JvmStatic
    fun fromOfflineMap(context: Context, offlineMap: OfflineMap, local: Pair<OfflineRegion, Set<String>>?): OoiSnippet? {
        // The labels are used below to render the map's last-modified timestamp as the teaser.
        val labels = FormatterFactory.create(context).createLabels()

        // Collects the north-east and south-west corners of every box into one list, so the result
        // spans them all. If build() yields null, no snippet is made.
        val boundingBox = BoundingBox.builder()
            .points(offlineMap.boundingBoxes.map { listOf(it.northEast, it.southWest) }.flatten())
            .build()
            ?: return null

        // With local null, both the local region id and the source expressions stay null. When
        // present, the region's ID is stored as a string. The snippet point is the center of the
        // merged box.
        return OtherSnippet.builder(OtherSnippetData.Type.OFFLINE_MAP)
            .title(offlineMap.title)
            .teaserText(labels.fromNameAndSuffix(offlineMap.meta?.timestamp?.lastModifiedAt).getLabel(131093))
            .id(offlineMap.id)
            .data(OfflineMapSnippetData.builder()
                      .offlineMap(offlineMap)
                      .localOfflineMapId(local?.first?.getID()?.toString())
                      .localOfflineMapSourcesRegularExpressions(local?.second)
                      .build())
            .point(boundingBox.center)
            .meta(offlineMap.meta)
            .bbox(boundingBox)
            .build()
    }

    // endregion Offline map

    // region BuddyBeacon

    @JvmStatic
    fun fromBuddyBeacon(buddyBeacon: BuddyBeacon): OoiSnippet {

        // A beacon without a buddy gets an empty title. A message without a time is stamped with
        // the current time.
        val buddyTitle = buddyBeacon.message.buddy?.title ?: ""
        val messageTime = buddyBeacon.message.messageDateTime ?: TimestampUtils.iso8601Timestamp()

        // The single message time is written as the created, changed-by-client and last-modified
        // time alike.
        return OtherSnippet.builder(OtherSnippetData.Type.BUDDY_BEACON)
            .title(buddyTitle)
            .id(buddyBeacon.id)
            .data(BuddyBeaconSnippetData.builder()
                      .buddyBeacon(buddyBeacon)
                      .build())
            .point(buddyBeacon.message.point)
            .primaryImage(buddyBeacon.message.buddy?.primaryImage)
            .meta(Meta.builder().timestamp(Timestamp.builder()
                                               .createdAt(messageTime)
                                               .changedByClientAt(messageTime)
                                               .lastModifiedAt(messageTime)
                                               .build())
                      .build()
            )
            .build()
    }

    // endregion BuddyBeacon

    // region Helper

    /**
     * Merely copies elevation from [geoAddress] to [location] or creates a new [ApiLocation] instance with elevation based on [geoAddress]. Does not
     * check precision (if available) of [location]
     */
    @JvmStatic
    private fun mergePositionAndElevation(location: ApiLocation, geoAddress: GeoAddress?): ApiLocation {
        // A location that already has an altitude is returned unchanged. Otherwise, a geoAddress
        // with an altitude yields a rebuilt location carrying it. Example: no altitude and a
        // geoAddress at 1200.0 gives a location at 1200.0. Without such a geoAddress the original
        // is returned.
        if (!location.hasAltitude()) {
            if (location.hasAltitude() || geoAddress != null && geoAddress.hasAltitude()) {
                val altitude = if (location.hasAltitude()) location.altitude else geoAddress?.altitude ?: Double.NaN
                return location.newBuilder().altitude(altitude ?: Double.NaN).build()
            }
            return location
        } else {
            return location
        }
    }

    // endregion Helper

}
