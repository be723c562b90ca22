/*
 * Collects extension helpers that showcase screens call on SDK content objects: sync-permission
 * checks and setters that defer to SyncUtils, category-id tests for notices, address formatting,
 * avalanche danger selection, accessibility icon lookup and a facility notification distance. Tour
 * paths get segment lookup, metric derivation and routing rewrites. withCategory resolves a
 * category's routing, falling back to RoutingModule defaults, and hands it to withRouting.
 * withRouting rebuilds every segment through the private applyRouting, then writes the same
 * routing into the path's meta.
 */
@file:JvmName("ShowcaseExtensionsKt")

package com.zendelix.showcase.framework.membership

import com.zendelix.geocode.GeoAddress
import com.zendelix.hohetauern.R
import com.zendelix.sdk.RoutingModule
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.Danger
import com.zendelix.sdk.objects.ooi.Daytime
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.Report
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.showcase.content.verbose.views.OoiAccessibilityView.ImpairmentType
import com.zendelix.showcase.routing.TourPathWayTypes

/**
 * A null or empty inspection date means the task is not an inspection.
 */
fun TaskSnippet.isInspection() = !dateOfInspection.isNullOrEmpty()

fun TourSnippet.isAllowedToSync(): Boolean = SyncUtils.isAllowedToSync(this)

/**
 * Matches by category id only, so a snippet without a category is never a notice.
 */
fun ConditionSnippet.isConditionNotice(): Boolean = category?.id == "8504"

fun RegionSnippet.isRegionNotice(): Boolean = category?.id == "3125"

fun Tour.Builder.setAllowedToSync(allowed: Boolean): Tour.Builder = SyncUtils.setIsAllowedToSync(this, allowed)

fun TrackSnippet.isAllowedToSync(): Boolean = SyncUtils.isAllowedToSync(this)

fun Track.Builder.setAllowedToSync(allowed: Boolean): Track.Builder = SyncUtils.setIsAllowedToSync(this, allowed)

/**
 * Simple formatting of an address:
 *
 * Street housenumber[separator]Zipcode Town[separator]State[separator]Country
 */
fun Address.asString(separator: String = "\n", skipRegion: Boolean = false, skipCountry: Boolean = false): String {
    // A house number is used only together with a street; without a street this line is null and
    // the filter below drops it.
    val streetLine = when {
        housenumber != null -> street?.let { "$it $housenumber" }
        else -> street
    }

    val townLine = zipcode?.let { "$it $town" } ?: town

    // When a county exists it is joined with the state as "county - state"; skipRegion removes the
    // whole line.
    val regionLine = if (!skipRegion) {
        county?.let { "$it - ${state}" } ?: state
    } else {
        null
    }

    // Null and blank parts are removed before joining, so with only a town and a country set, just
    // those two tokens reach UriBuilder.joinTokens.
    val tokens = listOf(
        streetLine,
        townLine,
        regionLine,
        if (!skipCountry) country else null
    )
        .filter { !it.isNullOrBlank() }

    return UriBuilder.joinTokens(separator, tokens)
}

/**
 * Overload for callers that pass only a separator; it keeps both region and country.
 */
fun Address.asString(separator: String) = this.asString(separator, false, false)

/**
 * Simple formatting of an address:
 *
 * Street housenumber[separator]Zipcode Town[separator]Region[separator]Country
 */
fun GeoAddress.asString(separator: String = "\n", skipRegion: Boolean = false, skipCountry: Boolean = false): String {
    // Converting to the SDK Address lets both address types share one formatting path.
    val address = toAddress()

    return address.asString(
        separator,
        skipRegion,
        skipCountry
    )
}

/**
 * An all-day danger wins outright. Otherwise each danger is scored by the higher of its bottom and
 * top levels, and the first highest score wins. For example, A(bottom 2, top 3) scores 3 and
 * B(bottom 4, top 1) scores 4, so B is returned. Null or empty dangers give null.
 */
fun Report.highestRiskDanger(): Danger? {
    return this.dangers
        ?.firstOrNull { it.daytime == Daytime.ALLDAY }
        ?: this.dangers
            ?.map { danger -> danger to Math.max(danger.dangerLevels.bottom, danger.dangerLevels.top) }
            ?.maxByOrNull { it.second }
            ?.first
}

fun AvalancheReportSnippet.highestRiskDanger(): Danger? = this.report?.highestRiskDanger()

/**
 * A null report fails both checks, so the result is false; texts alone are enough even without
 * dangers.
 */
fun AvalancheReportSnippet.hasRelevantReport(): Boolean = this.report?.texts != null || !this.report?.dangers.isNullOrEmpty()

fun TourPath.getFirstSegmentIndexWithId(id: String): Int {
    // Matches either the segment's own id or the id of the content object in its meta; returns -1
    // when nothing matches.
    return segments.indexOfFirst { segment -> segment.id == id || segment.meta?.ooi?.id == id }
}

fun TourPath.computeMetrics(): Metrics? {
    // Without a summary there is nothing to derive, so null is returned.
    val summary = this.meta?.summary ?: return null

    // Length, ascent and descent are converted with toInt; a missing min or max altitude becomes
    // 0, and the summary duration becomes the minimal duration.
    return Metrics.builder()
        .length(summary.length.toInt())
        .elevation(
            Elevation.builder()
                .ascent(summary.ascent.toInt())
                .descent(summary.descent.toInt())
                .minAltitude(summary.minAltitude?.toInt() ?: 0)
                .maxAltitude(summary.maxAltitude?.toInt() ?: 0)
                .build()
        )
        .duration(Duration.builder().minimal(summary.duration).build())
        .build()
}

/**
 * A null receiver yields a path with no segments. Otherwise every segment is rebuilt with the
 * given speed, and the path meta's routing gets the category name and speed.
 */
fun TourPath?.withRouting(categoryName: String, speed: Double): TourPath {
    val segments = (this?.segments ?: emptyList()).map { segment ->
        segment.applyRouting(categoryName, speed)
    }

    return toBuilder()
        .segments(segments)
        .meta(
            this?.meta.toBuilder()
                .routing(
                    this?.meta?.routing.toBuilder()
                        .categoryName(categoryName)
                        .speed(speed)
                        .build()
                )
                .build()
        )
        .build()
}


fun TourPath?.withCategory(newCategory: CategoryTree): TourPath {
    // Name and speed fall back to the defaults independently, so a category whose routing lacks a
    // default speed still keeps its own category name.
    return withRouting(
        newCategory.routing?.categoryName ?: RoutingModule.DEFAULT_ROUTING.categoryName,
        newCategory.routing?.speed?.default ?: RoutingModule.DEFAULT_ROUTING.speed.default
    )
}

private fun Segment.applyRouting(categoryName: String, speed: Double): Segment {
    // The segment's main features are merged into one before buildFeatureCollection rebuilds the
    // collection for the speed, within the TourPathWayTypes scope.
    val featureCollection = with(TourPathWayTypes) {
        GeoJsonUtils.merge(this@applyRouting.main?.features ?: emptyList()).buildFeatureCollection(speed)
    }

    val builder = newBuilder().from(featureCollection)
    // Only segments whose input type is ROUTING receive routing metadata; all others return here
    // with just the rebuilt geometry.
    if (meta?.inputType != InputType.ROUTING) {
        return builder.build()
    }

    return builder
        .meta(
            meta.toBuilder()
                .routing(
                    meta?.routing.toBuilder()
                        .categoryName(categoryName)
                        .speed(speed)
                        .build()
                )
                .build()
        )
        .build()
}

/**
 * A segment counts as a waypoint only when its meta carries a waypoint icon.
 */
fun Segment.isWaypoint(): Boolean = meta?.waypointIcon != null

fun OoiSnippet.isOtherWithDataType(type: OtherSnippetData.Type): Boolean {
    // The OtherSnippet check must pass before data can be read through the smart cast.
    return this.type == OoiType.OTHER && this is OtherSnippet && this.data?.type == type
}

fun Tag.accessibilityIconResIds(impairmentType: ImpairmentType): List<Int> {
    // For a listed impairment type, only the tag names "fullyAccessible" and "partiallyAccessible"
    // add icons. For example, HEARINGIMPAIRMENT with "partiallyAccessible" yields the
    // hearing-impairment icon, then the deaf-people icon. Any other name, or any other impairment
    // type, gives an empty list.
    return mutableListOf<Int>().let { iconResIds ->
        when (impairmentType) {
            ImpairmentType.WALKINGDISABILITY -> {
                if (name == "fullyAccessible" || name == "partiallyAccessible") {
                    iconResIds.add(R.drawable.mobilityproblems)
                    iconResIds.add(R.drawable.wheelchairusers)
                }
            }
            ImpairmentType.HEARINGIMPAIRMENT -> {
                if (name == "fullyAccessible" || name == "partiallyAccessible") {
                    iconResIds.add(R.drawable.hearingimpairment)
                    iconResIds.add(R.drawable.deafpeople)
                }
            }
            ImpairmentType.VISUALIMPAIRMENT -> {
                if (name == "fullyAccessible" || name == "partiallyAccessible") {
                    iconResIds.add(R.drawable.visualimpairment)
                    iconResIds.add(R.drawable.blindpeople)
                }
            }
            // Cognitive disability adds a single icon, unlike the other types, which add two.
            ImpairmentType.COGNITIVDISABILITY -> {
                if (name == "fullyAccessible" || name == "partiallyAccessible") {
                    iconResIds.add(R.drawable.cognitiveimpairment)
                }
            }
            else -> {
                // Nothing to do
            }
        }

        iconResIds
    }
}

/** The distance at which a facility's notification fires, as the server sends it (NaN for other content). */
private fun OoiDetailed.rawNotificationDistance(): Double = (this as? FacilitySnippet)?.notificationDistance ?: Double.NaN

/**
 * A non-facility object (NaN) or a distance of 0 falls back to 50.0; any other value, such as
 * 120.0, is returned unchanged.
 */
val OoiDetailed.notificationDistance: Double
    get() {
        val distance = rawNotificationDistance()

        return if (distance.isNaN() || distance == 0.0) 50.0 else distance
    }

/** The index of the segment with this id in the path, -1 when there is none. */
fun TourPath.indexOfSegment(id: String?): Int = segments.indexOfFirst { it.id == id }

// The address accessors under the getter and setter names some callers use (AddressKt holds the
// properties; these live here so that their JVM names do not clash with the property getters).
fun Address.getTitle(): String? = title

fun Address.getCounty(): String? = county

fun Address.Builder.setTitle(title: String?): Address.Builder = title(title)
