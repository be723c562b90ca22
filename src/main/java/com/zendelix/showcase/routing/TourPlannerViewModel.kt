package com.zendelix.showcase.routing

import android.os.Bundle
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.livedata.CompositeLiveData
import com.zendelix.showcase.livedata.TourRepositoryLoader
import com.zendelix.showcase.viewmodel.MapSnippetViewModel
import com.zendelix.showcase.viewmodel.MapSnippetViewModel.CameraTarget
import com.zendelix.showcase.viewmodel.MapSnippetViewModel.LoadState
import kotlin.jvm.internal.Ref

/**
 * ViewModel that handles a planned [Tour] and loads the snippets of the OOIs on its path.
 */
class TourPlannerViewModel(
    navigator: Navigator?,
    inputItemList: List<TourInput>?,
    categoryId: String?,
    inputType: InputType?,
    instanceState: Bundle?
) : MapSnippetViewModel(navigator, instanceState) {

    /**
     * Handles a loaded [Tour]: updates the load state and loads the snippets of those OOIs
     * on the tour path that are not yet in the snippet set before storing the tour.
     */
    private class TourLoadHandler(
        private val composite: CompositeLiveData,
        private val viewModel: TourPlannerViewModel,
        private val loader: TourRepositoryLoader
    ) : (Tour?) -> Unit {
        /**
         * A null composite value means the first result, which runs the full setup; later results
         * only replace the value.
         */
        override operator fun invoke(tour: Tour?) {

            // This observer will handle all results delivered over the composite
            if (composite.value == null) {
                // A missing tour sets ERROR and stores null, so observers still get a result.
                if (tour == null) {
                    viewModel.stateLive.value = LoadState.ERROR
                    composite.value = tour
                } else {

                    viewModel.selectCategoryForTour()
                    viewModel.applyInputType()

                    // Collect the OOI ids that are not yet in the snippet set
                    val knownIds = viewModel.snippetSet.mapNotNull { it.id }
                    val ooiIds = tour.path?.segments?.mapNotNull { segment ->
                        segment?.meta?.ooi?.id
                    }?.filterNot { knownIds.contains(it) }

                    // Load snippets for all new items
                    if (!ooiIds.isNullOrEmpty()) {
                        composite.oaxClient.contents().loadOoiSnippets(ooiIds).async(object : ResultListener<List<OoiSnippet?>?> {
                            override fun onResult(snippets: List<OoiSnippet?>?) {

                                // Merge them with the list of previously loaded snippets
                                if (snippets != null) {
                                    // A null response skips the merge, but the state is still set
                                    // to IDLE and the tour is still stored.
                                    viewModel.snippetSet.addAll(snippets)
                                }

                                // Finish
                                viewModel.stateLive.value = LoadState.IDLE
                                viewModel.messageEvents.value = CameraTarget(tour.bbox)

                                // Finally save the tour as result
                                composite.value = viewModel.tourHolder?.value ?: tour
                            }
                        })
                    } else {
                        // With no new OOIs to load, the tour is stored right away.
                        viewModel.stateLive.value = LoadState.IDLE
                        viewModel.messageEvents.value = CameraTarget(tour.bbox)

                        // Save the tour as result
                        composite.value = tour
                    }
                }
            } else {
                composite.value = tour
            }
        }

    }

    /**
     * Returns the input type used by most segments of the path, or [InputType.MANUAL].
     */
    private class DominantInputType(val pathRef: Ref.ObjectRef<TourPath>) : () -> InputType {
        override fun invoke(): InputType {
            // Segments with no input type are ignored. For example, 3 ROUTED and 2 MANUAL segments
            // give ROUTED. A tie goes to the group seen first, and an empty path gives MANUAL.
            return pathRef.element.segments
                .filter { segment -> segment.meta?.inputType != null }
                .groupBy { segment -> segment.meta?.inputType }
                .maxByOrNull { inputMap -> inputMap.value.size }
                ?.value?.firstOrNull()
                ?.meta?.inputType ?: InputType.MANUAL
        }

    }

}
