/*
 * Keeps one MapContent value built from several separately loaded feature groups. refresh starts
 * all loads together, and each result replaces only its own field before calling publish. publish
 * rebuilds the whole MapContent from the current fields, so the value fills in piece by piece as
 * answers arrive. Loads tied to the viewport drop results for a box that is no longer current, and
 * changes to the offline maps also republish.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.Context
import com.zendelix.framework.ArgLazy
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.BuddyBeaconRepositoryQuery
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.livecontent.AlertFeatures
import com.zendelix.showcase.livecontent.AudioGuideFeatures
import com.zendelix.showcase.livecontent.AvalancheFeatures
import com.zendelix.showcase.livecontent.BuddyBeaconFeatures
import com.zendelix.showcase.livecontent.OfflineMapsContent
import com.zendelix.showcase.livecontent.OoiFeatures
import com.zendelix.showcase.livecontent.WebcamsContent
import com.zendelix.showcase.map.icon.MapContent
import com.zendelix.showcase.map.icon.MapFeature

/**
 * The live content of the main map for the area in view: webcams, alerts and audio guides from the
 * map API, the avalanche reports, the offline maps, the beacons of the people I follow and, with My Map on, my own content. It reloads when the view moves ([updateViewport]) or on [refresh].
 */
class MapContentLiveData private constructor(application: Application) : CompositeLiveData<MapContent>(application) {

    /**
     * Offline maps come from their own LiveData; the source added in init republishes whenever it
     * changes.
     */
    private val offlineMaps = OfflineMapsLiveData[application]
    private val preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Null until the first updateViewport; while it is null, refresh loads only the content that
     * isn't tied to an area.
     */
    private var viewport: BoundingBox? = null
    /**
     * These start empty, so publish can build a value before any load has answered.
     */
    private var webcams = WebcamsContent(emptyList())
    private var alerts = AlertFeatures(emptyList())
    private var audioGuides = AudioGuideFeatures(emptyList())
    private var beacons = BuddyBeaconFeatures(emptyList())
    private var avalancheReports = AvalancheFeatures(emptyList())
    private var myMap = OoiFeatures(emptyList())

    val offlineMapItems: List<OfflineMapsContent.MapMarker>?
        get() = offlineMaps.value?.markers()

    /** Whether the user's own content (My Map) is shown; the switch checks access before. */
    val isMyMapEnabled: Boolean
        get() = preferences.getBoolean(KEY_MY_MAP, false)

    init {
        addSource(offlineMaps) { publish() }
    }

    fun setMyMapEnabled(enabled: Boolean) {
        // Stored before refreshing, because refresh reads the flag back from preferences.
        preferences.edit().putBoolean(KEY_MY_MAP, enabled).apply()
        refresh()
    }

    fun start() = register()

    fun release() = unregister()

    /** The map shows [box] at zoom [zoom]; content is loaded for it when it changed. */
    fun updateViewport(zoom: Double, box: BoundingBox) {
        // A box equal to the current one skips the reload, so repeated reports of the same area
        // don't fetch again.
        if (box == viewport) return
        viewport = box
        refresh()
    }

    override fun refresh() {
        // Beacons, avalanche reports and My Map don't depend on the viewport, so they load on
        // every refresh.
        RepositoryManager.instance(context).buddyBeacon.loadBuddyBeacons(BuddyBeaconRepositoryQuery.builder().build()).async(ResultListener { result: List<BuddyBeacon>? ->
            beacons = BuddyBeaconFeatures(result)
            publish()
        })
        oaxClient.avalancheReport().loadAvalancheReportSnippets(AvalancheReportQuery.builder().count(100).build()).async(ResultListener { result: List<AvalancheReportSnippet>? ->
            avalancheReports = AvalancheFeatures(result)
            publish()
        })
        // With My Map off, the old features are dropped at once and vanish at the next publish.
        if (!isMyMapEnabled) myMap = OoiFeatures(emptyList())
        else RepositoryManager.instance(context).myMap.loadOois(MyMapRepositoryQuery.builder().build()).async(ResultListener { result: List<OoiDetailed>? ->
            if (!isMyMapEnabled) return@ResultListener
            // Reached only if My Map was still on when the result came; a result arriving after it
            // was switched off is dropped above, so it can't bring the layer back.
            myMap = OoiFeatures(result)
            publish()
        })
        // Without a viewport, this publishes straight away so an emptied My Map takes effect; the
        // map API loads below need a box.
        val box = viewport ?: return publish()
        val query = MapQuery.builder().boundingBox(box).build()
        val map = oaxClient.map()
        map.loadWebcamSnippets(query).async(ResultListener { result: List<WebcamSnippet>? ->
            if (box != viewport) return@ResultListener
            // Reached only while box, captured for this call, is still the viewport. An answer for
            // an area the map has left is dropped, and the newer refresh publishes its own. A null
            // result counts as empty and clears the layer.
            webcams = WebcamsContent(result.orEmpty())
            publish()
        })
        map.loadAlerts(query).async(ResultListener { result: List<OoiDetailed>? ->
            if (box != viewport) return@ResultListener
            alerts = AlertFeatures(result.orEmpty())
            publish()
        })
        map.loadAudioGuides(query).async(ResultListener { result: List<OoiDetailed>? ->
            if (box != viewport) return@ResultListener
            audioGuides = AudioGuideFeatures(result.orEmpty())
            publish()
        })
    }

    private fun publish() {
        // Groups are merged in this order, so for equal keys the later group wins; for example, a
        // My Map entry replaces an offline-map entry.
        val snippets = HashMap<OoiSnippet, List<MapFeature>?>()
        snippets.putAll(webcams.features(context))
        offlineMaps.value?.featuresByOoi()?.let { snippets.putAll(it) }
        snippets.putAll(beacons.buildFeatures(context))
        snippets.putAll(avalancheReports.buildFeatures(context))
        snippets.putAll(myMap.buildFeatures(context))
        val detailed = HashMap<OoiDetailed, List<MapFeature>?>()
        detailed.putAll(alerts.buildFeatures(context))
        detailed.putAll(audioGuides.buildFeatures(context))
        // The new content is given the previous value through keepPageLayers before it replaces
        // that value.
        value = MapContent(snippets, emptyMap(), detailed, offlineMapItems).also { it.keepPageLayers(value) }
    }

    companion object : ArgLazy<MapContentLiveData, Application>(::MapContentLiveData) {
        private const val PREFERENCES = "map_content"
        private const val KEY_MY_MAP = "my_map_enabled"
    }
}
