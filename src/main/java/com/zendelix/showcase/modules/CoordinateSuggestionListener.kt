/*
 * Zooms the map to the given coordinate suggestion once a map interaction is delivered; a null
 * interaction is ignored, and zoomTo is called with true as its second argument.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.showcase.map.MapBoxFragment

internal class CoordinateSuggestionListener(private val suggestion: CoordinateSuggestion) : ResultListener<MapBoxFragment.MapInteraction> {

    override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
        mapInteraction ?: return
        showCoordinateSuggestion(mapInteraction)
    }

    fun showCoordinateSuggestion(mapInteraction: MapBoxFragment.MapInteraction) {
        mapInteraction.zoomTo(suggestion, true)
    }
}
