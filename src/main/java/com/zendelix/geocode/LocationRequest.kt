package com.zendelix.geocode

import android.location.Location

/**
 * A rectangular region to describe or look up: its edges in degrees.
 */
class LocationRequest(
    private val factory: LocationFactory,
    val north: Double,
    val south: Double,
    val east: Double,
    val west: Double,
) {
    /** The centre of the region. */
    val location: Location
        get() = factory.createLocation((north + south) / 2, (east + west) / 2)
}
