package com.zendelix.showcase.modules

import android.graphics.drawable.TransitionDrawable
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.showcase.community.RequestedSyncs
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.goOnline
import com.zendelix.showcase.idle
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.plannedPath
import com.zendelix.showcase.tap
import com.zendelix.showcase.shownLines
import com.zendelix.showcase.shownMap
import com.zendelix.showcase.signIn
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import com.zendelix.showcase.texts
import com.zendelix.showcase.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The tour planner: "Start here" in the map's window and taps on the map plan a tour, routed between the points by the
 * stand-in's routing host (the path on the map) and listed as lettered way points; Save opens the saved tour's editor, whose
 * Complete tour makes the plan a tour and shows the rows a tour adds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
class TourPlannerTest {

    @Before
    fun setUp() {
        startStandIns()
    }

    @Test
    fun startHereAndMapTapsPlanARoutedTour() {
        goOnline()
        signIn("anna@example.org", "glockner")
        val activity = startApp()
        // a tap on the map, off its markers, shows the place's window: its "Start here" opens the planner from there
        val mapboxMap = shownMap(activity)
        val mapView = views(activity.window.decorView).filterIsInstance<MapView>().first()
        val summit = LatLng(47.0742, 12.6945)
        idleUntil(tick = 300) { mapboxMap.cameraPosition.target.distanceTo(summit) < 1000 && mapboxMap.queryRenderedFeatures(mapboxMap.projection.toScreenLocation(summit)).isNotEmpty() }
        // the page settles: a tap while its batched content update is pending opens an empty window (no Start here)
        idleUntil(millis = 2000, tick = 300) { false }
        val place = mapboxMap.projection.toScreenLocation(LatLng(47.0850, 12.7050))
        tap(mapView, place.x, place.y)
        val startHere = { views(activity.window.decorView).firstOrNull { it is TextView && it.text == "Start here" && it.isShown && it.isEnabled } }
        idleUntil(tick = 300) { startHere() != null }
        startHere()!!.performClick()
        idleUntil(tick = 300) { activity.currentPage is TourPlannerFragment }
        val page = activity.currentPage as TourPlannerFragment
        val tour = page.viewModel.loadTour(null, true)
        val segments = { tour.value?.path?.segments.orEmpty() }
        idleUntil(tick = 300) { segments().size == 1 }
        assertEquals(12.705, segments().single().main.joinedCoordinates().single().longitude, 1e-6)

        // three taps on the map: two in the list's map window, one under its rows; each adds a point routed from the one before
        val window = page.requireView().findViewById<View>(R.id.way_point_list_map_dummy)
        for ((view, fx, fy) in listOf(Triple(window, 0.25f, 0.5f), Triple(window, 0.75f, 0.5f),
                Triple(page.requireView().findViewById(R.id.recycler_view_container), 0.2f, 0.5f))) {
            val count = segments().size
            tap(view, view.width * fx, view.height * fy)
            idleUntil(tick = 300) { segments().size == count + 1 && segments()[count - 1].duration > 0 }
        }
        assertEquals(4, segments().size)
        // the routed path between the points is on the map
        val lines = { mapboxMap.shownLines().map { line -> line.coordinates().map { it.longitude() to it.latitude() } } }
        val path = segments().drop(1).map { segment -> segment.main.joinedCoordinates().map { it.longitude to it.latitude } }
        assertTrue(idleUntil(tick = 300) { lines().containsAll(path) })
        // the way-point list shows the four points, lettered, and a slot for the next one
        idle()
        val wayPoints = page.childFragmentManager.findFragmentById(R.id.fragment_container_way_points)!!.requireView()
            .findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("A", "B", "C", "D", "E"), wayPoints.children.map { it.findViewById<TextView>(R.id.text_segment_index).text.toString() }.toList())
        // Save, enabled for the planned tour as a finger needs it, opens the tour's editor under its default title
        val save = page.requireView().findViewById<View>(R.id.button_save)
        idleUntil { save.isEnabled }
        assertTrue(save.isEnabled)
        save.performClick()
        val title = { (activity.currentPage as? TourEditFragment)?.view?.findViewById<TextView>(R.id.edit_title)?.text?.toString().orEmpty() }
        idleUntil { title().isNotEmpty() }
        assertTrue(title(), title().startsWith("Tour ") && '{' !in title())
        // its profile's header reads the routed tour's time, its 194 m (636 ft) at the routing speed, 4 km/h (it read 0 min)
        val time = { texts(views(activity.currentPage?.view).firstOrNull { it is OoiElevationProfileView }).firstOrNull().orEmpty() }
        idleUntil { time() == "2 min" }
        assertEquals("2 min", time())

        // Complete tour asks first (its dialog offered Cancel alone): Cancel keeps the plan, Complete tour makes it a tour
        val editor = activity.currentPage as TourEditFragment
        val right = editor.requireView().findViewById<TextView>(R.id.button_right)
        // the rows a finished tour adds stand in its route block (they stood outside the empty block): hidden for the plan,
        // shown with the block for the tour, which blinks
        val block = editor.requireView().findViewById<View>(R.id.layout_edit_route_data)
        val rows = listOf(R.id.selection_button_getting_there, R.id.selection_button_details, R.id.selection_button_description)
            .map { editor.requireView().findViewById<View>(it) }
        idleUntil { right.isShown && right.text == "Complete tour" }
        for (which in listOf(WhichButton.NEUTRAL, WhichButton.POSITIVE)) {
            tap(right)
            idle()
            tap(((editor.childFragmentManager.findFragmentByTag("convert_to_route_dialog") as AlertDialogFragment).dialog as MaterialDialog).getActionButton(which))
            idleUntil { right.text == if (which == WhichButton.NEUTRAL) "Complete tour" else "Preview" }
            assertEquals(listOf(which == WhichButton.POSITIVE), (rows + block).map { it.isShown }.distinct())
        }
        assertTrue(idleUntil(tick = 100) { block.height > 0 && block.background is TransitionDrawable })
        // after Save and its sync the tour is no plan, on the device and on the stand-in
        tap(editor.requireView().findViewById(R.id.button_left))
        val syncs = RequestedSyncs()
        idleUntil(each = syncs::run) { activity.currentPage !is TourEditFragment && !RepositoryManager.instance(activity).getSyncStatus(SyncAuthority.COMMUNITY).isRunning }
        val tours = RepositoryManager.instance(activity).tours
        val saved = tours.load(editor.requireArguments().getString("ooi_id"))!!.sync()!!
        assertFalse(saved.hasLabel(Label.PLAN))
        assertFalse("\"plan\"" in onStandIn(tours, saved).path("labels").toString())
    }

    @Test
    fun aPlannedPointIsNamedAfterTheNearestPlace() {
        goOnline()
        val activity = startApp()
        val page = TourPlannerFragment.createInstance()
        activity.showPage(page, null)
        idle()
        val tour = page.viewModel.loadTour(null, true)
        idleUntil { tour.value != null }
        activity.onMapClick(activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment, LatLng(47.0740, 12.6930))
        // the reverse geocoder of the manifest's host, the stand-in, names the nearest sample object (it read the point's
        // coordinates: the planner's geocoder asked the public host)
        val wayPoints = page.childFragmentManager.findFragmentById(R.id.fragment_container_way_points)!!.requireView()
            .findViewById<RecyclerView>(R.id.recycler_view)
        val first = { wayPoints.getChildAt(0)?.findViewById<TextView>(R.id.text_segment)?.text.toString() }
        idleUntil { first() == "Großglockner" }
        assertEquals("Großglockner", first())
    }

    /**
     * Three points tapped in quick succession, each while the route to the one before is still being made: the tour keeps
     * the three and both routes (the route made from the plan as it was overwrote the point and the route added meanwhile).
     */
    @Test
    fun pointsTappedWhileARouteIsMadeAreKeptWithTheirRoutes() {
        goOnline()
        val activity = startApp()
        val page = TourPlannerFragment.createInstance()
        activity.showPage(page, null)
        idle()
        val tour = page.viewModel.loadTour(null, true)
        idleUntil { tour.value != null }
        val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment
        for (point in listOf(LatLng(47.0742, 12.6945), LatLng(47.0780, 12.7000), LatLng(47.0820, 12.7050))) {
            activity.onMapClick(map, point)
        }
        val segments = { tour.value?.path?.segments.orEmpty() }
        idleUntil(tick = 300) { segments().size == 3 && segments()[0].duration > 0 && segments()[1].duration > 0 }
        assertEquals(listOf(12.6945, 12.7, 12.705), segments().map { it.point.longitude })
        assertTrue(segments()[0].duration > 0 && segments()[1].duration > 0)
    }

    /**
     * With routing off (the tools' routing button), a third tap extends the drawn line: its end point moves there, and the
     * line runs from A by B to it (the point stayed at B, and the tap was lost).
     */
    @Test
    fun aTapWithRoutingOffExtendsTheDrawnLine() {
        goOnline()
        val activity = startApp()
        val page = TourPlannerFragment.createInstance()
        activity.showPage(page, null)
        idle()
        val tour = page.viewModel.loadTour(null, true)
        idleUntil { tour.value != null }
        page.onAction("ROUTING")
        val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment
        val segments = { tour.value?.path?.segments.orEmpty() }
        val line = { segments().first().main.joinedCoordinates().map { it.longitude }.distinct() }
        for ((point, longitudes) in listOf(LatLng(47.0742, 12.6945) to listOf(12.6945), LatLng(47.0780, 12.7000) to listOf(12.6945, 12.7),
                LatLng(47.0820, 12.7050) to listOf(12.6945, 12.7, 12.705))) {
            activity.onMapClick(map, point)
            idleUntil(tick = 300) { segments().last().point.longitude == point.longitude && line() == longitudes }
        }
        assertEquals(listOf(12.6945, 12.705), segments().map { it.point.longitude })
        assertEquals(listOf(12.6945, 12.7, 12.705), line())
    }

    /**
     * A saved and synced tour (A, B, as the planner's Save keeps it), opened by its editor's Edit geometry, gets a third
     * point: the planner's Save (it stayed disabled) and the editor's Save keep it on the device and the stand-in after the
     * syncs the app requests (the update sent no path, and the answer brought the two-point route back).
     */
    @Test
    fun aSavedToursPointAddedThroughEditGeometryIsKeptAfterItsSync() {
        goOnline()
        signIn("anna@example.org", "glockner")
        val tours = RepositoryManager.instance(RuntimeEnvironment.getApplication()).tours
        // Anna's tour planned from A to B (a routed segment from each point to the next, as the planner keeps it), saved and synced
        val (a, b) = ApiLocation(47.0742, 12.6945) to ApiLocation(47.0780, 12.7000)
        val path = plannedPath(a, b)
        val saved = tours.create(tours.newItem(bundleOf(ToursRepository.ARG_IS_PLAN to true, ToursRepository.ARG_IS_ALLOWED_TO_SYNC to true))
            .newBuilder().path(path).metrics(Metrics.builder().length(560).build()).build())!!.sync()!!
        assertNull(tours.sync(SyncTrigger.USER, false))

        val activity = startApp()
        // the map settles where it opens, on A (the tour, made here without a box, gives the planner no camera target)
        val mapboxMap = shownMap(activity)
        idleUntil(tick = 300) { mapboxMap.cameraPosition.target.distanceTo(LatLng(a.latitude, a.longitude)) < 1000 }
        // its editor; a finger's tap on Edit geometry opens the planner with the tour
        activity.showPage(TourEditFragment.newInstance(saved, TourEditFragment.Origin.EDIT_TOUR), null)
        val button = { id: Int -> activity.currentPage?.view?.findViewById<View>(id)?.takeIf { it.isShown && it.isEnabled } }
        idleUntil { button(R.id.static_map_button_edit) != null }
        tap(button(R.id.static_map_button_edit)!!)
        idleUntil { (activity.currentPage as? TourPlannerFragment)?.view != null }
        val page = activity.currentPage as TourPlannerFragment
        val tour = page.viewModel.loadTour(null, true)
        val segments = { tour.value?.path?.segments.orEmpty() }
        idleUntil(tick = 300) { segments().size == 2 }
        // a tap in the way-point list's map window adds C, routed from B
        val window = page.requireView().findViewById<View>(R.id.way_point_list_map_dummy)
        tap(window)
        idleUntil(tick = 300) { segments().size == 3 && segments()[1].duration > 0 }
        val points = segments().map { it.point }
        val save = page.requireView().findViewById<View>(R.id.button_save)
        idleUntil { save.isEnabled }
        assertTrue(save.isEnabled)
        // Save closes back to the editor, whose Save saves the tour
        tap(save)
        idleUntil { button(R.id.button_left) != null && activity.currentPage is TourEditFragment }
        tap(button(R.id.button_left)!!)
        idleUntil { activity.currentPage !is TourEditFragment }
        // the syncs that the saves requested, run as Android runs them
        val syncs = RequestedSyncs()
        idleUntil(each = syncs::run) { !RepositoryManager.instance(activity).getSyncStatus(SyncAuthority.COMMUNITY).isRunning }
        val synced = tours.load(SyncUtils.getLocalId(saved))!!.sync()!!.path
        assertEquals(points to false, synced.segments.map { it.point } to synced.isModified)
        // the stand-in keeps the three points too
        val stored = onStandIn(tours, saved).path("path").path("segments")
        assertEquals(points.map { it.latitude to it.longitude }, stored.map { it.path("meta").path("point").run { path("lat").asDouble() to path("lng").asDouble() } })
    }
}
