/*
 * Keeps addresses and elevations per coordinate in two 500-entry LRU caches and answers lookups
 * from them at once. loadLocationInfo returns whatever is cached now and may start background
 * fetches for missing values. Each fetch writes its result into the cache and fires the matching
 * callback, after which a caller can call loadLocationInfo again to read the value. Elevation can
 * also come from the location's own altitude, and cacheAddress and cacheElevation let callers seed
 * values directly.
 */
package com.zendelix.showcase.routing

import android.content.Context
import com.zendelix.framework.display.NetworkUtils
import com.zendelix.geocode.CacheGeoPlaceSource
import com.zendelix.geocode.GeoPlaceResolver
import com.zendelix.geocode.GeoAddress
import com.zendelix.geocode.ReverseGeocoder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.utils.LruMemoryCache
import com.zendelix.showcase.framework.membership.toAddress
import com.zendelix.showcase.framework.membership.toLocation

class LocationInfoCache(private val context: Context) {
    /**
     * Equality uses the exact latitude and longitude doubles, so two fixes that differ in any
     * digit are separate entries.
     */
    private data class LatLngKey(val latitude: Double, val longitude: Double) {
        constructor(location: ApiLocation) : this(location.latitude, location.longitude)
    }

    private val loader: GeoPlaceResolver = GeoPlaceResolver.create()
        .withSource(ReverseGeocoder(TimeoutProviderImpl()))
        .withSource(CacheGeoPlaceSource())

    private val addressCache = LruMemoryCache<LatLngKey, Address>(500)

    private val elevationCache = LruMemoryCache<LatLngKey, Int>(500)

    var addressCallback: (() -> Unit)? = null

    var elevationCallback: (() -> Unit)? = null

    fun cacheAddress(location: ApiLocation?, address: Address) {
        if (location == null) {
            return
        }

        addressCache.put(LatLngKey(location), address)
    }

    fun cacheElevation(location: ApiLocation?, elevation: Int) {
        if (location == null) {
            return
        }

        elevationCache.put(LatLngKey(location), elevation)
    }

    /**
     * Returns the address first and the elevation second, either of them null when unknown; a null
     * oax or false flags limit the call to cache reads.
     */
    fun loadLocationInfo(
        location: ApiLocation?,
        oax: OAX? = null,
        fetchAddress: Boolean = false,
        fetchElevation: Boolean = false,
    ): Pair<Address?, Int?> {
        if (location == null) {
            return Pair(null, null)
        }

        val key = LatLngKey(location)

        // A location carrying altitude fills the cache directly; 1234.7 is stored as 1234 because
        // toInt drops the fraction.
        val elevation = elevationCache[key] ?: if (location.hasAltitude()) {
            location.altitude.toInt().also {
                elevationCache.put(key, it)
            }
        } else {
            null
        }

        val address = addressCache[key]

        if (oax != null && fetchElevation && elevation == null) {
            oax.routing().loadElevation(location).async(object : ResultListener<ApiLocation?> {
                override fun onResult(location: ApiLocation?) {
                    // A null or altitude-less result leaves the cache untouched and skips the
                    // callback.
                    if (location != null && location.hasAltitude()) {
                        elevationCache.put(key, location.altitude.toInt())
                        elevationCallback?.invoke()
                    }
                }
            })
        }

        if (oax != null && fetchAddress && address == null) {
            // When offline, no lookup starts, the address stays null and addressCallback is not
            // fired.
            if (!NetworkUtils.isOffline(context)) {

                oax.util().block(Block<GeoAddress> { loader.lookup(location.toLocation()) }).async(object : ResultListener<GeoAddress?> {
                    override fun onResult(geoAddress: GeoAddress?) {
                        if (geoAddress != null) {
                            addressCache.put(key, geoAddress.toAddress())
                            addressCallback?.invoke()
                        }
                    }
                })
            }
        }

        return Pair(address, elevation)
    }

}
