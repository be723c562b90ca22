package com.zendelix.showcase.map.layers

import android.app.Application
import android.content.Context
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.RasterLayer
import com.mapbox.mapboxsdk.style.sources.RasterSource
import com.mapbox.mapboxsdk.style.sources.TileSet
import com.mapbox.mapboxsdk.style.sources.VectorSource
import com.zendelix.sdk.OAX
import com.zendelix.sdk.RoutingModule
import com.zendelix.sdk.objects.project.map.AttributionEntry
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.objects.project.map.MapRoyalty

/**
 * The map the user chose: a [BaseMap] with one of its styles and the overlays switched on. It gives
 * the style the map view loads (from the API server), adds the overlays' raster layers, and tells
 * whether the map is vector, offline capable and dark.
 */
class SelectedMap(
    context: Context,
    private val language: String,
    private val fallbackLanguage: String?,
    private val map: BaseMap,
    private val style: BaseMapStyle?,
    private val overlays: List<BaseMapOverlay>
) {
    private val server: String = OAX(context.applicationContext).configuration.apiServer.value

    /** The vector sources of the loaded style, by the routing sources they name. */
    var vectorSources: List<StyleSource> = emptyList()
        private set

    class StyleSource(val sources: List<RoutingModule.RoutingSource>)

    fun getMap(): BaseMap = map
    fun getBaseMap(): BaseMap = map
    fun baseMap(): BaseMap = map
    fun getStyle(): BaseMapStyle? = style
    fun getStyleName(): BaseMapStyle.Name? = style?.styleName
    fun getOverlays(): List<BaseMapOverlay> = overlays

    fun isVector(): Boolean = (style?.mapType ?: map.type) == BaseMap.MapType.VECTOR

    fun isOfflineCapable(): Boolean = map.isAvailableForOffline && (style?.isAvailableForOffline ?: true)

    /** Satellite and hybrid styles are dark: controls over them are drawn light. */
    fun hasDarkBackground(context: Context): Boolean = getStyleName() == BaseMapStyle.Name.HYBRID

    /** The style document of this map on the API server, in the user's language. */
    fun getStyle(context: Context): String =
        "https://$server/map/styles/${map.name}/${getStyleName()?.let { it.toString().lowercase() } ?: map.name}.json" +
                "?lang=$language" + (fallbackLanguage?.let { "&fallback=$it" } ?: "")

    fun getUrl(context: Context): String = getStyle(context)

    /** The attributions of the style and the overlays shown. */
    fun getAttributions(): Set<AttributionEntry> =
        (style?.attributions.orEmpty() + overlays.flatMap { it.attributions.orEmpty() }).toSet()

    /** The style's royalties by the tile URL pattern they apply to. */
    fun mapRoyalties(): Map<String, List<MapRoyalty>> =
        style?.mapRoyalties.orEmpty().filter { it.pattern != null }.groupBy { it.pattern }

    /** Reads the vector sources from the style the map loaded. */
    fun initialize(application: Application, mapboxMap: MapboxMap) {
        val loaded = mapboxMap.style ?: return
        vectorSources = loaded.sources.filterIsInstance<VectorSource>().map { source ->
            StyleSource(listOfNotNull(RoutingModule.RoutingSource.values().firstOrNull { it.mRawValue == source.id }))
        }
    }

    /** Adds the overlays' raster tiles on top of the loaded style. */
    fun applyTo(mapboxMap: MapboxMap, context: Context?) {
        val loaded = mapboxMap.style ?: return
        for (overlay in overlays) {
            for ((index, raster) in overlay.raster.orEmpty().withIndex()) {
                val id = "overlay_${overlay.overlayName}_$index"
                if (loaded.getSource(id) != null) continue
                val tiles = TileSet("2.2.0", raster.path).apply {
                    setMinZoom(raster.minZoom.toFloat())
                    setMaxZoom(raster.maxZoom.toFloat())
                }
                loaded.addSource(RasterSource(id, tiles, raster.tileSize))
                loaded.addLayer(RasterLayer(id, id).withProperties(PropertyFactory.rasterOpacity(1f)))
            }
        }
    }

    companion object {
        /** The map a snapshot or deep-link URI names (its style URL), if the selector grants the user that map and style. */
        @JvmStatic
        fun fromUri(context: Context, selector: MapSelector, uri: String?): SelectedMap? {
            uri ?: return null
            return selector.maps.filter { selector.canAccess(it.proFeature, it.payFeature) }.flatMap { map ->
                (if (map.styles.isEmpty()) listOf(null) else map.styles.filter { selector.hasMembershipLevel(it.proFeature) }.map { it.styleName })
                    .mapNotNull { selector.createMapByName(context, map.name, it) }
            }.firstOrNull { uri.startsWith(it.getStyle(context).substringBefore('?')) }
        }
    }
}
