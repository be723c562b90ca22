package com.zendelix.showcase.map.data

import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap

/**
 * The camera that shows [bounds] inside the given screen paddings (pixels: start, top, end,
 * bottom), zoomed in no further than [maximumZoom].
 */
class PaddedBoundsCameraUpdate(
    private val bounds: LatLngBounds,
    private val paddingStart: Int,
    private val paddingTop: Int,
    private val paddingEnd: Int,
    private val paddingBottom: Int,
    private val maximumZoom: Double
) : CameraUpdate {

    override fun getCameraPosition(mapboxMap: MapboxMap): CameraPosition? {
        val position = mapboxMap.getCameraForLatLngBounds(bounds, intArrayOf(paddingStart, paddingTop, paddingEnd, paddingBottom))
            ?: return null
        return if (position.zoom > maximumZoom) CameraPosition.Builder(position).zoom(maximumZoom).build() else position
    }
}
