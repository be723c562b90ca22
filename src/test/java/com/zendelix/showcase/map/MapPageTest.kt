package com.zendelix.showcase.map

import android.os.SystemClock
import android.view.MotionEvent
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.showcase.modules.MapModule2
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import com.zendelix.showcase.texts
import com.zendelix.showcase.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The map tab shows markers of the stand-in's content in view; a tap on one shows its snippet and its actions. */
@RunWith(RobolectricTestRunner::class)
class MapPageTest {

    @Test
    fun markerInViewShowsAndItsTapShowsTheSnippet() {
        startStandIns()
        val activity = startApp()
        val page = activity.currentPage as MapModule2
        fun mapView() = views(activity.window.decorView).filterIsInstance<MapView>().firstOrNull()
        idleUntil(tick = 300) { mapView() != null }
        val view = mapView()!!
        var map: MapboxMap? = null
        view.getMapAsync { map = it }
        // after the splash the map shows the project's area, around the Großglockner (an audio guide of the stand-in's
        // content): a marker of the map's live content
        val summit = LatLng(47.0742, 12.6945)
        idleUntil(tick = 300) { map?.let { it.cameraPosition.target.distanceTo(summit) < 1000 && it.queryRenderedFeatures(it.projection.toScreenLocation(summit)).isNotEmpty() } == true }
        val point = map!!.projection.toScreenLocation(summit)
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y, 0))
        idleUntil(tick = 300) { page.childFragmentManager.fragments.filterIsInstance<MapSnippetFragment>().firstOrNull()?.selectedItem != null }
        val snippets = page.childFragmentManager.fragments.filterIsInstance<MapSnippetFragment>().first()
        assertEquals("Großglockner", snippets.selectedItem?.title)
        // the selected snippet's info window on the map offers its actions
        idleUntil(tick = 300) { "Create point of interest" in texts(view) }
        assertTrue(texts(view).toString(), "Create point of interest" in texts(view))
    }
}
