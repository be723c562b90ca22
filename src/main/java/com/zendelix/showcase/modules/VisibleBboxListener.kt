/*
 * Writes the center of the map's visible bounding box into a shared Ref.ObjectRef. The caller
 * holding the same ref can read it after onResult runs.
 */
package com.zendelix.showcase.modules

import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.ResultListener
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.framework.membership.toLatLng
import kotlin.jvm.internal.Ref

internal class VisibleBboxListener(
        private val center: Ref.ObjectRef<LatLng>
) : ResultListener<MapBoxFragment.MapInteraction> {
    override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
        mapInteraction ?: return
        storeVisibleCenter(mapInteraction)
    }

    fun storeVisibleCenter(mapInteraction: MapBoxFragment.MapInteraction) {
        // With no visible box, the ref keeps its earlier value.
        val bounds = mapInteraction.visibleBoundingBox ?: return
        center.element = bounds.center.toLatLng()
    }

}
