/*
 * Hosts an interactive MapBoxFragment as a child inside a FrameLayout this fragment creates, and
 * passes that map's events on to a MapListener, looked up on the activity first and then on the
 * parent fragment. applyOptions always stores the latest MapOptions, so options given before the
 * view exists are applied in onViewCreated once the child map has been found or added.
 * toggleFullscreen flips isFullscreen and reports it as a ScreenMode, and the save-offline
 * availability goes out through the same onScreenModeChanged callback. requestMapInteraction keeps
 * re-posting itself on the view until the child map exists. Camera, move, gesture, style,
 * offline-map and long map-click events stop here and are not passed on.
 */
package com.zendelix.showcase.map

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.hohetauern.R
import com.zendelix.showcase.framework.navigation.LayoutState
import com.zendelix.showcase.user.OaxFragment

/**
 * The activity's map (R.id.map_fragment): hosts the interactive [MapBoxFragment], applies the
 * [MapOptions] of the current page, toggles fullscreen, and passes the map's events on to the
 * activity ([MapListener]), which fans them out to the pages.
 */
class MapFragment : OaxFragment(), MapBoxFragment.MapInteractionListener {

    /**
     * Null until onViewCreated, so every method that needs the map returns early or defers while
     * it is null.
     */
    private var mapBoxFragment: MapBoxFragment? = null
    /**
     * The options last given to applyOptions, kept so that onViewCreated can apply them to a newly
     * added or restored map.
     */
    private var options: MapOptions? = null

    /**
     * Starts false and only toggleFullscreen changes it.
     */
    var isFullscreen: Boolean = false
        private set

    /**
     * Resolved on every access: the activity wins if it implements MapListener, else the parent
     * fragment. When neither does, events are dropped and the Boolean callbacks answer false.
     */
    private val listener: MapListener?
        get() = activity as? MapListener ?: parentFragment as? MapListener

    /**
     * This id is the target of the child transaction in onViewCreated, so the map fragment is
     * placed inside this FrameLayout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.map_fragment_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Looking up the tag first reuses a MapBoxFragment that the child fragment manager
        // restored after re-creation, so a second one is not added; only when none is found is a
        // new interactive instance created.
        mapBoxFragment = childFragmentManager.findFragmentByTag(TAG_MAP) as? MapBoxFragment
            ?: MapBoxFragment.newInteractiveInstance().also {
                // commitNow runs the transaction at once, so the child is attached before the
                // stored options are applied on the next line.
                childFragmentManager.beginTransaction().add(R.id.map_fragment_container, it, TAG_MAP).commitNow()
            }
        // Replays options set before the view existed; no LayoutState is known here, so null is
        // passed.
        options?.let { applyOptions(it, null) }
    }

    /** Apply the options of the page now shown: paddings, scale, controls, gestures and zoom range. */
    fun applyOptions(options: MapOptions, layoutState: LayoutState?) {
        // Stored before the null check so that options arriving before onViewCreated are not lost;
        // layoutState is not read.
        this.options = options
        val map = mapBoxFragment ?: return
        // With padding enabled the four values go to the map as they are, including the builder's
        // default bottom padding of -1; otherwise every side is set to 0.
        if (options.paddingEnabled) {
            map.setMapPadding(options.leftPadding, options.topPadding, options.rightPadding, options.bottomPadding)
        } else {
            map.setMapPadding(0, 0, 0, 0)
        }
        // Scale visibility and the remaining options are set on the interaction API handed to this
        // block; the safe calls skip both when that API is null.
        map.onMapInteractionReady {
            it?.setMapScaleVisible(options.showScaleView)
            it?.applyOptions(options)
        }
    }

    fun toggleFullscreen() {
        isFullscreen = !isFullscreen
        // The new state is reported, not the old one: a call while not fullscreen sends
        // FULLSCREEN_ENABLED.
        listener?.onScreenModeChanged(this, if (isFullscreen) ScreenMode.FULLSCREEN_ENABLED else ScreenMode.FULLSCREEN_DISABLED)
    }

    /** [callback] gets the map's interaction API once the map is ready. */
    fun requestMapInteraction(callback: ResultListener<MapBoxFragment.MapInteraction>) {
        val map = mapBoxFragment
        // Without a map the request is posted to the view's queue and retried there. If there is
        // no view either, the request is dropped and the callback is never called.
        if (map != null) map.onMapInteractionReady(callback) else view?.post { requestMapInteraction(callback) }
    }

    // MapBoxFragment.MapInteractionListener: the map's events, passed on to the listener

    override fun onVisibleBoundsChanged(fragment: MapBoxFragment) {}
    /**
     * Each user location update from the map is reported as onLocationChanged.
     */
    override fun onUserLocationUpdated(fragment: MapBoxFragment, location: Location) { listener?.onLocationChanged(this, location) }
    override fun onCameraMoved(fragment: MapBoxFragment, cameraPosition: CameraPosition, bounds: LatLngBounds) {}
    override fun onSnippetsClicked(fragment: MapBoxFragment, point: LatLng, snippets: List<OoiSnippet>) { listener?.onSnippetsClicked(this, point, snippets) }
    override fun onSegmentClicked(fragment: MapBoxFragment, segment: Segment, point: LatLng) { listener?.onSegmentClicked(this, segment, point) }
    override fun onSnippetClicked(fragment: MapBoxFragment, snippet: OoiSnippet) {
        // A snippet without a point is not reported at all.
        val point = snippet.point ?: return
        // The snippet's latitude and longitude become the LatLng for onSnippetMarkerClicked; that
        // call's Boolean answer is ignored here.
        listener?.onSnippetMarkerClicked(this, snippet, LatLng(point.latitude, point.longitude))
    }
    /**
     * The drag is reported with the marker's current point as from and its new point as to.
     */
    override fun onSnippetMarkerMoved(fragment: MapBoxFragment, snippet: OoiSnippet, currentPoint: LatLng, newPoint: LatLng) { listener?.onSnippetDragged(this, snippet, currentPoint, newPoint) }
    override fun onMapStyleApplied(fragment: MapBoxFragment, selectedMap: com.zendelix.showcase.map.layers.SelectedMap) {}
    /**
     * A tracking mode change coming from the map is reported as overridden.
     */
    override fun onTrackingModeChanged(fragment: MapBoxFragment, trackingMode: MapTrackingMode) { listener?.onTrackingModeOverridden(this, trackingMode) }
    override fun onMarkerClicked(fragment: MapBoxFragment, markerId: String, marker: Marker) { listener?.onMarkerClicked(this, markerId, marker) }
    override fun onSaveOfflineAvailabilityChanged(fragment: MapBoxFragment, available: Boolean) {
        // Uses the same callback as fullscreen, so listeners must switch on the ScreenMode value.
        listener?.onScreenModeChanged(this, if (available) ScreenMode.DOWNLOAD_SHOW else ScreenMode.DOWNLOAD_HIDE)
    }
    /**
     * The listener's answer is returned to the map; false without a listener, the same as the
     * interface default.
     */
    override fun onMapClicked(fragment: MapBoxFragment, point: LatLng): Boolean = listener?.onMapClick(this, point) ?: false
    override fun onSnippetMarkerClicked(fragment: MapBoxFragment, snippet: OoiSnippet, point: LatLng): Boolean =
        listener?.onSnippetMarkerClicked(this, snippet, point) ?: false
    override fun getMarkerInfoWindow(fragment: MapBoxFragment, markerId: String, marker: Marker): View? = listener?.getMarkerInfoWindow(this, markerId, marker)
    override fun onGestureStarted(fragment: MapBoxFragment) {}
    override fun onSnippetsLongClicked(fragment: MapBoxFragment, point: LatLng, snippets: List<OoiSnippet>) { listener?.onSnippetsLongClicked(this, point, snippets) }
    override fun onSegmentLongClicked(fragment: MapBoxFragment, segment: Segment, point: LatLng) { listener?.onSegmentLongClicked(this, segment, point) }
    override fun onSnippetLongClicked(fragment: MapBoxFragment, snippet: OoiSnippet) { listener?.onSnippetLongClicked(this, snippet) }
    override fun onOfflineMapAvailabilityChanged(fragment: MapBoxFragment, available: Boolean) {}
    /**
     * Long clicks on an empty spot are never passed on and always answer false.
     */
    override fun onMapLongClicked(fragment: MapBoxFragment, point: LatLng): Boolean = false
    override fun getSnippetInfoWindow(fragment: MapBoxFragment, snippet: OoiSnippet): View? = listener?.getSnippetInfoWindow(this, snippet)
    override fun onGestureChanged(fragment: MapBoxFragment) {}
    override fun onMarkerInfoWindowClicked(fragment: MapBoxFragment, markerId: String, marker: Marker) { listener?.onMarkerInfoWindowClicked(this, markerId, marker) }
    override fun onGestureEnded(fragment: MapBoxFragment) {}
    override fun onSnippetInfoWindowClicked(fragment: MapBoxFragment, snippet: OoiSnippet) { listener?.onSnippetInfoWindowClicked(this, snippet) }
    override fun onMarkerDeselected(fragment: MapBoxFragment, markerId: String, marker: Marker) { listener?.onMarkerDeselected(this, markerId, marker) }
    override fun onMoveStarted(fragment: MapBoxFragment) {}
    /**
     * Closing a snippet's info window is reported as that snippet being deselected.
     */
    override fun onSnippetInfoWindowClosed(fragment: MapBoxFragment, snippet: OoiSnippet) { listener?.onSnippetDeselected(this, snippet) }
    override fun onMove(fragment: MapBoxFragment) {}
    override fun onMoveEnded(fragment: MapBoxFragment) {}

    /** What the activity offers its pages for the map. */
    interface MapHost {
        /**
         * Implemented by the activity; pages reach the map's fullscreen state, interaction API,
         * listeners and accessibility through it instead of holding this fragment.
         */
        fun setMapFullscreen(fullscreen: Boolean)
        fun isMapFullscreen(): Boolean
        fun requestMapInteraction(callback: ResultListener<MapBoxFragment.MapInteraction>)
        fun addMapListener(listener: MapListener)
        fun removeMapListener(listener: MapListener)
        fun setMapAccessibilityEnabled(accessible: Boolean)
    }

    /** The map's events as the activity and the pages get them. */
    interface MapListener {
        /**
         * Every method has a default body, so an implementer overrides only what it needs; Boolean
         * methods default to false and info-window methods to null.
         */
        fun onMapVisibilityChanged(mapFragment: MapFragment, visible: Boolean) {}
        fun onScreenModeChanged(mapFragment: MapFragment, screenMode: ScreenMode) {}
        fun onSnippetSelected(mapFragment: MapFragment, selectedSnippet: OoiSnippet) {}
        /**
         * Its answer is what onSnippetMarkerClicked of the map receives from this fragment.
         */
        fun onSnippetMarkerClicked(mapFragment: MapFragment, selectedSnippet: OoiSnippet, position: LatLng): Boolean = false
        fun onSnippetPointClicked(mapFragment: MapFragment, selectedSnippet: OoiSnippet, selectedPoint: LatLng, clickPoint: LatLng) {}
        fun onSnippetsClicked(mapFragment: MapFragment, latLng: LatLng, ooiSnippets: List<OoiSnippet>) {}
        fun onSegmentClicked(mapFragment: MapFragment, selectedSnippet: Segment, clickPoint: LatLng) {}
        fun onSnippetLongClicked(mapFragment: MapFragment, selectedSnippet: OoiSnippet) {}
        fun onSnippetsLongClicked(mapFragment: MapFragment, latLng: LatLng, ooiSnippets: List<OoiSnippet>) {}
        fun onSegmentLongClicked(mapFragment: MapFragment, segment: Segment, latLng: LatLng) {}
        fun getSnippetInfoWindow(mapFragment: MapFragment, ooiSnippet: OoiSnippet): View? = null
        fun onSnippetInfoWindowClicked(mapFragment: MapFragment, selectedSnippet: OoiSnippet) {}
        fun onSnippetInfoWindowLongClicked(mapFragment: MapFragment, selectedSnippet: OoiSnippet) {}
        fun onMapClick(mapFragment: MapFragment, latLng: LatLng): Boolean = false
        fun onLocationChanged(mapFragment: MapFragment, location: Location) {}
        fun onMarkerClicked(mapFragment: MapFragment, annotationType: String, marker: Marker) {}
        fun getMarkerInfoWindow(mapFragment: MapFragment, annotationType: String, marker: Marker): View? = null
        fun onMarkerInfoWindowClicked(mapFragment: MapFragment, annotationType: String, marker: Marker) {}
        fun onMarkerInfoWindowLongClicked(mapFragment: MapFragment, annotationType: String, marker: Marker) {}
        fun onTrackingModeOverridden(mapFragment: MapFragment, overriddenMode: MapTrackingMode) {}
        fun onMarkerDeselected(mapFragment: MapFragment, annotationType: String, marker: Marker) {}
        /**
         * The parameter allows null, but this fragment always passes the snippet whose info window
         * was closed.
         */
        fun onSnippetDeselected(mapFragment: MapFragment, snippet: OoiSnippet?) {}
        fun onSnippetDragged(mapFragment: MapFragment, snippet: OoiSnippet, from: LatLng, to: LatLng) {}
    }

    /** A page that shows the map over itself (the map overlay) or closes it again. */
    interface MapFragmentCallbacks {
        fun showMap()
        fun closeMap()
    }

    /** A change of the map's screen mode: fullscreen on/off, the save-offline control shown/hidden. */
    enum class ScreenMode {
        /**
         * Two pairs: fullscreen on or off, and the save-offline control shown or hidden.
         */
        FULLSCREEN_ENABLED, FULLSCREEN_DISABLED, DOWNLOAD_SHOW, DOWNLOAD_HIDE
    }

    companion object {
        /**
         * Tag of the child map used by the lookup in onViewCreated; if it changes, a restored map
         * is no longer found and a second one is added.
         */
        private const val TAG_MAP = "map_box_fragment"

        @JvmStatic
        fun newInstance() = MapFragment()
    }
}
