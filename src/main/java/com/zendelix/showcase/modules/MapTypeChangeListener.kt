/*
 * Applies the tracking mode given at construction to the delivered map interaction, and ignores a
 * null interaction.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.ResultListener
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapTrackingMode

internal class MapTypeChangeListener(private  val mode: MapTrackingMode) : ResultListener<MapBoxFragment.MapInteraction> {

    override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
        mapInteraction ?: return
        setMapTypeIfChanged(mapInteraction)
    }

    fun setMapTypeIfChanged(mapInteraction: MapBoxFragment.MapInteraction) {
        // The current mode is compared first, so an unchanged mode makes no setTrackingMode call.
        if (mode != mapInteraction.getTrackingMode()) {
            mapInteraction.setTrackingMode(mode)
        }
    }

}
