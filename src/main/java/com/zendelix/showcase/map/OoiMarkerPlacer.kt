package com.zendelix.showcase.map

import android.content.Context
import android.graphics.PointF
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.membership.asLatLng
import com.zendelix.showcase.framework.membership.toApiLocation
import com.zendelix.showcase.map.icon.FeatureFactory
import com.zendelix.showcase.map.icon.MapContent

/**
 * Helper class to place an OOI marker on the map.
 */
class OoiMarkerPlacer(
        private val context: Context,
        private val mapboxMap: MapboxMap,
        private val mapView: MapView,
        private val mapInteraction: MapBoxFragment.MapInteraction,
        private val snippetCallback: SnippetMarkerCallback?) {

    /**
     * Returns true only when a drag overlay was created and a touch listener installed on the map
     * view. Every false return leaves the map state untouched.
     */
    fun placeMarker(content: MapContent?, point: LatLng): Boolean {
        if (content == null) {
            return false
        }

        val mapFeature = content.findFeature(mapboxMap, point, true) ?: return false
        val snippet = mapFeature.snippet
        if (snippet == null || !(mapFeature.feature.hasProperty("marker-symbol"))) {
            return false
        }

        val markerSymbol = mapFeature.feature.getStringProperty("marker-symbol")

        // The marker bitmap comes from the loaded style image named by the feature's
        // "marker-symbol" property. No style or no image means nothing to drag.
        val style = mapboxMap.style ?: return false

        val bitmap = style.getImage(markerSymbol) ?: return false

        val fromLatLng = snippet.point

        // The veto runs before any state change, so a rejected drop leaves the snippet on the map.
        if (snippetCallback != null && !snippetCallback.acceptSnippetDrop(snippet, fromLatLng.asLatLng())) {
            return false
        }

        val width = bitmap.width
        val height = bitmap.height

        val imageView = ImageView(context)
        // Keeps the system's force-dark pass from recoloring the marker bitmap on Android 10 and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imageView.isForceDarkAllowed = false
        }
        imageView.setImageBitmap(bitmap)

        // Removes the snippet from the data set while it is dragged, so only the floating
        // ImageView shows it.
        val progress = mapInteraction.dataSetState.withoutSnippet(snippet)
        mapInteraction.applyState(progress)

        val anchorOffset = DisplayUtils.dpToPxInt(context, 6f)

        val projection = mapboxMap.projection
        val pixel = projection.toScreenLocation(fromLatLng.asLatLng())

        // With a top-left pivot, x and y place the view's corner directly. The image sits up and
        // to the left of the touch point by its full size.
        imageView.pivotX = 0f
        imageView.pivotY = 0f

        imageView.x = pixel.x - width
        imageView.y = pixel.y - height
        mapView.addView(imageView, FrameLayout.LayoutParams(bitmap.width, bitmap.height))

        // Replaces the map's own touch handling for the rest of the gesture. Returning true
        // consumes every event, so the map does not pan while dragging.
        val listener = object : View.OnTouchListener {
            override fun onTouch(v: View, motionEvent: MotionEvent): Boolean {
                val eventX = motionEvent.x
                val eventY = motionEvent.y
                imageView.x = eventX - width
                imageView.y = eventY - height

                if (motionEvent.action == MotionEvent.ACTION_UP || motionEvent.action == MotionEvent.ACTION_CANCEL) {
                    // Restores normal map touch handling once the finger lifts or the gesture is
                    // cancelled. The view is removed after 500 ms so the re-added marker can
                    // render first.
                    mapView.setOnTouchListener(null)
                    mapView.postDelayed(object : Runnable {
                        override fun run() {
                            mapView.removeView(imageView)
                        }
                    }, 500)
                    // The dropped position is the image's bottom-right corner, which sits at the
                    // finger, matching how the snippet's point was placed when the drag started.
                    val releasePoint = mapboxMap.projection.fromScreenLocation(PointF(eventX, eventY))
                    val newSnippet = snippet.newBuilder().point(releasePoint.toApiLocation()).build()
                    // An invalid new snippet is never added; the original snippet is restored
                    // to the data set instead.
                    if (newSnippet.isValid) {
                        // OTHER snippets need an explicitly built feature. Other types are rebuilt
                        // from the snippet alone.
                        if (snippet.type === OoiType.OTHER) {
                            mapInteraction.applyState(mapInteraction.dataSetState.withSnippetFeature(newSnippet, FeatureFactory.createFeature(context, null, newSnippet)))
                        } else {
                            mapInteraction.applyState(mapInteraction.dataSetState.withSnippet(newSnippet))
                        }
                        snippetCallback?.onSnippetMoved(snippet, fromLatLng.asLatLng(), releasePoint)
                    } else if (snippet.type === OoiType.OTHER) {
                        mapInteraction.applyState(mapInteraction.dataSetState.withSnippetFeature(snippet, FeatureFactory.createFeature(context, null, snippet)))
                    } else {
                        mapInteraction.applyState(mapInteraction.dataSetState.withSnippet(snippet))
                    }
                }

                return true
            }
        }
        mapView.setOnTouchListener(listener)
        return true
    }

    interface SnippetMarkerCallback {
        /**
         * Determines if the snippet may be dragged on the map.
         * @param snippet the snippet in question
         * @param location the current location of the snippet
         * @return true if allowed
         */
        fun acceptSnippetDrop(snippet: OoiSnippet, location: LatLng): Boolean

        /**
         * Called when the snippet was moved to a new location.
         * @param snippet the snippet in question
         * @param oldLocation the location of the snippet before it was moved
         * @param newLocation the location where the user has released the marker
         */
        fun onSnippetMoved(snippet: OoiSnippet, oldLocation: LatLng, newLocation: LatLng)
    }
}
