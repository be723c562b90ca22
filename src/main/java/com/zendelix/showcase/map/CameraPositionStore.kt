/*
 * Saves a map camera position (target, zoom, bearing, tilt, padding) as strings in the private
 * "map_settings" preferences and rebuilds it later. Saving writes all six keys in one batched
 * edit, or removes all six when given null. Loading returns null unless every key is present and
 * parses.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.content.SharedPreferences
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng

class CameraPositionStore(private val context: Context) {

    private val preferences: SharedPreferences =
        this.context.getSharedPreferences("map_settings", Context.MODE_PRIVATE)

    fun loadCameraPosition(): CameraPosition? {
        // Every value is stored as text and parsed back, so a missing key or unparsable text makes
        // the whole load return null rather than a partly filled position.
        val latitude = preferences.getString("last_camera_position_latitude", null)?.toDoubleOrNull()
            ?: return null

        val longitude = preferences.getString("last_camera_position_longitude", null)?.toDoubleOrNull()
            ?: return null

        val zoom = preferences.getString("last_camera_position_zoom", null)?.toDoubleOrNull()
            ?: return null

        val bearing = preferences.getString("last_camera_position_bearing", null)?.toDoubleOrNull()
            ?: return null

        val tilt = preferences.getString("last_camera_position_tilt", null)?.toDoubleOrNull()
            ?: return null

        val paddingString = preferences.getString("last_camera_position_padding", null)
            ?: return null

        // Padding is kept as comma-joined doubles, e.g. "0.0,10.0,0.0,20.0" gives [0.0, 10.0, 0.0,
        // 20.0]; entries that fail to parse are dropped silently, which the size check below then
        // catches.
        val padding = paddingString.split(",")
            .mapNotNull { it.toDoubleOrNull() }
            .toDoubleArray()

        // Anything but exactly four padding values, e.g. "0.0,x,0.0,20.0" parsing to three,
        // rejects the whole saved position.
        if (padding.size != 4) {
            return null
        }

        return CameraPosition.Builder()
            .target(LatLng(latitude, longitude))
            .zoom(zoom)
            .bearing(bearing)
            .tilt(tilt)
            .padding(padding)
            .build()
    }

    /**
     * A null position clears all six keys so the next load returns null; apply() queues the write
     * instead of blocking the caller.
     */
    fun saveCameraPosition(position: CameraPosition?) {
        if (position != null) {
            preferences.edit()
                .putString("last_camera_position_latitude", position.target.latitude.toString())
                .putString("last_camera_position_longitude", position.target.longitude.toString())
                .putString("last_camera_position_zoom", position.zoom.toString())
                .putString("last_camera_position_bearing", position.bearing.toString())
                .putString("last_camera_position_tilt", position.tilt.toString())
                .putString(
                    "last_camera_position_padding",
                    position.padding.joinToString(",") { it.toString() }
                )
                .apply()
        } else {
            preferences.edit()
                .remove("last_camera_position_latitude")
                .remove("last_camera_position_longitude")
                .remove("last_camera_position_zoom")
                .remove("last_camera_position_bearing")
                .remove("last_camera_position_tilt")
                .remove("last_camera_position_padding")
                .apply()
        }
    }
}
