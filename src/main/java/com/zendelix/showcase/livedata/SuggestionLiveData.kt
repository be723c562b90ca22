/*
 * Builds one suggestion list from two live sources, the user profile and the device location.
 * Three lists hold the partial results, and every update publishes them joined in a fixed order:
 * primaryRegionSuggestions, then regionSuggestions, then locationSuggestions. The profile source
 * adds the user's primary region right away and loads snippets for the user's regions
 * asynchronously. The location source reverse-geocodes one position into state, county and city
 * search suggestions, plus an optional current-location entry. Async callbacks change these lists
 * and the locating flag after the source lambdas have returned.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.location.Location
import com.zendelix.geocode.CacheGeoPlaceSource
import com.zendelix.geocode.GeoPlaceResolver
import com.zendelix.geocode.GeoAddress
import com.zendelix.geocode.ReverseGeocoder
import com.zendelix.hohetauern.R
import com.zendelix.location.PowerAwareLocationLiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.membership.toApiLocation
import com.zendelix.showcase.framework.membership.toLocation

/**
 * includingSuggestionTypes decides which sources are wired and which entries are added;
 * includeLocation also has to be true for the current-location entry.
 */
class SuggestionLiveData(
    application: Application,
    includeLocation: Boolean = false,
    includingSuggestionTypes: List<Suggestion.Type> = Suggestion.Type.values().toList()
) : CompositeLiveData<List<Suggestion>>(application) {

    /**
     * Holds one entry per snippet loaded for user.regions.
     */
    private val primaryRegionSuggestions = mutableListOf<OoiSuggestion>()
    /**
     * Holds at most one entry, built from user.primaryRegion.
     */
    private val regionSuggestions = mutableListOf<OoiSuggestion>()
    /**
     * Holds the geocoded search entries and the current-location entry, if any.
     */
    private val locationSuggestions = mutableListOf<Suggestion>()

    init {
        // The profile source is only added when REGION is requested.
        if (includingSuggestionTypes.contains(Suggestion.Type.REGION)) {
            addSource(
                UserProfileLiveData.holder[application]
            ) { user: User? ->
                user ?: run {
                    // A signed-out (null) user removes both region lists but keeps the location
                    // entries.
                    regionSuggestions.clear()
                    primaryRegionSuggestions.clear()
                    value = primaryRegionSuggestions + regionSuggestions + locationSuggestions
                    return@addSource
                }

                // Rebuilds only when the primary region changes. For example, with a stored id "A"
                // and a primary region "A", nothing happens. With no primary region and an empty
                // list, null equals null, so nothing happens either.
                if (regionSuggestions.firstOrNull()?.id != user.primaryRegion?.id) {
                    regionSuggestions.clear()

                    user.primaryRegion?.let {
                        regionSuggestions.add(
                            OoiSuggestion.builder()
                                .type(Suggestion.Type.REGION)
                                .id(it.id)
                                .title(it.title)
                                .build()
                        )
                    }

                    value = primaryRegionSuggestions + regionSuggestions + locationSuggestions
                }

                val userRegions = user.regions?.map { region -> region.id }

                // Compares the id lists in order. When user.regions is null, the comparison never
                // matches any list, so the snippet list is cleared and published and no load
                // starts.
                if (userRegions != primaryRegionSuggestions.map { suggestion -> suggestion.id }) {
                    primaryRegionSuggestions.clear()
                    value = primaryRegionSuggestions + regionSuggestions + locationSuggestions

                    // The list is published empty before the load, so observers see no snippet
                    // entries until the callback runs.
                    user.regions?.let { regions ->
                        oaxClient.contents()
                            .loadRegionSnippets(regions.map { region -> region.id })
                            .async(object : ResultListener<List<RegionSnippet>?> {
                                override fun onResult(result: List<RegionSnippet>?) {
                                    // Each result replaces earlier entries; a null result leaves
                                    // the list empty.
                                    primaryRegionSuggestions.clear()
                                    result?.forEach {
                                        primaryRegionSuggestions.add(
                                            OoiSuggestion.builder()
                                                .type(Suggestion.Type.REGION)
                                                .id(it.id)
                                                .title(it.title)
                                                .build()
                                        )
                                    }

                                    value = primaryRegionSuggestions + regionSuggestions + locationSuggestions
                                }
                            })
                    }
                }
            }
        }
        // A local flag shared by the location lambda and its callback, so that a new lookup cannot
        // start while one is still running.
        var locating = false
        addSource(
            PowerAwareLocationLiveData[application]
        ) { location: Location? ->
            if (locationSuggestions.isEmpty() && !locating && location != null) {
                // Geocoding starts only while locationSuggestions is empty. After one lookup fills
                // it, later fixes are ignored, but a lookup that adds nothing lets the next fix
                // try again.
                val mapBounds = OAApplication.mapSettings(application)?.boundingBox
                val placeLocation = OAApplication.mapSettings(application)?.location
                var geocodeLocation: Location = location

                // Use the map location if the current location is outside of the map bounds
                if (mapBounds != null && !mapBounds.contains(location.toApiLocation())) {
                    // If the device is outside the map bounds but the map settings have no
                    // location, the device location is still geocoded.
                    placeLocation?.let {
                        geocodeLocation = it.toLocation()
                    }
                }

                locating = true

                // A new resolver is built for each lookup, with the reverse geocoder added before
                // the cache source.
                val geoPlaceResolver = GeoPlaceResolver.create()
                    .withSource(ReverseGeocoder(application))
                    .withSource(CacheGeoPlaceSource())

                // The blocking lookup is wrapped in a Block and run through the client's
                // util().block(...).async, so the result arrives in the listener.
                oaxClient.util().block(ReverseGeocodeBlock(geoPlaceResolver, geocodeLocation))
                    .async(object : ResultListener<GeoAddress?> {
                        override fun onResult(address: GeoAddress?) {
                            // Clearing first makes each lookup replace earlier entries, and
                            // resetting locating allows a later lookup.
                            locationSuggestions.clear()
                            locating = false

                            address?.let {
                                // Entries are added as state, county, then city, each only when it
                                // is not null or empty. An address with only a city gives one
                                // entry.
                                if (includingSuggestionTypes.contains(Suggestion.Type.SEARCH)) {
                                    if (!address.state.isNullOrEmpty()) {
                                        locationSuggestions.add(
                                            SearchSuggestion.builder()
                                                .title(address.state).build()
                                        )
                                    }

                                    if (!address.county.isNullOrEmpty()) {
                                        locationSuggestions.add(
                                            SearchSuggestion.builder()
                                                .title(address.county).build()
                                        )
                                    }

                                    if (!address.city.isNullOrEmpty()) {
                                        locationSuggestions.add(
                                            SearchSuggestion.builder()
                                                .title(address.city).build()
                                        )
                                    }
                                }
                            }

                            if (includeLocation && includingSuggestionTypes.contains(Suggestion.Type.LOCATION)) {
                                // Uses the device location, not geocodeLocation, and only when it
                                // lies inside the bounds or no bounds are known. The subtitle puts
                                // longitude first, for example "13.1, 47.2".
                                if (mapBounds == null || mapBounds.contains(location.toApiLocation())) {
                                    locationSuggestions.add(
                                        LocationSuggestion.builder()
                                            .title(application.resources.getString(R.string.current_location))
                                            .point(
                                                ApiLocation.builder()
                                                    .latitude(location.latitude)
                                                    .longitude(location.longitude)
                                                    .build()
                                            )
                                            .subtitle("${location.longitude}, ${location.latitude}")
                                            .build()
                                    )
                                }
                            }

                            value = primaryRegionSuggestions + regionSuggestions + locationSuggestions
                        }
                    })
            }
        }
    }

    /**
     * Adapts the resolver to the Block interface. get returns whatever lookup returns, which may
     * be null.
     */
    private class ReverseGeocodeBlock(
        private val service: GeoPlaceResolver,
        private val target: Location
    ) : Block<GeoAddress> {
        override fun get(): GeoAddress? {
            return service.lookup(target)
        }
    }
}
