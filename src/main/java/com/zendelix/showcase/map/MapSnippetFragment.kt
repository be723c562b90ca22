/*
 * Keeps a child snippet list and the map in step: selecting, scrolling to or refreshing a snippet
 * in the list focuses it on the map, and hiding clears the focus. The current selection lives in
 * selectedSnippet, which is saved across recreation and read by every deferred callback. All map
 * work goes through MapHost.runOnMap, so each callback runs later and first checks that the
 * selection it captured is still current. The first selection after a hide stores the map centre
 * and zoom, and a hide without animation moves the camera back to them. Host notifications go out
 * through onSnippetShown, onSnippetChanged and onSnippetFocused.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.util.Pair
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.livecontent.LoadResult
import com.zendelix.showcase.viewmodel.BuddyBeaconViewModel
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.OoiSnippetFactory
import com.zendelix.showcase.framework.animation.TransitionUtils
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.membership.isOtherWithDataType
import com.zendelix.showcase.map.utils.boundingBoxOf
import com.zendelix.showcase.map.utils.hasDetailPage

/**
 * Snippet list shown below the map; keeps the list selection and the map in sync.
 */
class MapSnippetFragment : BaseFragment(),
    SnippetListFragment.SnippetsLoadedListener,
    SnippetListFragment.ItemClickListener,
    SnippetListFragment.VisibleItemListener,
    TransitionUtils.SharedElementProvider {

    /**
     * Map access and host callbacks both go through this field, which is not assigned in this
     * class; while it is null, no map change and no host notification happens.
     */
    @BaseFragment.ChildListener
    private var mapHost: MapHost? = null

    /**
     * Gets every item click from the child list unchanged; this fragment does nothing else on a
     * click.
     */
    @BaseFragment.ChildListener
    private var fragmentListener: SnippetListFragment.ItemClickListener? = null

    /**
     * Gets each load result before this fragment syncs the selection and the map layers.
     */
    @BaseFragment.ChildListener
    private var pagerListener: SnippetListFragment.SnippetsLoadedListener? = null

    /**
     * Null until setSnippets first receives a list; it is replaced whenever the id list changes.
     */
    private var listFragment: SnippetListFragment? = null

    /**
     * The only selection state. Deferred callbacks compare its id with the snippet they captured
     * so that stale results are dropped.
     */
    private var selectedSnippet: OoiSnippet? = null
    /**
     * Map centre and zoom, stored when a selection starts from none; hideFragment reads this once
     * and then clears it.
     */
    private var cameraState: kotlin.Pair<LatLng, Double>? = null
    /**
     * Loads detail objects and beacon messages; its observers are cleared on each new selection
     * and on hide.
     */
    private var viewModel: BuddyBeaconViewModel? = null

    // Callbacks to the host
    interface MapHost {

        fun onSnippetFocused(snippetsFragment: MapSnippetFragment, ooiSnippet: OoiSnippet, animate: Boolean)

        fun onSnippetShown(snippetsFragment: MapSnippetFragment, ooiSnippet: OoiSnippet)

        fun onSnippetChanged(snippetsFragment: MapSnippetFragment, ooiSnippet: OoiSnippet)

        /**
         * Callers here return early when the delivered MapInteraction is null.
         */
        fun runOnMap(listener: ResultListener<MapBoxFragment.MapInteraction>)
    }

    companion object FACTORY {

        @JvmStatic
        fun newInstance(builder: SnippetListFragment.Builder): MapSnippetFragment {
            return MapSnippetFragment().apply {
                arguments = builder.toBundle()
            }
        }

        @JvmStatic
        fun getPeekHeight(context: Context?): Int {
            return if (context == null) {
                0
            } else {
                context.resources.run {
                    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        DisplayUtils.dpToPxInt(context, 96f)
                    } else {
                        DisplayUtils.dpToPxInt(context, 130f)
                    }
                }
            }
        }

    }

    val selectedItem
        get() = selectedSnippet

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The selection is restored under "visible_snippet" here, but the map is updated only in
        // onActivityCreated.
        selectedSnippet = savedInstanceState?.let { BundleUtils.getOoiSnippet(it, "visible_snippet") }

        viewModel = ViewModelProvider(this).get(BuddyBeaconViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return LayoutHolder.inflate(R.layout.fragment_map_snippet, inflater, container).view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A hidden fragment drops any restored selection; a visible one shows it without animation
        // and with no previous id.
        if (isHidden) {
            hideFragment(false)
        } else if (selectedSnippet != null) {
            showSelected(null, false)
        }
    }

    override fun onStop() {
        super.onStop()

        // Clears the selection without animation while the fragment is being removed, so the
        // camera state is restored before it goes.
        if (isRemoving) {
            hideFragment(false)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Does nothing without a child list or when transactions can't run. The list is detached
        // while hidden and attached again when shown, and hiding also clears the selection.
        listFragment?.let { pager ->
            if (!canExecuteTransaction(this)) return

            if (hidden) {
                childFragmentManager.beginTransaction()
                    .detach(pager)
                    .commit()

                hideFragment(false)
            } else {
                childFragmentManager.beginTransaction()
                    .attach(pager)
                    .commit()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // When nothing is selected no key is written, so a restore gives a null selection.
        selectedSnippet?.let {
            BundleUtils.put(outState, "visible_snippet", it)
        }

        super.onSaveInstanceState(outState)
    }

    /** Shows [snippets] and moves the map to [boundingBox] (when given). */
    fun setSnippets(snippets: List<OoiSnippet>?, boundingBox: BoundingBox?) {
        setSnippets(snippets)
        // The zoom runs even when setSnippets returned early, for example for a null list.
        boundingBox?.let { box -> mapHost?.runOnMap { it?.zoomTo(box) } }
    }

    /** Drops the selected snippet (without animation). */
    fun clearSelection() = hideFragment(false)

    fun setSnippets(snippets: List<OoiSnippet>?) {
        // Returns without any change when there is no context, transactions are not allowed or the
        // list is null.
        context ?: return

        if (!canExecuteTransaction(this) || snippets == null) return

        val oldList = listFragment?.snippets

        val newListIdentifiers = snippets.map { it.id }
        val oldListIdentifiers = oldList?.map { it.id }
        // The comparison is by id and by order. Example: [a, b] against [b, a] differs and
        // rebuilds the list. A missing child list gives null, which never equals a list, so the
        // first call always rebuilds.
        val hasSnippetListChanged = oldListIdentifiers == newListIdentifiers

        // If the old list and the new list are identical then just update the snippets
        if (hasSnippetListChanged) {
            listFragment?.setSnippets(snippets)

            // The refreshed copy of the selection, matched by id; when the new list lacks it, the
            // old object stays selected.
            val newSnippet = snippets.firstOrNull {
                it.id == selectedSnippet?.id
            }

            // hasDetailPage(selectedSnippet) is read before the reassignment below, so it tests
            // the old copy. Example: a selection that has just gained a detail page, or any buddy
            // beacon, is shown again in full.
            val doEmitClick =
                // Emit the click event if the snippet now has details or is a buddy beacon
                newSnippet != null
                    && ((hasDetailPage(newSnippet) && !hasDetailPage(selectedSnippet))
                    || newSnippet.isOtherWithDataType(OtherSnippetData.Type.BUDDY_BEACON))

            selectedSnippet = newSnippet ?: selectedSnippet

            if (doEmitClick) {
                if (selectedSnippet != null) {
                    showSelected(null, false)
                }
            } else {
                // Otherwise only the info window of the current selection is reopened.
                selectedSnippet?.let { safeSnippet ->
                    mapHost?.runOnMap(object : ResultListener<MapBoxFragment.MapInteraction> {
                        override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
                mapInteraction ?: return
                            mapInteraction.showInfoWindow(safeSnippet)
                        }
                    })
                }
            }

            // Keeps the existing child fragment, so its state is not rebuilt.
            return
        }

        // Just recreate the snippet list fragment
        listFragment = SnippetListFragment.builderFrom(requireArguments())
            .setMode(if (DeviceUtils.isTablet(requireContext())) 1 else 2)
            .apply {
                if (snippets.any { it.type == OoiType.OTHER }) {
                    clearActionMenus()
                }
            }
            .setShowAudioGuide(true)
            .build()

        listFragment?.let { safeListFragment ->
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, safeListFragment)
                .commitNow()
        }

        listFragment?.setSnippets(snippets)

        ensureSelection(snippets)
    }

    /**
     * Selects the current snippet in the list, or hides when [snippets] doesn't contain it.
     */
    private fun ensureSelection(snippets: List<OoiSnippet>) {
        // With no selection nothing happens. A selection missing from the list is hidden with
        // animation, so the camera is not restored.
        selectedSnippet?.let { snippetToSelect ->
            if (snippets.none { it.id == snippetToSelect.id }) {
                hideFragment(true)
            } else {
                listFragment?.run {
                    // Snapping is switched off only for the select call and switched back on right
                    // after it.
                    setItemSnapping(false)
                    select(snippetToSelect)
                    setItemSnapping(true)
                }
            }
        }
    }

    private fun deselect(selectedId: String?, animate: Boolean) {
        // Scrolls the list to the selection that is now current, then shows it and passes the
        // previous id to the map state.
        selectedSnippet?.let { snippet ->
            listFragment?.run {
                setItemSnapping(false)
                select(snippet)
                setItemSnapping(true)
            }
        }

        showSelected(selectedId, animate)
    }

    fun hideFragment(animate: Boolean) {
        context ?: return

        // Never hide once the state is saved
        if (isStateSaved) return

        // The id and the snippet are captured before the field is cleared, because the map
        // callback and onSnippetFocused run with them afterwards.
        val selectedId = selectedSnippet?.id

        val deselectedSnippet = selectedSnippet

        selectedSnippet = null

        // A null snippet is passed here, where showSelected passes the current snippet.
        viewModel?.clearObservers(safeViewLifecycleOwner, null)

        val currentCameraState = cameraState

        cameraState = null

        // Example: animate=false with a stored state moves the camera back to the saved target and
        // zoom; animate=true moves nothing, and the stored state is discarded either way.
        val cameraPosition = if (animate || currentCameraState == null) {
            null
        } else {
            CameraPosition.Builder()
                .target(currentCameraState.first)
                .zoom(currentCameraState.second)
                .build()
        }

        mapHost?.runOnMap(object : ResultListener<MapBoxFragment.MapInteraction> {
            override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
                mapInteraction ?: return
                mapInteraction.closeInfoWindows()
                if (selectedId != null) {
                    // The previous id becomes both the selected and the focused id in the map
                    // state.
                    mapInteraction.applyState(
                        mapInteraction.dataSetState.withSelectedId(selectedId).withFocusedId(selectedId)
                    )
                }
                if (cameraPosition != null) {
                    mapInteraction.animateCamera(cameraPosition)
                }
            }
        })

        if (deselectedSnippet != null) {
            // Called with the snippet that was just dropped and whether the hide is animated.
            mapHost?.onSnippetFocused(this, deselectedSnippet, animate)
        }
    }

    fun hide() {
        hideFragment(true)
    }

    private fun showSelected(selectedId: String?, animate: Boolean) {
        // There are three paths. Snippets with a detail page load the detail first, buddy beacons
        // are focused at once and then refreshed with their message, and all others are only
        // focused.
        val safeSelectedSnippet = selectedSnippet ?: return

        viewModel?.clearObservers(safeViewLifecycleOwner, safeSelectedSnippet)

        // Snippets with details load the detailed object for the info window
        if (hasDetailPage(safeSelectedSnippet)) {
            viewModel?.loadOoiDetail(safeSelectedSnippet.id, safeSelectedSnippet.type)
                ?.observe(safeViewLifecycleOwner, object : Observer<OoiDetailed?> {
                    override fun onChanged(detailed: OoiDetailed?) {
                        if (detailed == null) {
                            // Without a detail object the snippet is still focused the plain way.
                            focusSnippet(safeSelectedSnippet, animate)
                            return
                        }

                        mapHost?.runOnMap(object : ResultListener<MapBoxFragment.MapInteraction> {
                            override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
                mapInteraction ?: return
                                // Stops when the selection was cleared in between.
                                val currentSelection = selectedSnippet ?: return

                                // Don't show the detailed object when the current selection has changed in between
                                if (safeSelectedSnippet.id != currentSelection.id) return

                                var state = mapInteraction.dataSetState

                                if (selectedId != null) {
                                    // The previous id, when given, is written as both the selected
                                    // and the focused id before the detail object is added.
                                    state = state.withSelectedId(selectedId).withFocusedId(selectedId)
                                }

                                mapInteraction.applyState(state.withDetailed(detailed))

                                if (animate) {
                                    // With animation the info window opens only after the zoom
                                    // finishes, whether or not that animation completed.
                                    mapInteraction.zoomTo(detailed, true, object : MapBoxFragment.FinishCallback {
                                        override fun onFinish(mapInteraction: MapBoxFragment.MapInteraction, animationComplete: Boolean) {
                                            mapInteraction.showInfoWindow(currentSelection)
                                        }
                                    })
                                } else {
                                    mapInteraction.showInfoWindow(currentSelection)
                                }
                            }
                        })
                    }
                })
        } else if (safeSelectedSnippet.isOtherWithDataType(OtherSnippetData.Type.BUDDY_BEACON)) {
            // The beacon is focused right away; the message lookup below only refreshes it later.
            focusSnippet(safeSelectedSnippet, animate)

            val safeData = (safeSelectedSnippet as? OtherSnippet)?.data as? BuddyBeaconSnippetData

            val beaconId = safeData?.buddyBeacon?.id
            val beaconMessageId = safeData?.buddyBeacon?.message?.buddy?.id

            // Without both ids no message is loaded, and the first focus stays as it is.
            if (beaconId == null || beaconMessageId == null) {
                return
            }

            viewModel?.loadBeaconMessage(beaconId, beaconMessageId)
                ?.observe(safeViewLifecycleOwner, object : Observer<BuddyBeaconMessage?> {
                    override fun onChanged(buddyBeacon: BuddyBeaconMessage?) {
                        if (buddyBeacon == null) {
                            // When no message arrives, whatever is selected at that moment is
                            // focused again; no id check is made here.
                            mapHost?.runOnMap(object : ResultListener<MapBoxFragment.MapInteraction> {
                                override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
                mapInteraction ?: return
                                    selectedSnippet?.let { safeCurrentSnippet ->
                                        focusSnippet(safeCurrentSnippet, animate)
                                    }
                                }
                            })

                            return
                        }

                        mapHost?.runOnMap(object : ResultListener<MapBoxFragment.MapInteraction> {
                            override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
                mapInteraction ?: return
                                val currentSelection = selectedSnippet ?: return

                                // Don't show the updated beacon when the current selection has changed in between
                                if (safeSelectedSnippet.id != currentSelection.id) return

                                var state = mapInteraction.dataSetState

                                if (selectedId != null) {
                                    state = state.withSelectedId(selectedId).withFocusedId(selectedId)
                                }

                                // The beacon is rebuilt with the new message and turned into a
                                // snippet, which replaces the old one in the map state and becomes
                                // the focused id.
                                val toApply = safeData!!.buddyBeacon.newBuilder()
                                    .message(buddyBeacon)
                                    .build()
                                val withApplied = OoiSnippetFactory.fromBuddyBeacon(toApply)

                                mapInteraction.applyState(state.withSnippet(withApplied).withFocusedId(withApplied.id))

                                // This focuses the selection captured above, not the rebuilt
                                // snippet; focusSnippet checks the id again.
                                focusSnippet(currentSelection, animate)
                            }
                        })
                    }
                })
        } else {
            focusSnippet(safeSelectedSnippet, animate)
        }
    }

    private fun focusSnippet(snippet: OoiSnippet, animate: Boolean) {
        // Stale calls are dropped by comparing ids once the map is available.
        mapHost?.runOnMap(object : ResultListener<MapBoxFragment.MapInteraction> {
            override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
                mapInteraction ?: return
                // Skip when the current selection has changed in between
                if (snippet.id != selectedSnippet?.id) return

                if (animate) {
                    mapInteraction.zoomTo(snippet, true, object : MapBoxFragment.FinishCallback {
                        override fun onFinish(mapInteraction: MapBoxFragment.MapInteraction, animationCompleted: Boolean) {
                            mapInteraction.showInfoWindow(snippet)
                        }
                    })
                } else {
                    mapInteraction.showInfoWindow(snippet)
                }
            }
        })
    }

    fun selectSnippet(snippet: OoiSnippet, animate: Boolean) {
        // Calls setSelectedSnippet directly.
        setSelectedSnippet(snippet, animate)
    }

    fun showSnippets(snippets: List<OoiSnippet>) {
        mapHost?.runOnMap(object : ResultListener<MapBoxFragment.MapInteraction> {
            override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
                mapInteraction ?: return
                // Returns when boundingBoxOf yields null for these snippets.
                val boundingBox = boundingBoxOf(snippets) ?: return

                val cameraPosition = mapInteraction.getCameraPosition(boundingBox)

                // Show a bottom sheet listing the snippets when zooming in can't separate them
                if (mapInteraction.zoom >= mapInteraction.maxZoom
                    || boundingBox.isEmptySpan()
                    || cameraPosition == null
                    || cameraPosition.zoom >= mapInteraction.maxZoom
                ) {
                    val listFragment = ClusterSnippetDialog.newInstance(
                        SnippetListFragment.newBuilder().setListIds(CollectionUtils.asIdList(snippets))
                    )
                    showDialog(listFragment, "cluster_map_snippet_bottom_sheet")
                } else {
                    mapInteraction.animateCamera(cameraPosition)
                }
            }
        })
    }

    fun setSelectedSnippet(snippet: OoiSnippet, animate: Boolean) {
        // Whether this is a first selection is read before the field is overwritten.
        val firstSelection = selectedSnippet == null
        val oldSelected = selectedSnippet

        selectedSnippet = snippet

        // The new selection is already stored, so the list scrolls to it, and the old id goes to
        // the map state.
        deselect(oldSelected?.id, animate)

        if (firstSelection) {
            mapHost?.runOnMap(object : ResultListener<MapBoxFragment.MapInteraction> {
                override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
                mapInteraction ?: return
                    // Stored later, inside the map callback, so it records the camera as it is
                    // when the map answers.
                    cameraState = kotlin.Pair(mapInteraction.center, mapInteraction.zoom)
                }
            })
            // Host callbacks run right away, before the map callbacks queued above.
            mapHost?.onSnippetShown(this, snippet)
        } else {
            mapHost?.onSnippetChanged(this, snippet)
        }
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        fragmentListener?.onItemClick(fragment, snippet)
    }

    override fun onItemVisible(fragment: SnippetListFragment, snippet: OoiSnippet, position: Int) {
        // Uses equality, not an id match. When nothing is selected, the first visible item becomes
        // the selection without animation or a host notification.
        val selectionChanged = selectedSnippet != null && selectedSnippet != snippet

        val oldSelection = if (selectionChanged) selectedSnippet else null

        selectedSnippet = snippet

        if (selectionChanged) {
            mapHost?.onSnippetChanged(this, snippet)
        }

        // Animates only when the selection changed from an earlier one, and then passes the old
        // id.
        showSelected(oldSelection?.id, selectionChanged)
    }

    override fun onSnippetsLoaded(fragment: SnippetListFragment, pagerData: LoadResult<OoiSnippet>) {
        pagerListener?.onSnippetsLoaded(fragment, pagerData)

        // Only non-empty results update the selection and the map; an empty result is only
        // forwarded.
        val safeItems = pagerData.allElements

        if (safeItems.isNotEmpty()) {
            ensureSelection(safeItems)

            mapHost?.runOnMap(object : ResultListener<MapBoxFragment.MapInteraction> {
                override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
                mapInteraction ?: return
                    // The map state is rebuilt from the loaded snippets.
                    mapInteraction.applyState(mapInteraction.dataSetState.withLayers().withSnippets(safeItems))
                }
            })
        }
    }

    override fun loadSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        // The extras array is passed on as a single element
        listFragment?.loadSharedElements(extras)?.let {
            return it
        }

        // With no child list, or when it returns null, the result is an empty list.
        return ArrayList()
    }

}
