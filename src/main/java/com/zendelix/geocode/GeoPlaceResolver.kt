package com.zendelix.geocode

import android.location.Location

/**
 * A chain of geocoding sources, asked in the order they were added until one answers. An answer
 * is handed to the chain's [CacheGeoPlaceSource]s, so they can answer later when the sources
 * before them fail (e.g. offline). Blocking: call it off the main thread.
 */
class GeoPlaceResolver private constructor() : GeoPlaceSource {
    private val sources = mutableListOf<GeoPlaceSource>()

    fun withSource(source: GeoPlaceSource): GeoPlaceResolver = apply { sources.add(source) }

    fun lookup(location: Location): GeoAddress? {
        for (source in sources) {
            val address = source.reverseGeocode(location, 1) ?: continue
            sources.filterIsInstance<CacheGeoPlaceSource>().filter { it !== source }.forEach { it.put(address) }
            return address
        }
        return null
    }

    override fun reverseGeocode(location: Location, count: Int): GeoAddress? = lookup(location)

    companion object {
        @JvmStatic
        fun create(): GeoPlaceResolver = GeoPlaceResolver()
    }
}

/** The builder name some callers use for the chain. */
typealias GeoPlaceResolverBuilder = GeoPlaceResolver
