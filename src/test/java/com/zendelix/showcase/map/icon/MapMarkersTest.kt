/*
 * Two Robolectric tests run a real MapView sized 720 by 1280 and check which snippets end up as
 * rendered map features. The first gives a MapContent one point of interest and loads it once the
 * style is ready. It then checks the point both through the map's rendered features and through
 * MapContent.query. The second applies layers under the key "page" to the shared
 * MapContentLiveData at two awkward moments: before a refresh replaces the content, and before any
 * style exists.
 */
package com.zendelix.showcase.map.icon

import android.graphics.RectF
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.MapboxMapOptions
import com.mapbox.mapboxsdk.maps.Style
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.showcase.livedata.MapContentLiveData
import com.zendelix.showcase.map.data.MapDataHandler
import com.zendelix.showcase.startStandIns
import com.zendelix.standin.mapbox.MapboxRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Content becomes markers on the map, and a tap on a marker finds its snippet; a page's layers stay over the live content. */
@RunWith(RobolectricTestRunner::class)
class MapMarkersTest {

    @Test
    fun markerInViewAndTapFindsItsSnippet() {
        MapboxRenderer.install()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = Fragment()
        // commitNow runs the transaction at once, so the fragment is attached before load receives
        // it; it serves only as a host and has no view.
        activity.supportFragmentManager.beginTransaction().add(fragment, "host").commitNow()
        val hut = PoiSnippet.builder().id("hut").title("Hut").point(ApiLocation(47.08, 12.70)).build() as OoiSnippet
        val view = MapView(activity, MapboxMapOptions().camera(CameraPosition.Builder().target(LatLng(47.07, 12.69)).zoom(12.0).build()))
        // Fixed layout size gives the view real bounds, so the query rectangles below cover a
        // nonzero area.
        activity.setContentView(view, FrameLayout.LayoutParams(720, 1280))
        view.onCreate(null)
        view.onStart()
        var map: MapboxMap? = null
        // map is assigned only in the style callback, so non-null means both the map and its style
        // are ready.
        view.getMapAsync { it.setStyle(Style.Builder().fromUri("https://standin.invalid/style.json")) { _ -> map = it } }
        // Idled twice because the style callback is queued from inside the getMapAsync callback,
        // so one pass may not reach it.
        ShadowLooper.idleMainLooper()
        ShadowLooper.idleMainLooper()
        val mapboxMap = map!!

        val content = MapContent(mapOf(hut to null))
        content.load(fragment, null, mapboxMap, MapDataHandler.Action.LOAD)

        val inView = mapboxMap.queryRenderedFeatures(RectF(0f, 0f, view.width.toFloat(), view.height.toFloat()))
        assertTrue(inView.any { it.getStringProperty(MapFeature.PROPERTY_ID) == "hut" })
        // The exact position of the point returns its snippet, while a point 0.08° south and 0.1°
        // west (several kilometres off) returns none.
        assertEquals("hut", content.query(mapboxMap, LatLng(47.08, 12.70)).snippet?.id)
        assertNull(content.query(mapboxMap, LatLng(47.00, 12.60)).snippet)
    }

    /**
     * A page's layers stay on the map when they come early: applied to a live content that the next one replaces before
     * it reaches the map, and applied while the map's style still loads.
     */
    @Test
    fun pageLayersAppliedBeforeTheContentOrTheStyleHasLoadedAreShown() {
        startStandIns()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = Fragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "host").commitNow()
        val view = MapView(activity, MapboxMapOptions().camera(CameraPosition.Builder().target(LatLng(47.07, 12.69)).zoom(12.0).build()))
        activity.setContentView(view, FrameLayout.LayoutParams(720, 1280))
        view.onCreate(null)
        view.onStart()
        var map: MapboxMap? = null
        // No style is set here, so the map's style is still missing when the layers below are
        // applied.
        view.getMapAsync { map = it }
        ShadowLooper.idleMainLooper()
        val mapboxMap = map!!
        val poi = { id: String, latitude: Double -> PoiSnippet.builder().id(id).title(id).point(ApiLocation(latitude, 12.70)).build() as OoiSnippet }
        val live = MapContentLiveData.getInstance(activity.application)

        // The first refresh gives a content that receives the hut, and the second replaces it
        // before it ever reaches the map.
        live.refresh()
        live.value!!.getSnapshot().withSnippet(poi("hut", 47.08)).apply(activity, "page")
        live.refresh()
        val content = live.value!!
        content.load(fragment, null, mapboxMap, MapDataHandler.Action.UPDATE)
        content.getSnapshot().withSnippet(poi("bench", 47.06)).apply(activity, "page")
        // The style is set only now, after the bench was applied, and its callback performs the
        // LOAD.
        mapboxMap.setStyle(Style.Builder().fromUri("https://standin.invalid/style.json")) { content.load(fragment, null, mapboxMap, MapDataHandler.Action.LOAD) }
        ShadowLooper.idleMainLooper()

        val shown = mapboxMap.queryRenderedFeatures(RectF(0f, 0f, view.width.toFloat(), view.height.toFloat())).map { it.getStringProperty(MapFeature.PROPERTY_ID) }
        // The message lists the ids actually found if the check fails.
        assertTrue(shown.toString(), shown.containsAll(listOf("hut", "bench")))
    }
}
