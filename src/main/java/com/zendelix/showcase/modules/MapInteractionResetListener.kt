/*
 * Singleton result listener that switches map tracking off by setting MapTrackingMode.NONE on the
 * delivered map interaction, and does nothing when that interaction is null.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.ResultListener
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapTrackingMode

internal object MapInteractionResetListener : ResultListener<MapBoxFragment.MapInteraction> {
    override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
        mapInteraction ?: return
        resetMapInteraction(mapInteraction)
    }

    fun resetMapInteraction(mapInteraction: MapBoxFragment.MapInteraction) {
        mapInteraction.setTrackingMode(MapTrackingMode.NONE)
    }
}
