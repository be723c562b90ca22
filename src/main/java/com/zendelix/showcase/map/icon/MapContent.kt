package com.zendelix.showcase.map.icon

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import androidx.fragment.app.Fragment
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.livecontent.OfflineMapsContent
import com.zendelix.showcase.map.data.MapDataHandler
import com.zendelix.showcase.map.data.QueryResult
import com.zendelix.showcase.map.layers.SelectedMap
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * The content of a map: snippets, segments and detailed objects, each with the [MapFeature]s that
 * draw it. [load] puts it into the map's style (one GeoJSON source with an icon and a line layer per
 * [GeoJsonType]); [query] tells what a tap hit. The content given here (the map's live content) is
 * always shown; pages show their layers over it through a [Snapshot] ([getSnapshot], then
 * [Snapshot.apply]), which a new content loaded into the same map keeps.
 */
class MapContent @JvmOverloads constructor(
    snippets: Map<OoiSnippet, List<MapFeature>?> = emptyMap(),
    segments: Map<Segment, List<MapFeature>?> = emptyMap(),
    detailed: Map<OoiDetailed, List<MapFeature>?> = emptyMap(),
    val offlineMapItems: List<OfflineMapsContent.MapMarker>? = null
) {
    private val base = Snapshot(snippets.toMap(), segments.toMap(), detailed.toMap())
    private var state = Snapshot(emptyMap(), emptyMap(), emptyMap())
    /** The maps this content was loaded into, the latest last (an editor's static map gets the same content as the app's). */
    private val maps = ArrayList<WeakReference<MapboxMap>>()

    /** The latest of them that is still shown (a map's style goes with its view): the one the pages' layers go to. */
    private val mapboxMap: MapboxMap?
        get() = maps.mapNotNull { it.get() }.lastOrNull { it.style != null }
    private var appContext: Context? = null

    /** The snippets on the map, for the snippet carousel: those of the content and its detailed objects (an audio guide's card makes its player from the detailed object). */
    val snippetList: List<OoiSnippet>
        get() = (base.snippets.keys + state.snippets.keys + base.detailed.keys + state.detailed.keys)
            .distinctBy { it.id ?: it }

    /** A copy of what is shown, to change and [Snapshot.apply]. */
    fun getSnapshot(): Snapshot = state.copy()

    fun getSnippet(id: String?): OoiSnippet? = snippetList.firstOrNull { it.id == id }

    /** Draws the content into [mapboxMap]'s style; with [MapDataHandler.Action.LOAD] the style is new. */
    fun load(fragment: Fragment, style: SelectedMap?, mapboxMap: MapboxMap, action: MapDataHandler.Action) {
        maps.removeAll { it.get() == null || it.get() === mapboxMap }
        maps += WeakReference(mapboxMap)
        appContext = fragment.requireContext().applicationContext
        // a map new to the page layers (the app's map view made anew) keeps this content's, for the content after it
        pageLayers[mapboxMap]?.let { state = Snapshot(it.snippets, it.segments, it.detailed, it.selectedId, it.orientation) }
            ?: state.let { pageLayers[mapboxMap] = MapContent().Snapshot(it.snippets, it.segments, it.detailed, it.selectedId, it.orientation) }
        render()
    }

    /** Takes the page layers of [previous], the content this one replaces (applied before it reached a map, no map holds them). */
    fun keepPageLayers(previous: MapContent?) {
        previous?.state?.let { state = Snapshot(it.snippets, it.segments, it.detailed, it.selectedId, it.orientation) }
    }

    /** The live content (with the page's selection) and the page's layers over it. */
    private fun shownFeatures() = base.copy().withIds(state.selectedId).features() + state.features()

    private fun render() {
        val context = appContext ?: return
        val style = mapboxMap?.style ?: return
        val byType = shownFeatures().groupBy { it.second.type ?: GeoJsonType.GEOJSON_MAP_ICONS }
        for (type in GeoJsonType.values()) {
            val features = byType[type].orEmpty().map { it.second }
            features.flatMap { it.icons.orEmpty() }.forEach { icon ->
                val key = icon.cacheKey(context)
                if (style.getImage(key) == null) {
                    (MarkerFactory.createMarkerBitmap(context, icon) ?: MarkerFactory.createDefaultMarker(context)).let { style.addImage(key, it) }
                }
            }
            sourceOf(style, type).setGeoJson(FeatureCollection.fromFeatures(features.map { it.toFeature(context) }))
        }
    }

    private fun sourceOf(style: Style, type: GeoJsonType): GeoJsonSource =
        style.getSourceAs(type.layerId) ?: GeoJsonSource(type.layerId).also { source ->
            style.addSource(source)
            style.addLayer(LineLayer(type.layerId + LINES, type.layerId).withProperties(
                PropertyFactory.lineColor(Expression.coalesce(Expression.get(MapFeature.PROPERTY_COLOR), Expression.literal(DEFAULT_LINE_COLOR))),
                PropertyFactory.lineOpacity(Expression.coalesce(Expression.get(MapFeature.PROPERTY_OPACITY), Expression.literal(1f))),
                PropertyFactory.lineWidth(LINE_WIDTH)))
            style.addLayer(SymbolLayer(type.layerId + ICONS, type.layerId).withProperties(
                PropertyFactory.iconImage(Expression.get(MapFeature.PROPERTY_ICON)),
                PropertyFactory.iconAnchor(type.anchor),
                PropertyFactory.iconAllowOverlap(true)))
        }

    /** What a tap at [point] hit: the snippets whose icons are there, else a segment line there. */
    fun query(mapboxMap: MapboxMap, point: LatLng): QueryResult {
        val hits = hitKeys(mapboxMap, point)
        return QueryResult(hits.filterIsInstance<OoiSnippet>(), hits.filterIsInstance<Segment>().firstOrNull())
    }

    /** The first feature at [point] and its snippet; with [snippetsOnly], only snippets' features count. */
    fun findFeature(mapboxMap: MapboxMap, point: LatLng, snippetsOnly: Boolean): FoundFeature? {
        for (feature in renderedFeatures(mapboxMap, point)) {
            val key = keyOf(feature.getStringProperty(MapFeature.PROPERTY_ID)) ?: continue
            if (snippetsOnly && key !is OoiSnippet) continue
            return FoundFeature(feature, key as? OoiSnippet)
        }
        return null
    }

    private fun hitKeys(mapboxMap: MapboxMap, point: LatLng): List<Any> =
        renderedFeatures(mapboxMap, point).mapNotNull { keyOf(it.getStringProperty(MapFeature.PROPERTY_ID)) }.distinct()

    private fun renderedFeatures(mapboxMap: MapboxMap, point: LatLng): List<Feature> {
        val screen = mapboxMap.projection.toScreenLocation(point)
        val radius = appContext?.let { DisplayUtils.dpToPx(it, TAP_RADIUS_DP) }?.toFloat() ?: TAP_RADIUS_DP
        val box = RectF(screen.x - radius, screen.y - radius, screen.x + radius, screen.y + radius)
        val layers = GeoJsonType.values().sortedByDescending { it.zIndex }.flatMap { listOf(it.layerId + ICONS, it.layerId + LINES) }
        return mapboxMap.queryRenderedFeatures(box, *layers.toTypedArray()).filter { it.hasProperty(MapFeature.PROPERTY_ID) }
    }

    /** A feature found on the map and the snippet it draws. */
    class FoundFeature(val feature: Feature, val snippet: OoiSnippet?)

    /**
     * What the map shows, to change: the layers of snippets, segments and detailed objects and the
     * selected (focused) snippet. The with/add methods change this snapshot and return it;
     * [apply] shows it.
     */
    inner class Snapshot internal constructor(
        internal var snippets: Map<OoiSnippet, List<MapFeature>?>,
        internal var segments: Map<Segment, List<MapFeature>?>,
        internal var detailed: Map<OoiDetailed, List<MapFeature>?>,
        var selectedId: String? = null,
        var orientation: Int = 0
    ) {
        internal fun copy() = Snapshot(snippets, segments, detailed, selectedId, orientation)

        /** An empty snapshot (nothing shown). */
        fun cleared() = Snapshot(emptyMap(), emptyMap(), emptyMap())

        /** Starts the layers afresh: the layers added next replace the shown ones. */
        fun withLayers() = apply { snippets = emptyMap(); segments = emptyMap(); detailed = emptyMap() }

        fun withIds(selectedId: String?) = apply { this.selectedId = selectedId }
        fun withSelectedId(selectedId: String?) = withIds(selectedId)
        fun withFocusedId(focusedId: String?) = withIds(focusedId)
        fun withOrientation(orientation: Int) = apply { this.orientation = orientation }

        fun addSnippetLayer(snippet: OoiSnippet, features: List<MapFeature>?) = apply { snippets = snippets - snippet + (snippet to features) }
        fun addSegmentLayer(segment: Segment, features: List<MapFeature>?) = apply { segments = segments + (segment to features) }
        fun addDetailedLayer(ooi: OoiDetailed, features: List<MapFeature>?) = apply { detailed = detailed + (ooi to features) }

        fun withSnippet(snippet: OoiSnippet) = addSnippetLayer(snippet, null)
        fun withSnippetFeature(snippet: OoiSnippet, feature: MapFeature?) = addSnippetLayer(snippet, listOfNotNull(feature))
        fun withSnippets(snippets: List<OoiSnippet>) = apply { snippets.forEach { withSnippet(it) } }
        fun withoutSnippet(snippet: OoiSnippet) = apply { snippets = snippets.filterKeys { it.id != snippet.id } }
        fun withDetailed(ooi: OoiDetailed) = addDetailedLayer(ooi, null)

        /** Shows this snapshot on the map. [caller] names who applies it, for the log. */
        fun apply(context: Context?, caller: String) {
            state = copy()
            // kept in a content of no map, so that the map's entry can go with the map
            // (also for the map loaded last while its style still loads: its content's load with the style takes them)
            (mapboxMap ?: maps.mapNotNull { it.get() }.lastOrNull())?.let { pageLayers[it] = MapContent().Snapshot(snippets, segments, detailed, selectedId, orientation) }
            render()
        }

        /** Every feature with the object it draws; objects without own features get their default ones. */
        internal fun features(): List<Pair<Any, MapFeature>> {
            val context = appContext ?: return emptyList()
            val out = ArrayList<Pair<Any, MapFeature>>()
            snippets.forEach { (snippet, features) ->
                val list = features ?: FeatureFactory.createSnippetFeatures(context, snippet).orEmpty()
                val selected = snippet.id != null && snippet.id == selectedId
                list.forEachIndexed { index, feature ->
                    val f = feature.toBuilder().setId(feature.id ?: "${snippet.id}_$index")
                    if (selected && !feature.isLine) f.setType(GeoJsonType.GEOJSON_SELECTED)
                    out += snippet to f.build()
                }
            }
            segments.forEach { (segment, features) -> features?.forEachIndexed { i, f -> out += segment to f.toBuilder().setId(f.id ?: "${segment.id}_$i").build() } }
            detailed.forEach { (ooi, features) ->
                (features ?: FeatureFactory.createFeatures(context, ooi, GeoJsonType.GEOJSON_MY_MAP)).forEachIndexed { i, f ->
                    out += ooi.asSnippet() to f.toBuilder().setId(f.id ?: "${ooi.id}_d$i").build()
                }
            }
            return out
        }
    }

    private fun keyOf(featureId: String?): Any? = shownFeatures().firstOrNull { it.second.id == featureId }?.first

    companion object {
        /** The layers the pages applied, by the map they show on. */
        private val pageLayers = WeakHashMap<MapboxMap, Snapshot>()

        private const val ICONS = "_icons"
        private const val LINES = "_lines"
        private const val DEFAULT_LINE_COLOR = "#E3000F"
        private const val LINE_WIDTH = 4f
        private const val TAP_RADIUS_DP = 16f
    }
}
