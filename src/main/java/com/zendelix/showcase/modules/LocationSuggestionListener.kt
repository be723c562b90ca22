/*
 * Zooms the map to the given location suggestion once a map interaction is delivered; a null
 * interaction is ignored, and zoomTo is called with true as its second argument.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.showcase.map.MapBoxFragment

internal class LocationSuggestionListener(private val suggestion: LocationSuggestion) : ResultListener<MapBoxFragment.MapInteraction> {

    override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
        mapInteraction ?: return
        showLocationSuggestion(mapInteraction)
    }

    fun showLocationSuggestion(mapInteraction: MapBoxFragment.MapInteraction) {
        mapInteraction.zoomTo(suggestion, true)
    }
}
