package com.zendelix.showcase.map.icon

import com.mapbox.geojson.Feature
import com.mapbox.geojson.Geometry
import com.mapbox.geojson.LineString
import com.mapbox.geojson.MultiLineString
import com.google.gson.JsonObject

/**
 * One feature the map draws: a [geometry] in the layer of its [type], with [icons] at its points
 * and a line [color] (hex) for lines. [id] is unique within the map content.
 */
class MapFeature private constructor(builder: Builder) {

    val id: String? = builder.id
    val type: GeoJsonType? = builder.type
    val geometry: Geometry? = builder.geometry
    val icons: List<MapIcon>? = builder.icons
    val color: String? = builder.color
    val opacity: Float? = builder.opacity

    /** True for line geometries, which are drawn as lines and not as icons. */
    val isLine: Boolean
        get() = geometry is LineString || geometry is MultiLineString

    fun toBuilder(): Builder = Builder().setId(id).setType(type).setGeometry(geometry).setIcons(icons).setColor(color).setOpacity(opacity)

    /** The GeoJSON feature for the map source; its properties name the feature and its first icon. */
    fun toFeature(context: android.content.Context): Feature {
        val properties = JsonObject()
        properties.addProperty(PROPERTY_ID, id)
        icons?.firstOrNull()?.let { properties.addProperty(PROPERTY_ICON, it.cacheKey(context)) }
        color?.let { properties.addProperty(PROPERTY_COLOR, it) }
        opacity?.let { properties.addProperty(PROPERTY_OPACITY, it) }
        return Feature.fromGeometry(geometry, properties, id)
    }

    override fun equals(other: Any?): Boolean = other is MapFeature && id == other.id && type == other.type &&
            geometry == other.geometry && icons == other.icons && color == other.color && opacity == other.opacity

    override fun hashCode(): Int = listOf(id, type, geometry, icons, color, opacity).hashCode()

    class Builder {
        internal var id: String? = null
        internal var type: GeoJsonType? = null
        internal var geometry: Geometry? = null
        internal var icons: List<MapIcon>? = null
        internal var color: String? = null
        internal var opacity: Float? = null

        fun setId(id: String?) = apply { this.id = id }
        fun setType(type: GeoJsonType?) = apply { this.type = type }
        fun setGeometry(geometry: Geometry?) = apply { this.geometry = geometry }
        fun setIcons(icons: List<MapIcon>?) = apply { this.icons = icons }
        fun setColor(color: String?) = apply { this.color = color }
        fun setOpacity(opacity: Float?) = apply { this.opacity = opacity }
        fun build() = MapFeature(this)
    }

    companion object {
        const val PROPERTY_ID = "feature_id"
        const val PROPERTY_ICON = "marker-symbol"
        const val PROPERTY_COLOR = "color"
        const val PROPERTY_OPACITY = "opacity"

        @JvmStatic
        fun builder() = Builder()
    }
}
