/*
 * Matches raw locations against a route prepared once at construction, normalized and stripped of
 * "wayattribute" features, keeping the latest result so each call can build on the one before.
 */
package com.zendelix.navigation.matching

import android.location.Location

import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils

/**
 *  A class to match locations (e.g. gps input) to a route.
 */
class RouteMatcher(route: GeoJson) {

    val route = prepareRoute(route)

    var locationMatch: LocationMatch? = null
        private set

    fun match(rawLocation: Location): LocationMatch? {
        // The previous match is passed back in, so each result depends on the calls made before
        // it.
        locationMatch = RouteMatching.matchLocation(route, rawLocation, locationMatch)
        return locationMatch
    }

    companion object {
        // Normalizes the route and drops its "wayattribute" features.
        private fun prepareRoute(route: GeoJson): GeoJsonFeatureCollection {
            var result = GeoJsonUtils.normalize(route)
            result = result.newBuilder().features(result.features.filter {
                // Features lacking properties or a "type" field compare unequal here and are kept.
                it.properties?.path("type")?.asText() != "wayattribute"
            }).build()

            return result
        }
    }

}
