package com.zendelix.showcase.modules

import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.hohetauern.R
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.goOnline
import com.zendelix.showcase.idle
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import com.zendelix.showcase.texts
import com.zendelix.showcase.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The tour planner: two taps on the map plan a tour, routed between them by the stand-in's routing host and listed as
 * lettered way points; Save opens the saved tour's editor.
 */
@RunWith(RobolectricTestRunner::class)
class TourPlannerTest {

    @Before
    fun setUp() {
        startStandIns()
    }

    @Test
    fun twoMapTapsPlanARoutedTour() {
        val activity = startApp()
        val page = TourPlannerFragment.createInstance()
        activity.showPage(page, null)
        idle()
        val map = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as MapFragment
        val tour = page.viewModel.loadTour(null, true)
        val segments = { tour.value?.path?.segments.orEmpty() }
        idleUntil { tour.value != null }

        activity.onMapClick(map, LatLng(47.0740, 12.6930))
        activity.onMapClick(map, LatLng(47.0800, 12.7000))
        idleUntil { (segments().firstOrNull()?.main?.joinedCoordinates()?.size ?: 0) >= 3 }

        val route = segments().first()
        assertEquals(2, segments().size)
        // the stand-in's route has a point every ~50 m between the two taps (about 870 m apart)
        assertTrue(route.main.joinedCoordinates().size > 10)
        assertEquals(12.7, route.main.joinedCoordinates().last().longitude, 1e-4)
        // the way-point list shows the two points, lettered, and a slot for the next one
        idle()
        val wayPoints = page.childFragmentManager.findFragmentById(R.id.fragment_container_way_points)!!.requireView()
            .findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("A", "B", "C"), wayPoints.children.map { it.findViewById<TextView>(R.id.text_segment_index).text.toString() }.toList())
        // Save, enabled for the planned tour as a finger needs it, opens the tour's editor under its default title
        val save = page.requireView().findViewById<View>(R.id.button_save)
        idleUntil { save.isEnabled }
        assertTrue(save.isEnabled)
        save.performClick()
        val title = { (activity.currentPage as? TourEditFragment)?.view?.findViewById<TextView>(R.id.edit_title)?.text?.toString().orEmpty() }
        idleUntil { title().isNotEmpty() }
        assertTrue(title(), title().startsWith("Tour ") && '{' !in title())
        // its profile's header reads the routed tour's time, its 852 m at the routing speed, 4 km/h (it read 0 min)
        val time = { texts(views(activity.currentPage?.view).firstOrNull { it is OoiElevationProfileView }).firstOrNull().orEmpty() }
        idleUntil { time() == "12 min" }
        assertEquals("12 min", time())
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
}
