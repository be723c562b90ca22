package com.zendelix.geocode

import android.location.Location

/**
 * Answers with an address resolved earlier within [MAX_DISTANCE_METERS] of the location. The
 * addresses are shared by all instances and hold at most [MAX_ENTRIES], the oldest dropped first.
 */
class CacheGeoPlaceSource : GeoPlaceSource {

    fun put(address: GeoAddress) {
        if (!address.isValid) return
        synchronized(addresses) {
            addresses.add(address)
            if (addresses.size > MAX_ENTRIES) addresses.removeAt(0)
        }
    }

    override fun reverseGeocode(location: Location, count: Int): GeoAddress? {
        val distance = FloatArray(1)
        return synchronized(addresses) {
            addresses.map { address ->
                Location.distanceBetween(location.latitude, location.longitude, address.latitude, address.longitude, distance)
                address to distance[0]
            }.filter { it.second <= MAX_DISTANCE_METERS }.minByOrNull { it.second }?.first
        }
    }

    companion object {
        const val MAX_DISTANCE_METERS = 100f
        const val MAX_ENTRIES = 200
        private val addresses = mutableListOf<GeoAddress>()
    }
}
