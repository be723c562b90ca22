package com.zendelix.showcase.map.icon

/**
 * The map layer a [MapFeature] is drawn in. Each type is one GeoJSON source and layer of the map
 * ([layerId]); [anchor] and [offset] (dp, x and y) place the type's icons relative to their point,
 * [zIndex] orders the layers (higher above lower).
 */
enum class GeoJsonType(
    val anchor: String,
    val offset: FloatArray?,
    val zIndex: Int
) {
    GEOJSON_MY_MAP("center", null, 10),
    GEOJSON_TEMPLATE("center", null, 20),
    GEOJSON_TRACKING("center", null, 30),
    GEOJSON_CLOSURE("center", null, 40),
    GEOJSON_NOTICE("center", null, 50),
    GEOJSON_AUDIO_GUIDES("center", null, 60),
    GEOJSON_SNIPPETS("center", null, 70),
    GEOJSON_MAP_ICONS("bottom", floatArrayOf(0f, 0f), 80),
    GEOJSON_TRACKING_IMAGE_ICONS("bottom", floatArrayOf(0f, 0f), 90),
    GEOJSON_SELECTED("bottom", floatArrayOf(0f, 0f), 100);

    /** The id of the map source and layer that draw this type. */
    val layerId: String
        get() = name.lowercase()
}
