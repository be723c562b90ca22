/*
 * Starts reshaping one tour segment once a map interaction arrives. It clears the planner's
 * selection and signals that a reshape began. Then it asks the view model to reshape the segment
 * between the converted start and end points, using the snippet's tolerance.
 */
package com.zendelix.showcase.modules

import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData
import com.zendelix.showcase.framework.LocationConverter
import com.zendelix.showcase.map.MapBoxFragment

internal class SegmentRouteListener(
        private val segmentId: String,
        private val segmentPointData: SegmentPointSnippetData,
        private val tourPlanner: TourPlannerFragment,
        private val start: LatLng,
        private val end: LatLng
) : ResultListener<MapBoxFragment.MapInteraction> {

    override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
        // A null interaction ends here, so the selection and segment stay as they were.
        mapInteraction ?: return
        requestRouteSegment(mapInteraction)
    }

    fun requestRouteSegment(mapInteraction: MapBoxFragment.MapInteraction) {
        tourPlanner.selectionState().clear()
        tourPlanner.onReshapeStarted()

        tourPlanner.viewModel.reshapeSegment(segmentId, LocationConverter.toApiLocation(start), LocationConverter.toApiLocation(end), segmentPointData.tolerance)
    }

}
