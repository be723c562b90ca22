package com.zendelix.showcase.offline

import android.content.Context
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.showcase.map.layers.MapSelector
import java.util.concurrent.atomic.AtomicInteger

/**
 * One round of [updateOfflineMaps]: each downloaded region's offline map, once
 * loaded from the account ([OfflineMapResultListener]), is checked against the maps the user may
 * use now; a region whose map is gone or no longer allowed is removed from the device. The
 * listener hears once all regions were checked.
 */
class OfflineMapResultCallback {

    companion object {
        /**
         * After the user's membership level changed ([lastKnownLevel] to [currentLevel]), removes
         * the downloaded regions whose map the user may no longer use; the listener hears when all
         * were checked (at once when the level is unchanged).
         */
        @JvmStatic
        fun updateOfflineMaps(context: Context, mapSelector: MapSelector, lastKnownLevel: Int, currentLevel: Int, listener: ResultListener<Void?>) {
            if (lastKnownLevel == currentLevel) return listener.onResult(null)
            val oax = OAX(context)
            val repository = RepositoryManager.instance(context).offlineMaps
            OfflineManager.getInstance(context).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                override fun onList(offlineRegions: Array<OfflineRegion>?) {
                    val regionsByMap = offlineRegions.orEmpty().mapNotNull { region ->
                        OfflineMapManager.getMetadata(region)?.path("offline_map")?.path("id")?.asText()
                            ?.takeIf { it.isNotEmpty() }?.let { it to region.id }
                    }.toMap()
                    if (regionsByMap.isEmpty()) return listener.onResult(null)
                    val counter = AtomicInteger(regionsByMap.size)
                    val callback = OfflineMapResultCallback()
                    regionsByMap.entries.forEach { entry ->
                        repository.load(entry.key).async(
                            OfflineMapResultListener(callback, counter, listener, entry.value, mapSelector, context, oax, entry, repository)
                        )
                    }
                }

                override fun onError(error: String?) = listener.onResult(null)
            })
        }

        @JvmStatic
        fun handleOfflineMap(
            callback: OfflineMapResultCallback, counter: AtomicInteger, listener: ResultListener<Void?>, regionId: Long,
            mapSelector: MapSelector, context: Context, oax: OAX, entry: Map.Entry<*, *>, repository: OfflineMapsRepository,
            offlineMap: OfflineMap?
        ) {
            val name = offlineMap?.mapConfig?.name
            if (name == null || mapSelector.findMapByName(name) == null) {
                OfflineMapManager.deleteRegions(context, listOf("$regionId"))
            }
            if (counter.decrementAndGet() == 0) listener.onResult(null)
        }
    }
}
