/*
 * Builds a fixed two-leg walking route as a GeoJSON feature collection, and Location fixes to walk
 * it in tests. The JSON holds the east line, a crossing point where it meets the north line, the
 * north line, and a finish point at the north line's end. route() parses the same text again on
 * each call with the SDK's shared mapper.
 */
package com.zendelix.navigation

import android.location.Location
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection

/**
 * A navigation route: 152 m east, a left turn (crossing), 222 m north to the finish, with a point
 * every 19 to 28 m as routes have; default speed 3.6 km/h.
 */
object TestRoute {
    /**
     * Nine points 0.00025° of longitude apart. At latitude 47 that is about 19 m each, so 8 × 19 =
     * 152 m. The leg ends at 12.802, where the crossing point and the north leg begin.
     */
    private val east = (0..8).joinToString(",") { "[${12.8 + it * 0.00025},47.0]" }
    /**
     * The same step in latitude is about 27.8 m, so 8 steps give 222 m, ending at 47.002 on the
     * finish point.
     */
    private val north = (0..8).joinToString(",") { "[12.802,${47.0 + it * 0.00025}]" }
    private val JSON = """{"type":"FeatureCollection","settings":{"speed":3.6},"features":[
      {"type":"Feature","properties":{},"geometry":{"type":"LineString","coordinates":[$east]}},
      {"type":"Feature","geometry":{"type":"Point","coordinates":[12.802,47.0]},"properties":{"type":"crossing",
        "announcement":{"outputChannels":["watch","speech"],"sign":{"code":"left_90","text":"Turn left"},
        "speech":{"beforeCrossing":"In {value} turn left","atCrossing":"Turn left now"}}}},
      {"type":"Feature","properties":{},"geometry":{"type":"LineString","coordinates":[$north]}},
      {"type":"Feature","geometry":{"type":"Point","coordinates":[12.802,47.002]},"properties":{"type":"crossing",
        "announcement":{"outputChannels":["watch"],"sign":{"code":"finish"}}}}]}"""

    fun route(): GeoJsonFeatureCollection =
        ObjectMappers.getSharedMapper().readValue(JSON, GeoJson::class.java) as GeoJsonFeatureCollection

    /** A walking fix; [bearing] 90 is east, 270 west. */
    fun fix(lat: Double, lon: Double, time: Long, bearing: Float = 90f, speed: Float = 1.2f) = Location("gps").apply {
        latitude = lat
        longitude = lon
        altitude = 1000.0
        accuracy = 5f
        this.speed = speed
        this.bearing = bearing
        this.time = time
    }
}
