package com.zendelix.showcase.map.icon

import android.content.Context
import androidx.core.content.ContextCompat
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.buddybeacon.PositionAge

/**
 * Builds the [MapFeature]s the map draws for content: an icon at a snippet's point (a followed
 * beacon's pin with the freshness dot of its message's age), the lines of
 * tours, tracks and templates, and the bee line back to a route.
 */
object FeatureFactory {

    private const val TEMPLATE_COLOR = "#3F51B5"

    /** The icon feature of a [snippet] at its point, or null for a snippet without a point. */
    @JvmStatic
    fun createFeature(context: Context, icon: MapIcon?, snippet: OoiSnippet): MapFeature? =
        createPointFeature(snippet, icon ?: beaconIcon(context, snippet) ?: snippetIcon(snippet), GeoJsonType.GEOJSON_MAP_ICONS)

    @JvmStatic
    fun createFeatures(context: Context, icon: MapIcon?, snippet: OoiSnippet): List<MapFeature>? =
        createFeature(context, icon, snippet)?.let { listOf(it) }

    @JvmStatic
    fun createFeatures(context: Context, snippet: OoiSnippet): List<MapFeature>? = createFeatures(context, null, snippet)

    @JvmStatic
    fun createSnippetFeature(context: Context, snippet: OoiSnippet): MapFeature? = createFeature(context, null, snippet)

    @JvmStatic
    fun createSnippetFeatures(context: Context, snippet: OoiSnippet): List<MapFeature>? = createFeatures(context, snippet)

    /** As [createSnippetFeatures]; an [isOverlay] icon is drawn small above other content. */
    @JvmStatic
    fun createSnippetFeaturesWithOverlay(context: Context, snippet: OoiSnippet, isOverlay: Boolean): List<MapFeature> {
        val icon = if (isOverlay) OoiMapIcon(snippet.category?.icon?.url, snippet.category?.icon?.color, true) else null
        return createFeatures(context, icon, snippet).orEmpty()
    }

    /** My Map snippets: the snippet's icon in the My Map layer. */
    @JvmStatic
    fun createMyMapSnippetFeatures(context: Context, snippet: OoiSnippet): List<MapFeature>? =
        createPointFeature(snippet, snippetIcon(snippet), GeoJsonType.GEOJSON_MY_MAP)?.let { listOf(it) }

    /** An image snippet as a framed image marker at its point. */
    @JvmStatic
    fun createImageFeature(context: Context, snippet: OoiSnippet, type: GeoJsonType): MapFeature? =
        createPointFeature(snippet, FramedMapIcon((snippet as? ImageSnippet)?.id ?: snippet.primaryImage?.id, null), type)

    /** The lines of a tour or track (as the detailed object [ooi]) in the layer of [type]. */
    @JvmStatic
    fun createFeatures(context: Context, ooi: OoiDetailed, type: GeoJsonType?): List<MapFeature> {
        val color = ooi.category?.strokeColor
        val path = when (ooi) {
            is Tour -> ooi.path?.asGeoJson()
            is Track -> ooi.path?.asGeoJson()
            else -> null
        }
        val lines = path?.let { geometriesOf(it) }.orEmpty()
        if (lines.isNotEmpty()) {
            return lines.map { MapFeature.builder().setType(type).setGeometry(it).setColor(color).build() }
        }
        return listOfNotNull(createPointFeature(ooi, snippetIcon(ooi), type ?: GeoJsonType.GEOJSON_MAP_ICONS))
    }

    @JvmStatic
    fun createTrackFeatures(context: Context, track: Track, type: GeoJsonType): List<MapFeature>? =
        createFeatures(context, track, type).takeIf { it.isNotEmpty() }

    /** The features of a detailed object; with [withSnippet], its snippet icon too. */
    @JvmStatic
    @JvmOverloads
    fun create(context: Context, ooi: OoiDetailed, type: GeoJsonType = GeoJsonType.GEOJSON_MAP_ICONS, withSnippet: Boolean = false): List<MapFeature>? {
        val features = createFeatures(context, ooi, type) +
                (if (withSnippet) createSnippetFeatures(context, ooi.asSnippet()).orEmpty() else emptyList())
        return features.takeIf { it.isNotEmpty() }
    }

    /** A template (planned route) drawn under the recorded track. */
    @JvmStatic
    fun createTemplate(template: GeoJson): List<MapFeature> =
        geometriesOf(template).map { MapFeature.builder().setType(GeoJsonType.GEOJSON_TEMPLATE).setGeometry(it).setColor(TEMPLATE_COLOR).build() }

    @JvmStatic
    fun createTemplate(template: OoiDetailed): List<MapFeature> =
        ((template as? Tour)?.path ?: (template as? Track)?.path)?.asGeoJson()?.let { createTemplate(it) }.orEmpty()

    /** The straight line from [from] (the user) to [to] (the nearest point of the route). */
    @JvmStatic
    fun createBeeLine(from: ApiLocation, to: ApiLocation): MapFeature =
        MapFeature.builder()
            .setType(GeoJsonType.GEOJSON_TRACKING)
            .setGeometry(LineString.fromLngLats(listOf(pointOf(from), pointOf(to))))
            .setColor(TEMPLATE_COLOR)
            .build()

    /** A snippet's area or point in one [color] with [opacity] (offline map areas). */
    @JvmStatic
    fun createColoredFeatures(snippet: OoiSnippet, color: String, opacity: Float): List<MapFeature>? {
        val point = snippet.point ?: return null
        return listOf(MapFeature.builder().setId(snippet.id).setType(GeoJsonType.GEOJSON_MY_MAP)
            .setGeometry(pointOf(point)).setColor(color).setOpacity(opacity).build())
    }

    private fun snippetIcon(snippet: OoiSnippet): MapIcon =
        OoiMapIcon(snippet.category?.icon?.url, snippet.category?.icon?.color ?: snippet.category?.strokeColor)

    /** A beacon snippet's pin; its dot has the colour of the message's [PositionAge] (no time: no known age). */
    private fun beaconIcon(context: Context, snippet: OoiSnippet): MapIcon? {
        val message = ((snippet as? OtherSnippet)?.data as? BuddyBeaconSnippetData)?.buddyBeacon?.message ?: return null
        val age = message.messageDateTime?.let { (System.currentTimeMillis() - TimestampUtils.millisFromIso8601Timestamp(it)) / 1000 } ?: -1L
        val color = ContextCompat.getColor(context, PositionAge.fromAge(age).positionLogColorRes())
        return PinMapIcon(snippet.category?.icon?.url, null, String.format("#%08X", color))
    }

    private fun createPointFeature(snippet: OoiSnippet, icon: MapIcon, type: GeoJsonType): MapFeature? {
        val point = snippet.point ?: return null
        return MapFeature.builder().setId(snippet.id).setType(type).setGeometry(pointOf(point)).setIcons(listOf(icon)).build()
    }

    private fun pointOf(location: ApiLocation): Point = Point.fromLngLat(location.longitude, location.latitude)

    /** The geometries of a GeoJSON object, read through its JSON form. */
    private fun geometriesOf(geoJson: GeoJson): List<Geometry> {
        val json = geoJson.asJson().toString()
        return when (geoJson.type?.name) {
            "FEATURE_COLLECTION", "FeatureCollection" -> FeatureCollection.fromJson(json).features().orEmpty().mapNotNull { it.geometry() }
            "FEATURE", "Feature" -> listOfNotNull(com.mapbox.geojson.Feature.fromJson(json).geometry())
            else -> listOfNotNull(FeatureCollection.fromJson("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{},\"geometry\":$json}]}").features()?.firstOrNull()?.geometry())
        }
    }
}
