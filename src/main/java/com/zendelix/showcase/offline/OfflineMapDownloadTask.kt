/*
 * Downloads map tiles for offline use on a background thread. It works out the area (given bounds,
 * or a box around an OOI's point) and finds or creates the offline map in the account. It then
 * builds a tile pyramid definition and, for an OOI, stores the object first. Region creation is
 * posted to the main thread, and the background thread waits on a latch until the region observer
 * ends the download. Every state goes through stateOf, which keeps it in the volatile state field,
 * so requestState, onPostExecute and onCancelled can fall back on the latest one.
 */
package com.zendelix.showcase.offline

import android.app.Application
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionError
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.parcelable.ooi.BoundingBoxWrapper
import com.zendelix.showcase.livedata.UserMapLiveData
import java.util.concurrent.CountDownLatch

/**
 * Downloads one map area ([DownloadType.MAP]: offline map id or null, LatLngBounds, max zoom or -1)
 * or one OOI with the area around it ([DownloadType.OOI]: offline map id or null, OOI id, save
 * media; the OOI is kept offline, with its images when asked) as a Mapbox offline region of the selected map. The offline map is kept in the user's
 * account (created when no id is given) and in the region's metadata under "offline_map".
 * Progress, success, failure and cancellation go to the [DownloadListener] as [DownloadState]s.
 */
class OfflineMapDownloadTask(private val oax: OAX, private val type: DownloadType) : AsyncTask<Any?, DownloadState, DownloadState?>() {

    enum class DownloadType { MAP, OOI }

    interface DownloadListener {
        fun onDownloadProgress(downloadState: DownloadState)
        fun onDownloadSuccess(downloadState: DownloadState)
        fun onDownloadCancelled(downloadState: DownloadState)
        fun onDownloadFailed(downloadState: DownloadState)
    }

    private var listener: DownloadListener? = null

    /**
     * Written from the background thread in doInBackground and from the main thread in the region
     * observer, and read on both; volatile makes the latest write visible to either side.
     */
    @Volatile
    private var state: DownloadState? = null

    fun setDownloadListener(listener: DownloadListener?) {
        this.listener = listener
    }

    /** The current state, reported once more as progress (null before the download started). */
    fun requestState(): DownloadState? = state?.also { publishProgress(it) }

    /**
     * Every state built here also becomes the current state; without a map it has no map id and
     * the generic offline maps title.
     */
    private fun stateOf(map: OfflineMap?, regionId: Long, ooiId: String?, progress: Int, summary: Int) = DownloadState(
        type, map?.id, regionId, ooiId, map?.title ?: oax.context.getString(R.string.offline_maps),
        null, oax.context.getString(summary), progress
    ).also { state = it }

    override fun doInBackground(vararg params: Any?): DownloadState? {
        val context = oax.context
        // params: [0] offline map id or null, [1] LatLngBounds (MAP) or OOI id (OOI), [2] max zoom
        // Int (MAP) or save-media Boolean (OOI).
        val ooiId = if (type == DownloadType.OOI) params[1] as String else null
        val ooi = ooiId?.let { oax.contents().loadOois(listOf(it)).sync()?.firstOrNull() }
        // For an OOI the box is derived from its point: a point at 47.0, 12.5 gives latitudes
        // 46.98 to 47.02 and longitudes 12.47 to 12.53.
        val bounds = if (type == DownloadType.MAP) params[1] as LatLngBounds else ooi?.point?.let(::areaAround)
        val selected = UserMapLiveData[context.applicationContext as Application].value?.createSelectedMap(context)
        // Early failure has region id -1 and progress 0, so onPostExecute reports it as failed.
        if (bounds == null || selected == null || (type == DownloadType.OOI && ooi == null)) {
            return stateOf(null, -1, ooiId, 0, R.string.error_unknown)
        }
        val repository = RepositoryManager.instance(context).offlineMaps
        // An existing map is loaded by id; with no id, or when loading yields nothing, a new map
        // is created from the selected map and the bounds, and a failed creation ends in the error
        // state.
        val offlineMap = (params[0] as String?)?.let { repository.load(it)?.sync() }
            ?: repository.create(repository.newItem(Bundle().apply {
                putString(OfflineMapsRepository.ARG_TITLE, ooi?.title ?: context.getString(R.string.offline_maps))
                putSerializable(OfflineMapsRepository.ARG_MAP_TYPE, selected.getMap().type)
                putString(OfflineMapsRepository.ARG_MAP_NAME, selected.getMap().name)
                putSerializable(OfflineMapsRepository.ARG_STYLE_NAME, selected.getStyleName())
                putParcelableArrayList(OfflineMapsRepository.ARG_BOUNDING_BOXES, arrayListOf(BoundingBoxWrapper(BoundingBox(
                    ApiLocation(bounds.latSouth, bounds.lonWest), ApiLocation(bounds.latNorth, bounds.lonEast)))))
                ooi?.let { BundleUtils.put(this, OfflineMapsRepository.ARG_RELATED_OBJECT, RelatedOoi.builder().id(it.id).type(it.type).title(it.title).build()) }
            }))?.sync()
            ?: return stateOf(null, -1, ooiId, 0, R.string.error_unknown)
        val maxZoomLimit = if (type == DownloadType.MAP) params[2] as Int else -1
        // Only a non-negative limit lowers the map's own max zoom: limit 14 with map max 16 gives
        // 14, while -1 keeps 16.
        val maxZoom = if (maxZoomLimit >= 0) minOf(maxZoomLimit, offlineMap.maxZoom) else offlineMap.maxZoom
        val definition = OfflineTilePyramidRegionDefinition(
            selected.getStyle(context), bounds, offlineMap.minZoom.toDouble(), maxZoom.toDouble(), context.resources.displayMetrics.density
        )
        // the object itself is kept offline, with its images when the user chose so ("save media")
        ooiId?.let { id -> repository.relatedOois().download(id).sync()?.takeIf { params[2] as Boolean }?.images?.forEach {
            repository.relatedOois().downloadImage(id, it, context.resources.displayMetrics.widthPixels).sync()
        } }
        // Other code finds a region's offline map by reading the "offline_map" entry's id from
        // this metadata.
        val metadata = ObjectMappers.getSharedMapper().writeValueAsBytes(mapOf("offline_map" to offlineMap, "ooi_id" to ooiId))
        // Progress -1 marks the preparing phase, before any resource counts are known.
        publishProgress(stateOf(offlineMap, -1, ooiId, -1, R.string.preparing_download))
        return download(definition, metadata, offlineMap, ooiId)
    }

    /** Creates the region and follows its download on the main thread until it ends. */
    private fun download(definition: OfflineTilePyramidRegionDefinition, metadata: ByteArray, map: OfflineMap, ooiId: String?): DownloadState? {
        // One count releases the waiting background thread as soon as finish runs for the first
        // time.
        val done = CountDownLatch(1)
        var result: DownloadState? = null
        // Deactivates the region so it stops downloading, then records the result with the
        // region's id, or -1 when none was created.
        fun finish(region: OfflineRegion?, progress: Int, summary: Int) {
            region?.setDownloadState(OfflineRegion.STATE_INACTIVE)
            result = stateOf(map, region?.id ?: -1, ooiId, progress, summary)
            done.countDown()
        }
        // The region is created and observed on the main thread, while doInBackground blocks
        // below.
        Handler(Looper.getMainLooper()).post {
            OfflineManager.getInstance(oax.context).createOfflineRegion(definition, metadata, object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(region: OfflineRegion) {
                    region.setObserver(object : OfflineRegion.OfflineRegionObserver {
                        // Progress is completed over required resources: 250 of 1000 gives 25, and
                        // maxOf(1L, …) avoids dividing by zero while the required count is still
                        // 0.
                        override fun onStatusChanged(status: OfflineRegionStatus) = when {
                            // Cancellation is only noticed on the next status change; progress 0
                            // keeps it from counting as success.
                            isCancelled -> finish(region, 0, R.string.cancel)
                            status.isComplete -> finish(region, 100, R.string.offline_download_finished)
                            else -> publishProgress(stateOf(map, region.id, ooiId,
                                (100 * status.completedResourceCount / maxOf(1L, status.requiredResourceCount)).toInt(), R.string.map_save_offline_in_progress))
                        }

                        override fun onError(error: OfflineRegionError) = finish(region, 0, R.string.error_unknown)

                        override fun mapboxTileCountLimitExceeded(limit: Long) = finish(region, 0, R.string.error_unknown)
                    })
                    // The observer is set before activation, so no status change is missed.
                    region.setDownloadState(OfflineRegion.STATE_ACTIVE)
                }

                // Creation failed, so there is no region to deactivate and the id stays -1.
                override fun onError(error: String) = finish(null, 0, R.string.error_unknown)
            })
        }
        // Blocks until finish has counted down.
        done.await()
        return result
    }

    override fun onProgressUpdate(vararg values: DownloadState) {
        // Only the newest state of a batch reaches the listener.
        values.lastOrNull()?.let { listener?.onDownloadProgress(it) }
    }

    override fun onPostExecute(result: DownloadState?) {
        // A null result falls back on the last stored state; the download counts as a success
        // exactly when progress reached 100.
        val ended = result ?: state ?: return
        if (ended.progress >= 100) listener?.onDownloadSuccess(ended) else listener?.onDownloadFailed(ended)
    }

    /**
     * For a cancelled task AsyncTask calls this instead of onPostExecute; a null result falls back
     * on the stored state.
     */
    override fun onCancelled(result: DownloadState?) {
        (result ?: state)?.let { listener?.onDownloadCancelled(it) }
    }

    private companion object {
        /** About 2 km around an OOI's point. */
        fun areaAround(point: ApiLocation): LatLngBounds = LatLngBounds.Builder()
            .include(LatLng(point.latitude - 0.02, point.longitude - 0.03))
            .include(LatLng(point.latitude + 0.02, point.longitude + 0.03))
            .build()
    }
}
