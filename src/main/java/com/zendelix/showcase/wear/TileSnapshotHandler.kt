/*
 * Answers requests from the wear device for map tiles and map style, and pushes map details to the
 * device. A tile request is decoded from the package payload, turned into geographic bounds and
 * rendered through MapSnapshotQueue. The resulting bitmap, or null on failure, goes back as the
 * response to the same package. A style request reads the user's map selection and is answered
 * with the selected map's style, or with null.
 */
package com.zendelix.showcase.wear

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.Observer

import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.snapshotter.MapSnapshot
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.livedata.UserMapLiveData
import com.zendelix.showcase.map.layers.MapSelector
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.BitmapPayload
import com.zendelix.wearcommunication.payloads.MapDetails
import com.zendelix.wearcommunication.requests.MapDetailsWearRequest
import com.zendelix.wearcommunication.requests.map.TileRequest

import java.io.File
import java.io.FileOutputStream

/**
 * Renders map tiles as snapshots for the wear device and exchanges map details with it
 */
class TileSnapshotHandler(private val requestHandler: RequestHandler) {

    companion object {
        /**
         * Sends the style through WearManager's request handler as a new request, not as a
         * response to one.
         */
        @JvmStatic
        fun sendMapDetails(context: Context, mapStyle: String?) {
            sendMapDetailsIfAvailable(context, mapStyle)
        }

        private fun sendMapDetailsIfAvailable(context: Context, mapStyle: String?) {
            // With no style, or before WearManager has its models, nothing is sent and
            // there is no retry.
            if (mapStyle == null) {
                return
            }
            val wearManager = WearManager.getInstance(context)
            if (!wearManager.isModelsCreated) {
                return
            }
            sendMapDetailsRequest(context, mapStyle)
        }

        private fun sendMapDetailsRequest(context: Context, mapStyle: String) {
            val mapDetails = MapDetails(mapStyle)
            val request = MapDetailsWearRequest(mapDetails)
            val wearManager = WearManager.getInstance(context)
            wearManager.requestHandler.sendRequest(request)
        }

        /**
         * The reply is sent from the observer when UserMapLiveData delivers a MapSelector, not
         * during this call.
         */
        @JvmStatic
        fun handleRequest(requestPackage: DataPackage, requestHandler: RequestHandler, context: Context) {
            handleMapStyleRequest(requestPackage, requestHandler, context)
        }

        private fun handleMapStyleRequest(
            requestPackage: DataPackage,
            requestHandler: RequestHandler,
            context: Context
        ) {
            // The cast requires the application context to be an Application.
            val applicationContext = context.applicationContext as Application
            val userMapLiveData = UserMapLiveData.factory.create(applicationContext)

            userMapLiveData.observeOnce(object : Observer<MapSelector> {
                override fun onChanged(mapSelector: MapSelector) {
                    sendMapStyleResponse(mapSelector)
                }

                private fun sendMapStyleResponse(mapSelector: MapSelector) {
                    val selectedMap = mapSelector.createSelectedMap(context)

                    // With no selected map the package is still answered, with a null payload, so
                    // the wear side always gets a reply once a selector arrives.
                    if (selectedMap != null) {
                        val style = selectedMap.getStyle(context)
                        val mapDetails = MapDetails(style)
                        requestHandler.sendResponse(requestPackage, mapDetails)
                    } else {
                        requestHandler.sendResponse(requestPackage, null)
                    }
                }

            })
        }
    }

    /**
     * Handler on the main looper, so tile renders are queued from the main thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    fun handleTileRequest(requestPackage: DataPackage, context: Context) {
        // The payload is decoded on the calling thread. Only the render is posted.
        val tileDetails = TileRequest.TileDetails.fromBytes(requestPackage.payload)
        val r: Runnable = object : Runnable {
            override fun run() {
                // The tile's step value is used as the zoom level.
                val zoomLevel = tileDetails.step

                val mapStyle = tileDetails.mapStyle
                // No file is passed, so this path only sends the bitmap back.
                val file: File? = null
                renderTileSnapshot(
                    requestPackage,
                    file,
                    mapStyle,
                    tileDetails.x,
                    tileDetails.y,
                    zoomLevel,
                    256, // tile size in pixels
                    context
                )
            }
        }
        handler.post(r)
    }

    private fun renderTileSnapshot(
        requestPackage: DataPackage,
        file: File?,
        style: String,
        x: Int,
        y: Int,
        zoom: Int,
        screenWidth: Int,
        context: Context
    ) {
        // The bounds cover tile (x, y) and the tile below it, (x, y + 1). The north edge comes
        // from the upper tile and the south edge from the lower one. East and west can come from
        // either tile because both share a column.
        val topLeftBounds = LatLngBounds.from(zoom, x, y)
        val bottomLeftBounds = LatLngBounds.from(zoom, x, y + 1)
        val boundsForMaxTileZoom: LatLngBounds =
            LatLngBounds.from(topLeftBounds.latNorth, topLeftBounds.lonEast, bottomLeftBounds.latSouth, bottomLeftBounds.lonWest)
        // Example: a width of 256 gives a 256 x 512 snapshot of the two tiles, which cropToTopHalf
        // cuts to the 256 x 256 image of tile (x, y).
        takeSnapshot(requestPackage, file, style, boundsForMaxTileZoom, screenWidth, screenWidth * 2, context, true)
    }

    private fun takeSnapshot(
        requestPackage: DataPackage,
        file: File?,
        style: String,
        bounds: LatLngBounds,
        width: Int,
        height: Int,
        context: Context,
        croptToHalf: Boolean
    ) {
        MapSnapshotQueue.requestSnapshot(style, bounds, width, height, context, object : MapSnapshotter.SnapshotReadyCallback {
            override fun onSnapshotReady(snapshot: MapSnapshot) {
                // The response is sent before any file write. A failed write is therefore only
                // printed and never changes what the wear side receives.
                val bitmap: Bitmap = if (croptToHalf) {
                    cropToTopHalf(snapshot.bitmap)
                } else {
                    snapshot.bitmap
                }

                val dataPackage = BitmapPayload(bitmap)
                requestHandler.sendResponse(requestPackage, dataPackage)

                if (file != null) {
                    try {
                        val fos = FileOutputStream(file)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        fos.flush()
                        fos.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }, object : MapSnapshotter.ErrorHandler {
            override fun onError(error: String) {
                // A failed render, including a timeout reported by MapSnapshotQueue, is answered
                // with a null payload.
                requestHandler.sendResponse(requestPackage, null)
            }
        })
    }

    private fun cropToTopHalf(bitmap: Bitmap): Bitmap {
        // Keeps rows 0 up to height / 2. Integer division drops the middle row when the height is
        // odd.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height / 2)
    }
}
