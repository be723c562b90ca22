package com.zendelix.geocode

import android.location.Location

/**
 * Creates the [Location] objects of a [LocationRequest].
 */
interface LocationFactory {
    fun createLocation(latitude: Double, longitude: Double): Location
}
