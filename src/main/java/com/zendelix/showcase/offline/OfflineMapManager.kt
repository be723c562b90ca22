package com.zendelix.showcase.offline

import android.content.Context
import com.fasterxml.jackson.databind.JsonNode
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet

/**
 * The offline maps on this device: Mapbox offline regions whose metadata holds the offline map
 * they were downloaded for (under "offline_map"). A region's id is the "local offline map id" of
 * an offline map snippet.
 */
object OfflineMapManager {

    @JvmStatic
    fun isDownloaded(status: OfflineRegionStatus) = status.isComplete

    /** The region's metadata as JSON, or null when it has none or it is no JSON. */
    @JvmStatic
    fun getMetadata(region: OfflineRegion): JsonNode? =
        runCatching { ObjectMappers.getSharedMapper().readTree(region.metadata) }.getOrNull()

    /** Deletes the regions with the given ids (the local offline map ids), in the background. */
    @JvmStatic
    fun deleteRegions(context: Context, regionIds: Collection<String>) {
        if (regionIds.isEmpty()) return
        forEachRegion(context) { region -> if ("${region.id}" in regionIds) region.delete(NoDeleteCallback) }
    }

    /** Removes every local copy of [offlineMap]; the map stays in the user's account. */
    @JvmStatic
    fun remove(context: Context, offlineMap: OfflineMap?) {
        val id = offlineMap?.id ?: return
        forEachRegion(context) { region ->
            if (getMetadata(region)?.path("offline_map")?.path("id")?.asText() == id) region.delete(NoDeleteCallback)
        }
    }

    /**
     * The list after the [selected] offline maps lost their local copies: they stay listed (they
     * are still the user's maps) without a local offline map id, which the list's sync then removes.
     */
    @JvmStatic
    fun removeOfflineMaps(remaining: List<OoiSnippet>, selected: Collection<OoiSnippet>): MutableList<OoiSnippet> =
        remaining.map { snippet ->
            val data = (snippet as? OtherSnippet)?.data as? OfflineMapSnippetData
            if (data == null || snippet !in selected) snippet else snippet.newBuilder().data(
                OfflineMapSnippetData.builder()
                    .offlineMap(data.offlineMap)
                    .localOfflineMapSourcesRegularExpressions(data.localOfflineMapSourcesRegularExpressions)
                    .build()
            ).build()
        }.toMutableList()

    /** Hands the downloaded size (bytes) of the region with this id to [then], once known. */
    @JvmStatic
    fun regionSize(context: Context, regionId: String, then: (Long) -> Unit) = forEachRegion(context) { region ->
        if ("${region.id}" == regionId) region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
            override fun onStatus(status: OfflineRegionStatus?) = status?.let { then(it.completedResourceSize) } ?: Unit

            override fun onError(error: String?) = Unit
        })
    }

    private fun forEachRegion(context: Context, action: (OfflineRegion) -> Unit) =
        OfflineManager.getInstance(context).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>?) = offlineRegions.orEmpty().forEach(action)

            override fun onError(error: String?) = Unit
        })

    private object NoDeleteCallback : OfflineRegion.OfflineRegionDeleteCallback {
        override fun onDelete() = Unit

        override fun onError(error: String?) = Unit
    }
}
