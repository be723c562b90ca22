/*
 * Serves bitmaps for uris whose scheme is mapSnapshot. load swaps the scheme back to https, checks
 * the url against the maps the user may use, parses the four bounds values and queues a snapshot
 * render whose callbacks hand the bitmap, or null, to the result listener. The companion builds
 * such uris, writing bounds as southwest longitude, southwest latitude, northeast longitude,
 * northeast latitude, which is the order load reads them back in. Both directions depend on the
 * current value of the user map selector, so while it has no value nothing is built and every load
 * reports null.
 */
package com.zendelix.showcase

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.net.toUri
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.snapshotter.MapSnapshot
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory
import com.zendelix.sdk.utils.glide.PluggableBitmapData
import com.zendelix.showcase.livedata.UserMapLiveData
import com.zendelix.showcase.framework.membership.toLatLngBounds
import com.zendelix.showcase.map.layers.SelectedMap
import com.zendelix.showcase.wear.MapSnapshotQueue

/**
 * Loads bitmaps for uris with the `mapSnapshot` scheme by rendering a snapshot of the
 * base map within the `bounds` query parameter.
 *
 * Such uris are created with [buildSnapshotUri], [buildBaseMapUri] or [buildOfflineMapUri].
 */
class MapSnapshotBitmapLoader(private val application: Application) : PluggableBitmapCreatorFactory.PluggableBitmapLoader {

    override fun canLoad(pluggableBitmapData: PluggableBitmapData): Boolean {
        // A null uri or one without a scheme cannot be loaded.
        val scheme = pluggableBitmapData.uri?.toUri()?.scheme ?: return false

        return scheme == "mapSnapshot"
    }

    override fun load(pluggableBitmapData: PluggableBitmapData, width: Int, height: Int, resultListener: ResultListener<Bitmap>) {
        val uri = pluggableBitmapData.uri?.toUri()
        val scheme = uri?.scheme
        if (uri != null && scheme == "mapSnapshot") {
            // Get the maps available to the user
            val selector = UserMapLiveData.factory.get(application).value
            // No selector value means the allowed maps are unknown, so the request is answered
            // with null instead of waiting.
            if (selector == null) {
                resultListener.onResult(null)
                return
            }

            // Replace scheme
            val url = uri.buildUpon()
                .scheme("https")
                .build()
                .toString()

            // Validate map url
            if (SelectedMap.fromUri(application, selector, url) == null) {
                resultListener.onResult(null)
                return
            }

            // Unparsable parts are dropped before the size check, so "1,2,x,4" leaves three
            // numbers and fails, while exactly four numeric parts pass.
            val bounds = uri.getQueryParameter("bounds")?.split(",")?.mapNotNull {
                it.toDoubleOrNull()
            }?.takeIf {
                it.size == 4
            }
            if (bounds == null) {
                resultListener.onResult(null)
                return
            }

            // Mapbox expects north, east, south, west; with bounds=10.0,47.0,11.0,48.0 as written
            // by buildSnapshotUri this gives north 48, east 11, south 47, west 10.
            val latLngBounds = LatLngBounds.from(bounds[3], bounds[2], bounds[1], bounds[0])

            // Request a snapshot of the map within the bounds
            MapSnapshotQueue.requestSnapshot(
                url,
                latLngBounds,
                width,
                height,
                application,
                MapSnapshotReadyCallback(resultListener),
                MapSnapshotErrorCallback(resultListener)
            )
        } else if (uri != null) {
            // Uris of any other scheme get null here and a null uri gets null below, so every call
            // either reports to the listener or queues a snapshot.
            resultListener.onResult(null)
        }

        if (uri == null) {
            resultListener.onResult(null)
        }
    }

    override fun cancel() {}

    /** Invoked once snapshot creation is completed. */
    private class MapSnapshotReadyCallback(private val resultListener: ResultListener<Bitmap>) : MapSnapshotter.SnapshotReadyCallback {

        override fun onSnapshotReady(mapSnapshot: MapSnapshot) {
            resultListener.onResult(mapSnapshot.bitmap)
        }
    }

    /** Invoked if snapshot creation failed. */
    private class MapSnapshotErrorCallback(private val resultListener: ResultListener<Bitmap>) : MapSnapshotter.ErrorHandler {

        /**
         * The error text is not passed on; the listener only receives null.
         */
        override fun onError(snapshotError: String?) {
            resultListener.onResult(null)
        }
    }

    companion object {

        /**
         * Returns a MapSnapshot uri for the [offlineMap].
         */
        @JvmStatic
        fun buildOfflineMapUri(context: Context, offlineMap: OfflineMap): Uri? {
            val offlineMapConfig = offlineMap.mapConfig ?: return null
            // Gathers both corners of every bounding box into one point list and builds a single
            // BoundingBox from it; a null build result yields no uri.
            val bounds = offlineMap.boundingBoxes.map {
                listOf(it.northEast, it.southWest)
            }.flatten().let {
                BoundingBox.builder().points(it).build()
            } ?: return null
            return buildBaseMapUri(context, offlineMapConfig.name, offlineMapConfig.style, bounds.toLatLngBounds())
        }

        /**
         * Builds a `mapSnapshot` uri from the url of [selectedMap] with [bounds] appended.
         */
        @JvmStatic
        fun buildSnapshotUri(context: Context, selectedMap: SelectedMap, bounds: LatLngBounds): Uri {
            // Keeps the host, path and existing query of the map url and only swaps the scheme,
            // which load reverses by setting https.
            return Uri.parse(selectedMap.getUrl(context)).buildUpon()
                .scheme("mapSnapshot")
                .appendQueryParameter("bounds", arrayOf(bounds.southWest.longitude, bounds.southWest.latitude, bounds.northEast.longitude, bounds.northEast.latitude).joinToString(","))
                .build()
        }

        /**
         * Creates a map-snapshot uri for the base map named [baseMapName], or null if no such map is available.
         */
        @JvmStatic
        fun buildBaseMapUri(context: Context, baseMapName: String, baseMapStyleName: BaseMapStyle.Name?, bounds: LatLngBounds): Uri? {
            // Each lookup here returns null when it fails: a context whose application context is
            // not an Application, a selector without a value yet, or a base map name the selector
            // cannot create.
            val application = context.applicationContext as? Application ?: return null
            val selector = UserMapLiveData.factory.get(application).value ?: return null
            val map = selector.createMapByName(context, baseMapName, baseMapStyleName) ?: return null

            return buildSnapshotUri(context, map, bounds)
        }
    }
}
