/*
 * Holds the state of a screen for one offline map snippet taken from the launch bundle. Each
 * change to the snippet is republished as a snippet-and-data pair. Renaming through the offline
 * map repository, dropping the local copy and applying a download event all rebuild the snippet
 * and assign it back, which fires the observable delegate. Deletion reports its progress
 * separately through the IDLE, BUSY and DELETED state. loadFromBundle has to run first; until it
 * sets the snippet, the other methods either do nothing or act on a null id.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.livedata.UserMapLiveData
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.OfflineMapManager
import kotlin.properties.Delegates

class OfflineMapSnippetViewModel(application: Application) : AndroidViewModel(application) {

    enum class LoadState {
        IDLE, BUSY, DELETED
    }

    /**
     * Starts at IDLE; only deleteOfflineMap changes this value.
     */
    private val mutableState = MutableLiveData<LoadState>().apply { value = LoadState.IDLE }
    val state: LiveData<LoadState> get() = mutableState

    /**
     * Filled in asynchronously by loadFromBundle and stays null when no user map matches.
     */
    var mapTitle: String? = null
        private set

    private val mutableSnippetAndData = MutableLiveData<Pair<OtherSnippet, OfflineMapSnippetData>?>()
    val snippetAndData: LiveData<Pair<OtherSnippet, OfflineMapSnippetData>?> get() = mutableSnippetAndData

    /**
     * Every assignment republishes, even when the same object is assigned again. A null snippet,
     * or one whose data is not OfflineMapSnippetData, publishes null; otherwise the snippet is
     * published paired with its cast data.
     */
    private var mapSnippet: OtherSnippet? by Delegates.observable(null) { _, _, newValue ->
        mutableSnippetAndData.value =
            if (newValue == null || newValue.data !is OfflineMapSnippetData) null else Pair(
                newValue,
                newValue.data as OfflineMapSnippetData
            )
    }

    /**
     * Read from the published pair rather than from the backing snippet, so it is null whenever
     * that pair is null.
     */
    val mapSnippetId: String?
        get() = snippetAndData.value?.first?.id

    fun loadFromBundle(bundle: Bundle?) {
        // Only the first call reads the bundle; later calls keep the current, possibly edited,
        // snippet.
        if (mapSnippet != null) {
            return
        }

        // Throws IllegalArgumentException when the bundle is null, lacks the ooi_snippet entry or
        // holds another snippet kind. The following require also rejects an OtherSnippet whose
        // data is not offline map data.
        mapSnippet = requireNotNull(bundle?.let { BundleUtils.getOoiSnippet(it, "ooi_snippet") } as? OtherSnippet) {
            "Must be started with a valid OfflineMapSnippet"
        }
        require(mapSnippet?.data is OfflineMapSnippetData) { "Must be started with a valid OfflineMapSnippet" }

        // Inside the observeOnce callback, the title is taken from the first user map whose name
        // equals the snippet's map config name.
        UserMapLiveData.factory.create(getApplication()).observeOnce { mapSelector ->
            val data = mapSnippet?.data as? OfflineMapSnippetData
            mapTitle = mapSelector?.maps?.firstOrNull { it.name == data?.offlineMap?.mapConfig?.name }?.title

            // reassign so that observers get notified about the resolved title
            mapSnippet = mapSnippet
        }
    }

    fun updateTitle(newTitle: String) {
        if (mapSnippet == null) {
            return
        }

        // Loads the stored map by snippet id and saves a copy carrying the new title. Only when
        // that update yields a map is its saved title copied into a rebuilt snippet.
        RepositoryManager.instance(getApplication()).offlineMaps.load(mapSnippet?.id)?.async { map ->
            RepositoryManager.instance(getApplication()).offlineMaps
                .update(map?.newBuilder()?.title(newTitle)?.build())
                ?.async { map ->
                    if (map != null) {
                        mapSnippet = mapSnippet?.newBuilder()?.title(map.title)?.build()
                    }
                }
        }
    }

    fun removeLocalCopy() {
        val data = mapSnippet?.data as? OfflineMapSnippetData

        // Only data with a local id has a copy to remove. The data is then rebuilt with the same
        // map and source patterns but a null local id.
        if (data != null && data.localOfflineMapId != null) {
            OfflineMapManager.remove(getApplication(), data.offlineMap)

            mapSnippet = mapSnippet?.newBuilder()?.data(
                OfflineMapSnippetData.builder()
                    .offlineMap(data.offlineMap)
                    .localOfflineMapSourcesRegularExpressions(data.localOfflineMapSourcesRegularExpressions)
                    .localOfflineMapId(null)
                    .build()
            )?.build()
        }
    }

    fun deleteOfflineMap() {
        // BUSY is set synchronously before the async delete. The state becomes DELETED only when
        // exactly one entry comes back; any other count or a null list returns it to IDLE.
        mutableState.value = LoadState.BUSY

        val id = mapSnippet?.id
        RepositoryManager.instance(getApplication()).offlineMaps.deleteByIds(listOf(id))?.async { list ->
            mutableState.value = if (list?.size == 1) LoadState.DELETED else LoadState.IDLE
        }
    }

    fun onDownloadStateChanged(offlineDownloadState: DownloadState) {
        // Events for another map are ignored; for example, event id a with snippet id b returns
        // here. An event with no map id is treated as concerning this snippet, and the load falls
        // back to the snippet's id.
        if (offlineDownloadState.offlineMapId != null && offlineDownloadState.offlineMapId != mapSnippet?.id) {
            return
        }

        val mapSnippetData = mapSnippet?.data as? OfflineMapSnippetData ?: return
        RepositoryManager.instance(getApplication()).offlineMaps.load(offlineDownloadState.offlineMapId ?: mapSnippet?.id)
            .async { map ->
                if (map != null) {
                    // Keeps the existing source patterns but replaces the map with the freshly
                    // loaded one and sets the local id to the event's region id as text.
                    mapSnippet = mapSnippet?.newBuilder()?.data(
                        OfflineMapSnippetData.builder()
                            .localOfflineMapSourcesRegularExpressions(mapSnippetData.localOfflineMapSourcesRegularExpressions)
                            .offlineMap(map)
                            .localOfflineMapId(offlineDownloadState.regionId.toString())
                            .build()
                    )?.build()
                }
            }
    }

}
