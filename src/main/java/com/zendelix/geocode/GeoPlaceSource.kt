package com.zendelix.geocode

import android.location.Location

/**
 * One source of the geocoding chain: turns a location into an address, or null when it has none.
 */
interface GeoPlaceSource {
    fun reverseGeocode(location: Location, count: Int): GeoAddress?
}
