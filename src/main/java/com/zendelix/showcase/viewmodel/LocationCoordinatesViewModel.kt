/*
 * Turns location fixes into a LocationState live data holding the fix, a list of coordinate items
 * and a reverse-geocoded place. Each new fix first publishes locally computed coordinates plus a
 * W3W placeholder, ordered like the previous list. When online, it then asks the platform to
 * convert the coordinates and resolves a place through the reverse geocoder and cache sources;
 * each result replaces only its own part of the state. The composite source is created and
 * registered on the first getCoordinates call and unregistered in onCleared.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.geocode.CacheGeoPlaceSource
import com.zendelix.geocode.GeoPlaceResolver
import com.zendelix.geocode.GeoAddress
import com.zendelix.geocode.ReverseGeocoder
import com.zendelix.framework.display.NetworkUtils
import com.zendelix.hohetauern.R
import com.zendelix.location.LocationLiveData
import com.zendelix.location.PowerAwareLocationLiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.showcase.framework.membership.toApiLocation
import com.zendelix.showcase.framework.membership.toCoordinateItems
import com.zendelix.showcase.framework.membership.toLocation
import com.zendelix.showcase.livedata.CompositeLiveData

class LocationCoordinatesViewModel(application: Application) : AndroidViewModel(application) {

    private var locationProvider: LocationLiveData? = null
    private var coordinates: CompositeLiveData<LocationState>? = null

    /**
     * The current [Location] and associated data.
     */
    class LocationState(val location: Location, val coordinates: List<CoordinatesItem>, val place: GeoAddress?)

    private fun locationLiveData(): LiveData<Location> {
        return locationProvider ?: (PowerAwareLocationLiveData.getInstance(getApplication()) as LocationLiveData).also { locationProvider = it }
    }

    fun getCoordinates(): LiveData<LocationState> {
        if (coordinates == null) {
            coordinates = CompositeLiveData<LocationState>(getApplication()).apply {
                addSource(locationLiveData()) { location ->
                    if (location == null) {
                        // A null fix clears the state instead of keeping a stale location.
                        value = null
                        return@addSource
                    }

                    if (value?.location?.distanceTo(location)?.let { it < 1 } == true) {
                        // Less than a meter away, ignore
                        return@addSource
                    }

                    val coordinateItemList = location.toCoordinateItems(getApplication()).toMutableList()
                    coordinateItemList += CoordinatesItem.builder()
                        .type(CoordinatesItem.Type.W3W)
                        .title(getApplication().getString(R.string.coordinates_w3w))
                        .value(getApplication().getString(R.string.no_value_hyphen))
                        .build()

                    val existingList = value?.coordinates?.map { it.type } ?: emptyList()
                    // Orders items by each type's index in the previous list, and sortBy is
                    // stable. With an old order of [W3W, T], a new list [T, W3W] becomes [W3W, T].
                    // A type missing from the old list gets index -1 and moves to the front.
                    if (existingList.isNotEmpty() && coordinateItemList.size > 1) {
                        // Sort like the existing list
                        coordinateItemList.sortBy { existingList.indexOf(it.type) }
                    }
                    // The place from the previous state is carried over until a new lookup
                    // replaces it.
                    value = LocationState(location, coordinateItemList, value?.place)

                    // When offline, the local list stays published and both the conversion and the
                    // place lookup are skipped.
                    if (!NetworkUtils.isOnline(getApplication())) {
                        return@addSource
                    }

                    val apiLocation = location.toApiLocation()
                    oaxClient.platformData().convertCoordinate(apiLocation).async(object : ResultListener<List<CoordinatesItem>?> {
                        override fun onResult(result: List<CoordinatesItem>?) {
                            val currentState = value
                            // A successful conversion replaces the coordinates but keeps whichever
                            // fix and place are current when it returns.
                            if (result != null && currentState != null) {
                                value = LocationState(currentState.location, result, currentState.place)
                                return
                            }
                            // Conversion failed, fall back to the locally computed coordinates
                            // unless a newer fix has been published meanwhile
                            if (currentState != null && currentState.location !== location) {
                                return
                            }
                            value = LocationState(location, coordinateItemList, value?.place)
                        }
                    })

                    // A place already resolved within 100 metres of the new fix is kept without a
                    // new lookup; with no place yet, the lookup runs.
                    value?.place?.let { existingPlace ->
                        if (existingPlace.toLocation().distanceTo(location) < 100) {
                            // Less than 100 meters away, ignore
                            return@addSource
                        }
                    }
                    val geoPlaceResolver = GeoPlaceResolver.create()
                        .withSource(ReverseGeocoder(getApplication()))
                        .withSource(CacheGeoPlaceSource())
                    // The lookup runs as a block through the client's async call. A null result
                    // leaves the current place unchanged, and nothing is applied if no state
                    // exists.
                    oaxClient.util().block(Block {
                        geoPlaceResolver.lookup(location)
                    }).async(object : ResultListener<GeoAddress?> {
                        override fun onResult(result: GeoAddress?) {
                            if (result != null) {
                                value?.let { currentState ->
                                    value = LocationState(currentState.location, currentState.coordinates, result)
                                }
                            }
                        }
                    })
                }
            }
            coordinates?.register()
        }

        return coordinates!!
    }

    /**
     * Unregisters the composite source before the base cleanup; nothing happens if getCoordinates
     * was never called.
     */
    override fun onCleared() {
        coordinates?.unregister()

        super.onCleared()
    }
}
