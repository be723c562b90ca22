/*
 * Shows the way points of a tour and keeps the map camera in step with the fragment's visibility.
 * It gets TourPlannerViewModel from the parent fragment when there is one, or else from itself. It
 * observes the LiveData from loadTour and rebuilds the WayPointAdapter list for each non-null
 * Tour. Finished drags and deletions in the adapter become moveSegment and removeSegment calls on
 * the view model, while row and map taps go to the WayPointListener. On single-pane layouts,
 * becoming visible caches the camera and fits the tour, and becoming hidden animates back to the
 * cached camera. Dual-pane layouts hide the map dummy view and skip all camera work.
 */
package com.zendelix.showcase.routing

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.formatting.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.icon.MapPointFactory
import kotlin.jvm.JvmStatic

class WayPointsFragment : NavigationRequest(), Observer<Tour?> {

    interface WayPointListener {
        fun onMapClicked(wayPointsFragment: WayPointsFragment)
        fun onSegmentSelected(wayPointsFragment: WayPointsFragment, segmentIndex: Int, snippet: OoiSnippet?)
    }

    companion object {

        @JvmStatic
        fun newInstance(): WayPointsFragment {
            return WayPointsFragment()
        }
    }

    /**
     * Null-checked at every use, so map taps and segment selections are dropped while it is unset.
     */
    @BaseFragment.ChildListener
    private var listener: WayPointListener? = null

    /**
     * Latest non-null tour; updateMapCamera uses it for the bounding box.
     */
    private var tour: Tour? = null

    private lateinit var viewModel: TourPlannerViewModel

    private var mapDummyView: View? = null
    private var scrollContainer: NestedScrollView? = null
    private var recyclerView: RecyclerView? = null

    /**
     * Map center and zoom cached when the fragment becomes visible and restored when it is hidden.
     */
    private var mapPosition: Pair<LatLng, Double>? = null

    private var loader: FormatterFactory? = null
    private lateinit var segmentsRecyclerViewAdapter: WayPointAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no parent, this fragment is the owner, so the view model is scoped to it alone;
        // otherwise the parent's view model is shared.
        val parent = parentFragment ?: this

        // Use the parent fragment's view model if there is one
        viewModel = ViewModelProvider(parent as ViewModelStoreOwner).get(TourPlannerViewModel::class.java)
        val context: Context = requireContext()
        loader = FormatterFactory.create(context)
        // Created in onCreate rather than onCreateView, so the same adapter and its rows outlive a
        // recreated view.
        segmentsRecyclerViewAdapter = WayPointAdapter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout: LayoutHolder = LayoutHolder.inflate(R.layout.fragment_tour_planner_way_points, inflater, container)
        // Side padding marks the dual-pane layout. It decides the top margin, whether the map
        // dummy view shows, and whether updateMapCamera does anything.
        val isDualPane: Boolean = DeviceUtils.shouldAddSidePadding(requireActivity())

        scrollContainer = layout.findView(R.id.scroll_container) as NestedScrollView?
        val params: FrameLayout.LayoutParams? = scrollContainer?.layoutParams as? FrameLayout.LayoutParams
        // Dual pane clears only the action bar; single pane adds 22 dp more.
        params?.let { p ->
            p.topMargin = if (isDualPane) {
                DisplayUtils.getActionBarHeight(requireContext())
            } else {
                DisplayUtils.getActionBarHeight(requireContext()) + DisplayUtils.dpToPxInt(requireContext(), 22f)
            }
            scrollContainer?.layoutParams = p
        }

        mapDummyView = layout.findView(R.id.way_point_list_map_dummy)
        // Taps on the map dummy view are forwarded to the listener.
        mapDummyView?.setOnClickListener {
            listener?.onMapClicked(this)
        }

        if (isDualPane) {
            mapDummyView?.visibility = View.GONE
        }

        layout.findView<View>(R.id.recycler_view_container)?.apply {
            val screenHeight = this@WayPointsFragment.context?.resources?.displayMetrics?.heightPixels
            val dummyHeight = mapDummyView?.layoutParams?.height
            if (screenHeight != null && dummyHeight != null) {
                // The minimum height is the screen height minus the action bar height and the
                // visible top. It is set only when both the screen height and the dummy height are
                // known.
                minimumHeight = (screenHeight - DisplayUtils.getActionBarHeight(requireContext()) - DisplayUtils.getVisibleTop(activity))
            }
        }

        recyclerView = (layout.findView(com.zendelix.skyline.R.id.recycler_view) as RecyclerView?)?.apply {
            // Scrolling is left to the surrounding NestedScrollView.
            isNestedScrollingEnabled = false
            adapter = segmentsRecyclerViewAdapter
        }

        // Only a finished drag that changed position reaches moveSegment.
        segmentsRecyclerViewAdapter.attachTouchHelper(recyclerView, true) { from, to ->
            viewModel.moveSegment(from, to)
        }
        segmentsRecyclerViewAdapter.itemClickListener = { index, snippet ->
            listener?.onSegmentSelected(this, index, snippet)
        }
        // Removals with a null snippet are ignored, so only real segments are removed, by their
        // id.
        segmentsRecyclerViewAdapter.itemRemoveListener = { _, snippet ->
            snippet?.let { viewModel.removeSegment(it.id) }
        }

        markViewReady(layout.root)
        return layout.root
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (!isVisibleToUser) {
            // Hiding resets the scroll, so the list opens again at the top.
            scrollContainer?.scrollTo(0, 0)
        }

        updateMapCamera(isVisibleToUser)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (hidden) {
            scrollContainer?.scrollTo(0, 0)
        }

        updateMapCamera(!hidden)
    }

    /**
     * A detached fragment or a dual-pane layout leaves the map untouched. Becoming visible caches
     * the current camera and fits the tour. Becoming hidden animates back to the cached camera, if
     * there is one.
     */
    fun updateMapCamera(visible: Boolean) {
        val hostActivity = activity ?: return
        if (DeviceUtils.shouldAddSidePadding(hostActivity)) {
            return
        }

        if (visible) {
            addMapResultListener(object : ResultListener<MapBoxFragment.MapInteraction> {
                override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
                    mapInteraction ?: return
                    // Cached before zooming, so the hide path can return to the view from before
                    // the tour was fitted.
                    mapPosition = Pair(mapInteraction.center, mapInteraction.zoom)

                    tour?.let { tour ->
                        MapPointFactory.getBoundingBox(tour)?.let { bounds ->
                            val padding: Int = DisplayUtils.dpToPxInt(requireContext(), 8f)
                            // The padding is 8 dp for the first three entries and 450 dp for the
                            // last.
                            mapInteraction.zoomToBoundingBox(bounds, true, intArrayOf(
                                    padding,
                                    padding,
                                    padding,
                                    DisplayUtils.dpToPxInt(requireContext(), 450f)
                            ))
                        }
                    }
                }
            })
        } else {
            // Nothing is restored if no position was cached or showTour has cleared it.
            mapPosition?.let {
                addMapResultListener(CameraFocusListener(it))
            }
        }
    }

    // MARK: - Tour loading

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The tour id and the editing flag come from the fragment arguments, and editing is false
        // when the flag is absent. The observer is tied to viewLifecycleOwner, so updates stop
        // when the view is destroyed.
        super.onActivityCreated(savedInstanceState)
        // Load the waypoints
        viewModel.loadTour(
                arguments?.getString("ooi_id"),
                arguments?.getBoolean("editing_mode", false) == true
        ).observe(viewLifecycleOwner, this)
    }

    private fun showTour(tour: Tour?) {
        // Null tours are ignored, which keeps the last list on screen.
        if (tour == null) {
            return
        }
        this.tour = tour
        // Update the way point list
        segmentsRecyclerViewAdapter.replaceSnippets(viewModel.buildSnippetList())
        // The camera update follows current visibility. The cached position is dropped afterwards,
        // so a later hide restores only a position that onResult stores after this point.
        updateMapCamera(isVisible && userVisibleHint)
        mapPosition = null // reset cached position
    }

    override fun onChanged(t: Tour?) {
        showTour(t)
    }

    // MARK: - View holders

    class WayPointViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each view is nullable, and the adapter reaches every one of them through a safe call.
         */
        val indexView: TextView? = itemView.findViewById(R.id.text_segment_index)
        val textView: TextView? = itemView.findViewById(R.id.text_segment)
        val dragHandle: View? = itemView.findViewById(R.id.drag_handle)
        val deleteButton: View? = itemView.findViewById(R.id.delete_item)
    }

    // MARK: - Private

    private class CameraFocusListener(private val mapPosition: Pair<LatLng, Double>) : ResultListener<MapBoxFragment.MapInteraction> {
        /**
         * A null map interaction is ignored.
         */
        override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
            mapInteraction ?: return
            applyCameraPosition(mapInteraction)
        }

        private fun applyCameraPosition(mapInteraction: MapBoxFragment.MapInteraction) {
            // The camera sets only the target and the zoom, both taken from the cached pair.
            val cameraPosition = CameraPosition.Builder()
                    .target(mapPosition.first)
                    .zoom(mapPosition.second)
                    .build()
            mapInteraction.animateCamera(cameraPosition)
        }
    }
}
