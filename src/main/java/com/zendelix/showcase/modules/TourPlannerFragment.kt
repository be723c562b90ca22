package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.LocationConverter
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.icon.FeatureFactory
import com.zendelix.showcase.routing.TourPlannerViewModel
import com.zendelix.showcase.routing.TourPlannerViewModel.SaveAction
import com.zendelix.showcase.routing.WayPointsFragment
import com.zendelix.showcase.viewmodel.MapSnippetViewModel
import com.zendelix.showcase.viewmodel.MapSnippetViewModel.LoadState

/**
 * The tour planner: taps on the map add routed (or manual) points to a tour, which the
 * [TourPlannerViewModel] routes, lists in [WayPointsFragment] and saves.
 */
class TourPlannerFragment : BaseModuleFragment(), ToolsCardView.ActionListener, WayPointsFragment.WayPointListener {

    lateinit var viewModel: TourPlannerViewModel
        private set

    var toolsCard: ToolsCardView? = null
        private set

    private val selectedSegmentIds = mutableListOf<String>()

    private lateinit var tour: LiveData<Tour>

    /** The planner's view model is the page's map content: the plan's points and the path between them. */
    override val mapContent: MapSnippetViewModel
        get() = viewModel

    /** Ids of the segments selected on the map or in the waypoint list. */
    fun selectionState(): MutableList<String> = selectedSegmentIds

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[TourPlannerViewModel::class.java]
        val args = arguments
        tour = viewModel.loadTour(args?.getString(ARG_TOUR_ID), args?.getBoolean(ARG_AUTO_START, true) ?: true)
        if (savedInstanceState == null) {
            if (args?.containsKey(ARG_START_LAT) == true) {
                // the view model adds a point only to a loaded tour: the start waits for it
                val start = ApiLocation(args.getDouble(ARG_START_LAT), args.getDouble(ARG_START_LON))
                tour.observeOnce(this) { viewModel.addPoint(start) }
            }
        }
        childFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                v.findViewById<View>(R.id.way_point_list_map_dummy)?.setOnTouchListener(mapTouches)
                v.findViewById<View>(R.id.recycler_view_container)?.setOnTouchListener(mapTouches)
            }
        }, false)
    }

    /**
     * The way-point list lies over the activity's map: a touch on its map window (the dummy) or on the room below its
     * rows goes on to the map under it, as a finger on the map there. The dummy goes on with its own click; the room
     * below takes the touch, so that the rest of it reaches the map too.
     */
    private val mapTouches = View.OnTouchListener { view, event ->
        val map = requireActivity().findViewById<View>(R.id.map_fragment)
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val mapAt = IntArray(2).also { map.getLocationInWindow(it) }
        val mapEvent = MotionEvent.obtain(event).apply { offsetLocation((at[0] - mapAt[0]).toFloat(), (at[1] - mapAt[1]).toFloat()) }
        map.dispatchTouchEvent(mapEvent)
        mapEvent.recycle()
        !view.isClickable
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_tour_planner_module, inflater, container)
        toolsCard = layout.findView<ToolsCardView>(R.id.tools_card_view)?.apply {
            addTextAction(getString(R.string.tourplanner_undo), ToolAction.UNDO.name)
            addTextAction(getString(R.string.tourplanner_redo), ToolAction.REDO.name)
            addTextAction(getString(R.string.tourplanner_routing), ToolAction.ROUTING.name)
            actionListener = this@TourPlannerFragment
        }
        layout.findView<View>(R.id.button_save)?.setOnClickListener { viewModel.saveTour() }
        if (childFragmentManager.findFragmentById(R.id.fragment_container_way_points) == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container_way_points, WayPointsFragment.newInstance())
                .commit()
        }
        return layout.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // a saved tour's planner (its Edit geometry: an id, auto start) saves its changes and closes; canSave is a new plan's
        val savedTour = arguments?.getString(ARG_TOUR_ID) != null && arguments?.getBoolean(ARG_AUTO_START, true) == true
        viewModel.loadState.observe(viewLifecycleOwner) { state ->
            view.findViewById<View>(R.id.button_save)?.isEnabled = state != LoadState.BUSY && (viewModel.canSave() || savedTour && viewModel.needsRouting())
        }
        viewModel.errors.observe(viewLifecycleOwner) { error ->
            val text = if (error == TourPlannerViewModel.RoutingError.ROUTING_ERROR_NO_NETWORK) {
                R.string.tourplanner_routing_error_no_network
            } else {
                R.string.tourplanner_routing_error
            }
            Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show()
        }
        viewModel.actions.observe(viewLifecycleOwner) { action -> onSaveAction(action) }
        tour.observe(viewLifecycleOwner) { plan ->
            viewModel.setSnippetListData(viewModel.buildSnippetList(), null)
            viewModel.setSegmentData(plan?.path?.segments?.associateWith { segment -> segment.main?.let { FeatureFactory.createTemplate(it) } })
        }
    }

    private fun onSaveAction(action: SaveAction?) {
        val tourId = viewModel.tourId() ?: return
        when (action) {
            SaveAction.CLOSE -> navigationDelegate.close()
            SaveAction.EDIT_TOUR -> navigationDelegate.navigate(
                TourEditFragment.newInstance(tourId, TourEditFragment.Origin.TOUR_PLANNER), null
            )
            SaveAction.NAVIGATION, SaveAction.NAVIGATION_DISCARD -> navigationDelegate.navigate(
                TrackRecorderModuleFragment.createFragment(requireContext(), templateId = tourId,
                    deleteTemplate = action == SaveAction.NAVIGATION_DISCARD), null
            )
            else -> navigationDelegate.navigate(
                TrackRecorderModuleFragment.createFragment(requireContext(), mode = null, templateId = tourId,
                    deleteTemplate = action == SaveAction.USE_AS_TEMPLATE_DISCARD), null
            )
        }
    }

    /** Hides the tools card while a segment is reshaped. */
    fun onReshapeStarted() {
        toolsCard?.animate()?.alpha(0f)?.setListener(ToolsCardHideListener(this, false))?.start()
    }

    override fun onAction(tag: String) {
        when (ToolAction.valueOf(tag)) {
            ToolAction.UNDO -> viewModel.undo()
            ToolAction.REDO -> viewModel.redo()
            ToolAction.ROUTING -> viewModel.toggleInputType()
        }
    }

    override fun onMapClicked(fragment: MapFragment, point: LatLng): Boolean {
        selectedSegmentIds.clear()
        viewModel.addPoint(LocationConverter.toApiLocation(point))
        return true
    }

    override fun onSnippetDragged(fragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) {
        val data = (snippet as? OtherSnippet)?.data
        if (data is SegmentPointSnippetData) {
            withMapInteraction(SegmentRouteListener(data.segmentId, data, this, from, to))
        } else {
            viewModel.routeSegmentTo(snippet.id, LocationConverter.toApiLocation(to))
        }
    }

    override fun onMapClicked(wayPointsFragment: WayPointsFragment) {
        selectedSegmentIds.clear()
    }

    override fun onSegmentSelected(wayPointsFragment: WayPointsFragment, segmentIndex: Int, snippet: OoiSnippet?) {
        selectedSegmentIds.clear()
        snippet?.id?.let { selectedSegmentIds.add(it) }
    }

    private enum class ToolAction { UNDO, REDO, ROUTING }

    companion object Factory {
        private const val ARG_TOUR_ID = "tour_id"
        private const val ARG_AUTO_START = "auto_start"
        private const val ARG_START_LAT = "start_lat"
        private const val ARG_START_LON = "start_lon"

        @JvmStatic
        val factory: Factory
            get() = this

        /** A new tour starting at [point]. */
        @JvmStatic
        fun create(point: ApiLocation?): TourPlannerFragment = createInstance().apply {
            point?.let {
                arguments?.putDouble(ARG_START_LAT, it.latitude)
                arguments?.putDouble(ARG_START_LON, it.longitude)
            }
        }

        /**
         * The planner for the tour [tourId] (a new tour without it). With [autoStart] the planner saves and
         * closes back to where it came from; without it a save opens the tour editor.
         */
        @JvmStatic
        @JvmOverloads
        fun createInstance(tourId: String? = null, autoStart: Boolean = true): TourPlannerFragment =
            TourPlannerFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TOUR_ID, tourId)
                    putBoolean(ARG_AUTO_START, autoStart)
                }
            }
    }
}
