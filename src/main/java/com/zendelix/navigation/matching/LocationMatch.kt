package com.zendelix.navigation.matching

import android.location.Location

import com.zendelix.navigation.NavigationUtils

import com.zendelix.sdk.objects.geojson.GeoJsonFeature

/**
 * Carries one matched fix plus the since-timestamps that the next match continues, so on/off-route
 * and wrong-direction states hold only after lasting long enough.
 */
data class LocationMatch(
    val featureIndex: Int?,
    val locationIndex: Int?,
    val distanceToRoute: Float,
    val rawLocation: Location,
    val matchedLocation: Location,
    val skippedFeatures: List<GeoJsonFeature> = emptyList(),
    internal val onRouteSinceMillis: Long? = null,
    internal val offRouteSinceMillis: Long? = null,
    internal val wrongDirectionSinceMillis: Long? = null,
    val wasEverOnRouteBefore: Boolean,
    val previousMatchWasOnRoute: Boolean,
    val previousMatchWasWrongDirection: Boolean
) {

    /**
     * Needs both indices and a distance within the threshold for the matched location; a null
     * index never counts as a match.
     */
    internal val isMatch: Boolean =
        featureIndex != null && locationIndex != null && distanceToRoute <= RouteMatching.distanceToMatchOnRoute(
            matchedLocation
        )

    /**
     * Elapsed time is taken once at construction against the wall clock; a null start gives 0.
     */
    val onRouteMillis: Long = onRouteSinceMillis?.let {
        System.currentTimeMillis() - it
    } ?: 0

    val offRouteMillis: Long = offRouteSinceMillis?.let {
        System.currentTimeMillis() - it
    } ?: 0

    // Only mark the user as on the route, if there's a match and the user has been on route for some time.
    val onRoute: Boolean = isMatch && onRouteMillis >= NavigationUtils.MIN_MILLIS_TO_BE_CONSIDERED_BACK_ON_ROUTE

    val wrongDirectionMillis: Long = wrongDirectionSinceMillis?.let {
        System.currentTimeMillis() - it
    } ?: 0

    /**
     * Requires being on route first, so wrong direction needs at least 5 s on route and 10 s
     * reversed.
     */
    val wrongDirection: Boolean = onRoute && wrongDirectionMillis >= NavigationUtils.MIN_MILLIS_TO_BE_CONSIDERED_WRONG_DIRECTION

    /**
     *  We only return the matched location while on route, otherwise the raw location.
     */
    val location: Location = if (onRoute) matchedLocation else rawLocation

}
