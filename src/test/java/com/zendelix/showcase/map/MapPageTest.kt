package com.zendelix.showcase.map

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.sdk.OA
import com.zendelix.showcase.AppSingletons
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.modules.MapModule2
import com.zendelix.standin.StandInServer
import com.zendelix.standin.mapbox.MapboxRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J7, J8, J10: the map tab shows markers of the stand-in's content in view; a tap on one shows its snippet and its actions. */
@RunWith(RobolectricTestRunner::class)
class MapPageTest {

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            if (done() || System.currentTimeMillis() > end) return
            Thread.sleep(50)
        }
    }

    @Test
    fun markerInViewShowsAndItsTapShowsTheSnippet() {
        AppSingletons.reset()
        StandInServer.start()
        OA.sharedConfiguration = null
        MapboxRenderer.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = activity.currentPage as MapModule2
        fun mapView() = generateSequence(listOf<View>(activity.window.decorView)) { views ->
            views.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
        }.flatten().filterIsInstance<MapView>().firstOrNull()
        idleUntil { mapView() != null }
        val view = mapView()!!
        var map: MapboxMap? = null
        view.getMapAsync { map = it }
        // after the splash the map shows the project's area, around the Großglockner (an audio guide of the stand-in's
        // content): a marker of the map's live content
        val summit = LatLng(47.0742, 12.6945)
        idleUntil { map?.let { it.cameraPosition.target.distanceTo(summit) < 1000 && it.queryRenderedFeatures(it.projection.toScreenLocation(summit)).isNotEmpty() } == true }
        val point = map!!.projection.toScreenLocation(summit)
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y, 0))
        idleUntil { page.childFragmentManager.fragments.filterIsInstance<MapSnippetFragment>().firstOrNull()?.selectedItem != null }
        val snippets = page.childFragmentManager.fragments.filterIsInstance<MapSnippetFragment>().first()
        assertEquals("Großglockner", snippets.selectedItem?.title)
        // the selected snippet's info window on the map offers its actions
        fun texts() = generateSequence(listOf<View>(view)) { views ->
            views.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
        }.flatten().filterIsInstance<TextView>().map { it.text.toString() }.toList()
        idleUntil { "Create point of interest" in texts() }
        assertTrue(texts().toString(), "Create point of interest" in texts())
    }
}
