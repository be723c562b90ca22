/*
 * Publishes an OfflineMapsContent built from three inputs: the offline maps from the backend
 * together with their id collection, the Mapbox offline regions downloaded on the device, and the
 * user's map selection. The nested OfflineMapsLoader is a BroadcastLiveData given repository and
 * download intent filters, and its refresh does the loading. In one blocking step it matches local
 * regions to backend maps, deletes stale regions, updates this device's registration on each map
 * and emits an OfflineMapsState. The outer class rebuilds its content whenever either source
 * changes, and also on shared preference changes while it is active. The companion's static
 * helpers answer queries against the latest content and fall back to null, 0, false or an empty
 * list when nothing has been published.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.zendelix.framework.ArgLazy
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.chain
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.project.map.MapRoyalty
import com.zendelix.showcase.framework.OoiSnippetFactory
import com.zendelix.showcase.framework.membership.chainCombine
import com.zendelix.showcase.livecontent.OfflineMapsContent
import com.zendelix.showcase.map.layers.MapLayerStore
import com.zendelix.showcase.offline.OfflineMapManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Combines the offline maps from the backend and the locally downloaded offline regions with the current map selection.
 */
class OfflineMapsLiveData private constructor(application: Application) :
    CompositeLiveData<OfflineMapsContent>(application), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Snapshot passed from the loader to the outer class; it pairs the converted snippets with the
     * id collection loaded for the same list of offline maps.
     */
    private class OfflineMapsState(
        val snippets: List<OoiSnippet>,
        val offlineIdCollection: OfflineMapsRepository.OfflineIdCollection
    )

    private val offlineMapSnippets = OfflineMapsLoader(application)
    private val mapSelection = UserMapLiveData[application]

    /**
     * Both sources call the same publishState, so content is rebuilt from whichever values each
     * source holds at that moment.
     */
    init {
        addSource(offlineMapSnippets) { publishState() }
        addSource(mapSelection) { publishState() }
    }

    private fun publishState() {
        // Nothing is published until both sources have a non-null value; a null loader result (a
        // failed region listing) therefore keeps the previously published content.
        val state = offlineMapSnippets.value ?: return
        val selection = mapSelection.value ?: return
        // If createSelectedMap returns null, neither the value nor the broadcast changes.
        selection.createSelectedMap(context)?.also {
            value = OfflineMapsContent(it, state.snippets, state.offlineIdCollection)
            // The value is assigned before the broadcast is sent, so a receiver that calls the
            // companion helpers reads the new content.
            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent("com.zendelix.showcase.api.livedata.OFFLINE_MAPS_CHANGED"))
        }
    }

    /**
     * Preference changes are only observed while there are active observers;
     * onSharedPreferenceChanged then republishes.
     */
    override fun onActive() {
        super.onActive()
        MapLayerStore.registerListener(context, this)
    }

    /**
     * Unregisters the listener registered in onActive so the two calls stay paired.
     */
    override fun onInactive() {
        super.onInactive()
        MapLayerStore.unregisterListener(context, this)
    }

    /**
     * Loads the offline maps from the backend together with their id collection and matches them
     * with the locally downloaded offline regions.
     */
    private class OfflineMapsLoader(application: Application) :
        BroadcastLiveData<OfflineMapsState>(application, *arrayOf(
            /*
             * Receive updates from the backend.
             */
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.OFFLINE_MAPS, "*"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.OFFLINE_MAPS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.OFFLINE_MAPS, "*"),

            /*
             * Observe finished, cancelled and failed offline map downloads.
             */
            IntentFilter().apply {
                /**
                 * Finished, cancelled and failed downloads all share one filter, so any of them
                 * triggers the same refresh.
                 */
                addAction("com.zendelix.offline.DOWNLOAD_SUCCESS")
                addAction("com.zendelix.offline.DOWNLOAD_CANCEL")
                addAction("com.zendelix.offline.DOWNLOAD_FAIL")
            },
        )) {

        override fun refresh() {
            /*
             * Cancel any previous running refresh.
             */
            oaxClient.cancel()

            // The same repository both loads the maps and receives the device registration updates
            // below.
            val repository = RepositoryManager.instance(oaxClient.context).offlineMaps

            // chainCombine loads the id collection for exactly the maps just loaded and hands both
            // on as one result.
            repository.loadOfflineMaps().chainCombine { offlineMaps ->
                repository.loadOfflineIdCollection(offlineMaps)
            }.chain { result ->
                oaxClient.util().block(Block<OfflineMapsState?> {
                    // The combined result is destructured into the map list and its id collection.
                    val (offlineMaps, offlineIdCollection) = result

                    /*
                     * Collect the local offline regions and check whether they are complete.
                     */
                    val offlineManager = OfflineManager.getInstance(context)
                    // If listing fails or takes longer than 20 seconds, the block yields null and
                    // no regions are deleted or registrations changed.
                    val regions = offlineManager.listRegions() ?: return@Block null
                    // Collects the regions for which isDownloaded returns true.
                    val regionsInDownload = mutableListOf<OfflineRegion>()
                    // Region ids are kept as strings because deleteRegions takes them in that
                    // form.
                    val regionsToDelete = mutableListOf<String>()

                    regions.forEach { region ->
                        val regionId = "${region.id}"
                        // A region whose status cannot be fetched within 10 seconds is skipped: it
                        // is neither kept nor deleted.
                        val status = region.fetchStatus() ?: return@forEach

                        // The first matching branch wins, so a downloaded region is never queued
                        // for deletion here.
                        when {
                            OfflineMapManager.isDownloaded(status) -> regionsInDownload += region
                            // A region that is not downloaded and whose download is inactive is
                            // queued for deletion; any other incomplete region is left untouched.
                            status.downloadState == OfflineRegion.STATE_INACTIVE -> regionsToDelete += regionId
                        }
                    }

                    // Keyed by the backend offline map id, not the region id; each value is the
                    // local region and its source regexes.
                    val offlineRegions = mutableMapOf<String, Pair<OfflineRegion, Set<String>>>()
                    regionsInDownload.forEach { region ->
                        val metadata = OfflineMapManager.getMetadata(region)
                        val offlineMapNode = metadata?.path("offline_map")
                        if (offlineMapNode != null && offlineMapNode.isObject) {
                            val offlineMap =
                                ObjectMappers.getSharedValidatingMapper().convertValue(
                                    offlineMapNode,
                                    OfflineMap::class.java
                                ) ?: return@forEach

                            /*
                             * Find the metadata in the newly loaded list.
                             * If it is missing, the region gets deleted.
                             */
                            if (offlineMaps.none { it.id == offlineMap.id }) {
                                regionsToDelete += "${region.id}"
                            } else {
                                // path returns a missing node when "sources_regex" is absent, and
                                // iterating it yields nothing, so the set stays empty.
                                val sourceRegexNode = offlineMapNode.path("sources_regex")

                                val sourceRegexes = mutableSetOf<String>()
                                for (regularExpression in sourceRegexNode) {
                                    // Non-text entries in the regex array are skipped.
                                    if (regularExpression.isTextual) {
                                        sourceRegexes += regularExpression.textValue()
                                    }
                                }
                                // If two regions carry the same offline map id, the one processed
                                // later replaces the earlier entry.
                                offlineRegions[offlineMap.id] = region to sourceRegexes
                            }
                        }
                    }

                    /*
                     * Delete the outdated offline regions.
                     */
                    OfflineMapManager.deleteRegions(oaxClient.context, regionsToDelete)

                    /*
                     * Register the current device with the offline maps in the backend.
                     */
                    val uniqueId = oaxClient.util().uniqueDeviceId()

                    /*
                     * All offline maps in [offlineRegions] that are not yet registered to the current device
                     * get registered.
                     */
                    offlineMaps.filter { mapId ->
                        val offlineMap = mapId
                        // Selects maps that have a local region but whose device list lacks this
                        // device.
                        offlineMap.id in offlineRegions && !offlineMap.devices.contains(
                            uniqueId
                        )
                    }.forEach {
                        // The device id is appended to a rebuilt copy of the map, and the copy is
                        // written through the repository.
                        val updated = it.newBuilder().devices(it.devices + uniqueId).build()
                        repository.update(updated)
                    }

                    /*
                     * All offline maps not in [offlineRegions] need to be deregistered from the current device.
                     */
                    offlineMaps.filter { mapId ->
                        val offlineMap = mapId
                        // The inverse case: maps with no matching local region that still list
                        // this device.
                        offlineMap.id !in offlineRegions && offlineMap.devices.contains(
                            uniqueId
                        )
                    }.forEach {
                        val updated = it.newBuilder().devices(it.devices - uniqueId).build()
                        repository.update(updated)
                    }

                    // Maps without a local region are converted with a null region pair, and maps
                    // the factory cannot convert are dropped.
                    val convertResult = offlineMaps.mapNotNull {
                        OoiSnippetFactory.fromOfflineMap(oaxClient.context, it, offlineRegions[it.id])
                    }

                    OfflineMapsState(convertResult.toList(), offlineIdCollection)
                })
            }.async(ResultListener<OfflineMapsState?> { result ->
                value = result
            })
        }

        /**
         * Lists the local offline regions, waiting at most 20 seconds. Returns null on error or timeout.
         */
        private fun OfflineManager.listRegions(): Array<OfflineRegion>? {
            // Turns the asynchronous listOfflineRegions callback into a blocking call; the calling
            // thread waits on the latch.
            var regions: Array<OfflineRegion>? = null
            val latch = CountDownLatch(1)
            listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                override fun onList(offlineRegions: Array<OfflineRegion>) {
                    regions = offlineRegions
                    latch.countDown()
                }

                override fun onError(error: String) {
                    latch.countDown()
                }
            })
            try {
                // The boolean returned by await is ignored, so on timeout the method returns
                // whatever regions holds, which is null if onList has not run.
                latch.await(20000L, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            return regions
        }

        /**
         * Fetches the status of the region, waiting at most 10 seconds. Returns null on error or timeout.
         */
        private fun OfflineRegion.fetchStatus(): OfflineRegionStatus? {
            // Same latch pattern as listRegions, applied to getStatus with a 10 second limit.
            var regionStatus: OfflineRegionStatus? = null
            val latch = CountDownLatch(1)
            getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                override fun onStatus(status: OfflineRegionStatus) {
                    regionStatus = status
                    latch.countDown()
                }

                override fun onError(error: String) {
                    latch.countDown()
                }
            })
            try {
                // On timeout or onError, regionStatus is still null and the caller skips the
                // region.
                latch.await(10000L, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            return regionStatus
        }
    }

    /**
     * Every key triggers a republish; nothing filters on the changed preference.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        publishState()
    }

    /**
     * get(application) supplies the instance for an application, built with the private
     * constructor.
     */
    companion object : ArgLazy<OfflineMapsLiveData, Application>(::OfflineMapsLiveData) {

        @JvmStatic
        fun findInstance(context: Context): OfflineMapsLiveData? {
            (context.applicationContext as? Application)?.also {
                return get(it)
            }
            return null
        }

        @JvmStatic
        fun getOfflineMapId(context: Context, ooiId: String): String? {
            // Null when there is no instance or no content has been published yet.
            return findInstance(context)?.value?.localOfflineMapId(ooiId)
        }

        @JvmStatic
        fun countOfflineMaps(context: Context): Int {
            // Falls back to 0 before any content exists.
            return findInstance(context)?.value?.count() ?: 0
        }

        @JvmStatic
        fun containsOoi(context: Context, ooid: String): Boolean {
            // Falls back to false before any content exists.
            return findInstance(context)?.value?.isOfflineAvailable(ooid) ?: false
        }

        @JvmStatic
        fun getRoyalties(context: Context, templateUrl: String): List<MapRoyalty> {
            // Falls back to an empty list before any content exists.
            return findInstance(context)?.value?.royaltiesFor(templateUrl) ?: emptyList()
        }

        @JvmStatic
        fun getSnippets(context: Context, templateUrl: String, boundingBox: BoundingBox): List<OoiSnippet> {
            // Falls back to an empty list before any content exists, whatever the bounding box.
            return findInstance(context)?.value?.snippetsFor(templateUrl, boundingBox) ?: emptyList()
        }

    }
}
