/*
 * Keeps the state behind a map screen and turns it into one observable value. The state is a keyed
 * map of snippets with their features, a keyed map of segments, a keyed map of detailed objects,
 * and the selected snippet. The selection methods set the selected snippet and a camera target at
 * once. Some of them then start async loads that refine the selection later, and they set the load
 * state to BUSY and then IDLE. Each change to the four sources rebuilds a MapData in a
 * MediatorLiveData, which the screen reads through mapContent.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.zendelix.geocode.CacheGeoPlaceSource
import com.zendelix.geocode.TimeoutProvider
import com.zendelix.geocode.GeoAddress
import com.zendelix.geocode.GeoPlaceResolverBuilder
import com.zendelix.geocode.ReverseGeocoder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.livedata.CameraTargetHolder
import com.zendelix.showcase.livedata.MapContentLiveData
import com.zendelix.showcase.framework.OoiSnippetFactory
import com.zendelix.showcase.framework.membership.toLocation
import com.zendelix.showcase.map.icon.FeatureFactory
import com.zendelix.showcase.map.icon.MapContent
import com.zendelix.showcase.map.icon.MapFeature
import com.zendelix.showcase.map.icon.MapPointFactory

open class MapSnippetViewModel(application: Application) : AndroidViewModel(application) {

    protected val oax: OAX = OAX(application)

    /**
     * Reverse geocoder used by addContextualSnippet to add an address to a snippet. It is built
     * from two sources, added in this order: a network reverse geocoder with fixed timeouts, then
     * a cache.
     */
    private val requestBuilder: GeoPlaceResolverBuilder = GeoPlaceResolverBuilder.create()
        .withSource(ReverseGeocoder(RequestTimeouts()))
        .withSource(CacheGeoPlaceSource())

    protected val snippetSet: MutableSet<OoiSnippet> = mutableSetOf()

    private val snippetMapData: MutableLiveData<Map<OoiSnippet, List<MapFeature>?>> = MutableLiveData()
    private val selectedSnippetData: MutableLiveData<OoiSnippet?> = MutableLiveData()
    private val segmentMapData: MutableLiveData<Map<Segment, List<MapFeature>?>> = MutableLiveData()
    private val detailedMapData: MutableLiveData<Map<OoiDetailed, List<MapFeature>?>> = MutableLiveData()
    private val mapContentData: LiveData<MapData>
    private val cameraTargetData: CameraTargetHolder<CameraTarget> = CameraTargetHolder()
    /**
     * Starts as IDLE, so observers see a defined state before any request has run.
     */
    private val loadStateData: MutableLiveData<LoadState> = MutableLiveData<LoadState>().apply { value = LoadState.IDLE }

    /**
     * Created on the first read of mapLayer and released in onCleared. It stays null if mapLayer
     * is never read.
     */
    private var mapLayerRepository: MapContentLiveData? = null

    val mapContent: LiveData<MapData>
        get() = mapContentData

    val cameraTarget: LiveData<CameraTarget>
        get() = cameraTargetData

    val loadState: LiveData<LoadState>
        get() = loadStateData

    /**
     * Gets the shared instance lazily and starts it only on the first read. Later reads return the
     * same object.
     */
    val mapLayer: LiveData<com.zendelix.showcase.map.icon.MapContent>
        get() {
            if (mapLayerRepository == null) {
                mapLayerRepository = MapContentLiveData.getInstance(getApplication()).also { it.start() }
            }
            return mapLayerRepository!!
        }

    /**
     * Protected accessors that give subclasses the mutable holders behind the read-only loadState
     * and cameraTarget.
     */
    protected val loadStateLiveData: MutableLiveData<LoadState>
        get() = loadStateData

    protected val cameraTargetLiveData: CameraTargetHolder<CameraTarget>
        get() = cameraTargetData

    /**
     * A one-time read of the current selection, null when nothing is selected. Unlike the LiveData
     * properties, it cannot be observed.
     */
    val selectedSnippet: OoiSnippet?
        get() = selectedSnippetData.value

    /**
     * Fully synchronous: the snippet and camera point both come from the suggestion itself, with
     * no network call.
     */
    fun selectCoordinate(coordinateSuggestion: CoordinateSuggestion) {
        val snippet = OoiSnippetFactory.fromCoordinateSuggestion(coordinateSuggestion)
        selectedSnippetData.value = snippet
        cameraTargetData.value = CameraTarget(MapPointFactory.fromSuggestion(coordinateSuggestion))
    }

    fun selectLocation(locationSuggestion: LocationSuggestion) {
        val snippet = OoiSnippetFactory.fromLocationSuggestion(locationSuggestion)
        selectedSnippetData.value = snippet
        cameraTargetData.value = CameraTarget(MapPointFactory.fromSuggestion(locationSuggestion))
    }

    /**
     * Shows a snippet built from the suggestion at once, then replaces it with the loaded snippet
     * when that arrives. The camera uses the suggestion's bbox. Without a bbox it uses a one-point
     * box around the suggestion's point.
     */
    fun selectOoi(ooiSuggestion: OoiSuggestion) {
        val snippet = OoiSnippetFactory.fromOoiSuggestion(ooiSuggestion)
        selectedSnippetData.value = snippet
        cameraTargetData.value = CameraTarget(ooiSuggestion.bbox
            ?: BoundingBox.builder().points(CollectionUtils.wrap(ooiSuggestion.point)).build())

        // When offline, the suggestion-based snippet stays selected and the load state is not
        // touched.
        if (!ConnectivityUtils.isNetworkAvailable(getApplication())) return

        loadStateData.value = LoadState.BUSY
        oax.contents().loadOoiSnippet(ooiSuggestion.id).async(object : ResultListener<OoiSnippet?> {
            override fun onResult(loadedSnippet: OoiSnippet?) {
                loadStateData.value = LoadState.IDLE
                // Ignore the result if another snippet was selected in the meantime
                if (loadedSnippet != null && selectedSnippetData.value?.id == loadedSnippet.id) {
                    selectedSnippetData.value = loadedSnippet
                    cameraTargetData.value = CameraTarget(MapPointFactory.fromSnippet(loadedSnippet))
                }
            }
        })
    }

    /**
     * Two chained async steps. First the point is converted to coordinate items and a snippet
     * without an address is selected. If resolveAddress is set and the network is up, the address
     * is then looked up and the snippet is rebuilt with it. The load state goes back to IDLE on
     * whichever path ends the chain.
     */
    fun addContextualSnippet(point: ApiLocation, resolveAddress: Boolean = true, isSelected: Boolean = false) {
        loadStateData.value = LoadState.BUSY
        oax.platformData().convertCoordinate(point).async(object : ResultListener<List<CoordinatesItem>?> {
            override fun onResult(crsItems: List<CoordinatesItem>?) {
                // crsItems may be null here, and it is passed on as it is. The same list is reused
                // for the address-bearing rebuild below.
                val snippet = OoiSnippetFactory.fromLocation(getApplication(), point, null, isSelected, crsItems)
                selectedSnippetData.value = snippet
                cameraTargetData.value = CameraTarget(point)
                if (resolveAddress && ConnectivityUtils.isNetworkAvailable(getApplication())) {
                    // Runs the geocoder lookup as a Block through oax.util(), so the result comes
                    // back through a ResultListener.
                    oax.util().block(Block<GeoAddress?> { requestBuilder.lookup(snippet.point.toLocation()) })
                        .async(object : ResultListener<GeoAddress?> {
                            override fun onResult(address: GeoAddress?) {
                                address?.let {
                                    val updated = OoiSnippetFactory.fromLocation(getApplication(), snippet.point, it, isSelected, crsItems)
                                        .newBuilder().id(snippet.id).build()
                                    // If another snippet was selected while the address was
                                    // loading, the address is dropped so the newer selection is
                                    // not overwritten.
                                    if (selectedSnippetData.value?.id == updated.id) {
                                        selectedSnippetData.value = updated
                                    }
                                }
                                loadStateData.value = LoadState.IDLE
                            }
                        })
                } else {
                    loadStateData.value = LoadState.IDLE
                }
            }
        })
    }

    /**
     * Does nothing when the snippet has no point, so neither the selection nor the camera changes.
     * setCamera only controls the camera move.
     */
    fun addContextualSnippet(snippet: OoiSnippet, setCamera: Boolean = true) {
        if (snippet.point != null) {
            selectedSnippetData.value = snippet
            if (setCamera) {
                cameraTargetData.value = CameraTarget(snippet.point)
            }
        }
    }

    fun clearSnippet() {
        selectedSnippetData.value = null
    }

    val hasSelectedSnippet: Boolean
        get() = selectedSnippetData.value != null

    fun setSnippetData(snippetMap: Map<OoiSnippet, List<MapFeature>?>?, cameraBbox: BoundingBox? = null) {
        // The camera only moves when nothing was shown before
        val isInitial = snippetMapData.value.isNullOrEmpty()
        snippetMapData.value = snippetMap
        if (cameraBbox != null && isInitial) {
            cameraTargetData.value = CameraTarget(cameraBbox)
        }
    }

    fun setSnippetListData(snippets: List<OoiSnippet>?, cameraBbox: BoundingBox?) {
        // Each snippet is given null features. Equal snippets collapse into one key through toMap,
        // and the last one wins.
        val map = snippets?.map { it to null }?.toMap()
        setSnippetData(map, cameraBbox)
    }

    /**
     * Keeps the existing entries and overwrites the features of equal keys with the new ones.
     * Because no bbox is passed, the camera never moves.
     */
    fun mergeSnippets(snippets: Map<OoiSnippet, List<MapFeature>?>) {
        val currentMap = snippetMapData.value?.toMutableMap() ?: mutableMapOf()
        currentMap.putAll(snippets)
        setSnippetData(currentMap)
    }

    /**
     * Goes through mergeSnippets, so existing snippets stay. Only the given snippets have their
     * features set to null.
     */
    fun replaceSnippets(snippets: List<OoiSnippet>) {
        mergeSnippets(snippets.map { it to null }.toMap())
    }

    fun clearSnippets() {
        snippetMapData.value = null
    }

    fun setSegmentData(segmentMap: Map<Segment, List<MapFeature>?>?, cameraBbox: BoundingBox? = null) {
        // Same rule as setSnippetData: a bbox only moves the camera when no segments were present
        // before.
        val isInitial = segmentMapData.value.isNullOrEmpty()
        segmentMapData.value = segmentMap
        if (cameraBbox != null && isInitial) {
            cameraTargetData.value = CameraTarget(cameraBbox)
        }
    }

    fun clearSegments() {
        segmentMapData.value = null
    }

    fun setDetailedData(detailedMap: Map<OoiDetailed, List<MapFeature>?>?, cameraBbox: BoundingBox? = null) {
        // Same rule as setSnippetData: the bbox only moves the camera when no detailed objects
        // were present before.
        val isInitial = detailedMapData.value.isNullOrEmpty()
        detailedMapData.value = detailedMap
        if (cameraBbox != null && isInitial) {
            cameraTargetData.value = CameraTarget(cameraBbox)
        }
    }

    fun setDetailedData(detailedObjects: List<OoiDetailed>?, cameraBbox: BoundingBox? = null) {
        val map = detailedObjects?.map { it to null }?.toMap()
        setDetailedData(map, cameraBbox)
    }

    /**
     * Always passes a null bbox, so this never moves the camera.
     */
    fun setDetailedObjects(detailedObjects: List<OoiDetailed>?) {
        setDetailedData(detailedObjects)
    }

    fun clearDetailed() {
        detailedMapData.value = null
    }

    /**
     * Each clear sets its own source, so while the mediator is observed it rebuilds MapData three
     * times, once per clear.
     */
    fun clearAll() {
        clearSnippets()
        clearSegments()
        clearDetailed()
    }

    /**
     * Copies the snippet map and then puts in the selected snippet with freshly created features.
     * If the selected snippet already equals a key, its features are replaced. For example,
     * {A→null} with A selected gives {A→features(A)}, while {A→null} with B selected gives
     * {A→null, B→features(B)}.
     */
    private fun buildContent(): MapData {
        val snippets = mutableMapOf<OoiSnippet, List<MapFeature>?>()
        snippetMapData.value?.let { snippets.putAll(it) }
        selectedSnippetData.value?.let { selected ->
            snippets[selected] = FeatureFactory.createFeatures(getApplication(), null, selected)
        }
        return MapData(snippets, segmentMapData.value, detailedMapData.value)
    }

    /**
     * Cancels the requests made through oax, so their listeners should not run after this point.
     * The map layer repository is released only if mapLayer created it.
     */
    override fun onCleared() {
        super.onCleared()
        oax.cancel()
        mapLayerRepository?.release()
    }

    /**
     * The values that loadState can hold.
     */
    enum class LoadState {
        IDLE,
        BUSY,
        ERROR
    }

    class MapData(
        val snippets: Map<OoiSnippet, List<MapFeature>?>?,
        val segments: Map<Segment, List<MapFeature>?>?,
        val detailedObjects: Map<OoiDetailed, List<MapFeature>?>?
    ) {
        /**
         * True only when all three maps are null or empty.
         */
        val isEmpty: Boolean
            get() = snippets.isNullOrEmpty() && segments.isNullOrEmpty() && detailedObjects.isNullOrEmpty()

        /** Adds this content to [state] as its snippet, segment and detailed layers. */
        fun addTo(state: MapContent.Snapshot): MapContent.Snapshot {
            // Mutates the given snapshot and returns the same object. Layers are added in this
            // order: snippets, then segments, then detailed objects.
            snippets?.forEach { (key, value) -> state.addSnippetLayer(key, value) }
            segments?.forEach { (key, value) -> state.addSegmentLayer(key, value) }
            detailedObjects?.forEach { (key, value) -> state.addDetailedLayer(key, value) }
            return state
        }
    }

    /**
     * The private primary constructor means a target is built with either a bbox or a center,
     * never with both set. The chosen value itself may still be null.
     */
    class CameraTarget private constructor(
        val bbox: BoundingBox?,
        val center: ApiLocation?
    ) {
        constructor(bbox: BoundingBox?) : this(bbox, null)
        constructor(center: ApiLocation?) : this(null, center)
    }

    /**
     * Gives the reverse geocoder a value of 5000 for both the connect and read timeouts.
     */
    private class RequestTimeouts : TimeoutProvider {
        override fun connectTimeout(): Int = 5000
        override fun readTimeout(): Int = 5000
    }

    /**
     * Property initializers and init blocks run in textual order. This block must stay below the
     * LiveData fields, because buildContent reads them and they would still be null if it ran
     * earlier.
     */
    init {
        val mediator = MediatorLiveData<MapData>()
        // Seeds the mediator so mapContent has a MapData value before any source changes.
        mediator.value = buildContent()
        mediator.addSource(snippetMapData, SnippetMapObserver(mediator, this))
        mediator.addSource(selectedSnippetData, SelectedSnippetObserver(mediator, this))
        mediator.addSource(segmentMapData, SegmentMapObserver(mediator, this))
        mediator.addSource(detailedMapData, DetailedMapObserver(mediator, this))
        mapContentData = mediator
    }

    /**
     * Each observer ignores its argument and rebuilds from all four sources. A change to any one
     * source therefore yields the full, current MapData.
     */
    private class SnippetMapObserver(
        private val mediator: MediatorLiveData<MapData>,
        private val viewModel: MapSnippetViewModel
    ) : Observer<Map<OoiSnippet, List<MapFeature>?>?> {
        override fun onChanged(snippetMap: Map<OoiSnippet, List<MapFeature>?>?) {
            mediator.value = viewModel.buildContent()
        }
    }

    /**
     * Fires for every selection change, including clearSnippet setting null. In that case the
     * rebuilt snippets no longer include the selection.
     */
    private class SelectedSnippetObserver(
        private val mediator: MediatorLiveData<MapData>,
        private val viewModel: MapSnippetViewModel
    ) : Observer<OoiSnippet?> {
        override fun onChanged(selected: OoiSnippet?) {
            mediator.value = viewModel.buildContent()
        }
    }

    /**
     * Rebuilds on segment changes, including clearSegments setting null.
     */
    private class SegmentMapObserver(
        private val mediator: MediatorLiveData<MapData>,
        private val viewModel: MapSnippetViewModel
    ) : Observer<Map<Segment, List<MapFeature>?>?> {
        override fun onChanged(segmentMap: Map<Segment, List<MapFeature>?>?) {
            mediator.value = viewModel.buildContent()
        }
    }

    /**
     * Rebuilds on detailed-object changes, including clearDetailed setting null.
     */
    private class DetailedMapObserver(
        private val mediator: MediatorLiveData<MapData>,
        private val viewModel: MapSnippetViewModel
    ) : Observer<Map<OoiDetailed, List<MapFeature>?>?> {
        override fun onChanged(detailedMap: Map<OoiDetailed, List<MapFeature>?>?) {
            mediator.value = viewModel.buildContent()
        }
    }
}
