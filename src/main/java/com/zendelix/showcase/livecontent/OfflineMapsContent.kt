/*
 * Answers questions about a fixed list of offline map snippets: which are downloaded, which cover
 * a tile template and area, what royalties apply, and how to draw them on the map. A snippet
 * counts as downloaded when its OfflineMapSnippetData carries a local offline map id. Most queries
 * filter or search offlineMapSnippets, while selectedMap supplies the highlighted base map and the
 * royalty table. OOI ids are turned into map ids through offlineIdCollection before any snippet
 * lookup. Map features are built once and then reused from a per-instance cache.
 */
package com.zendelix.showcase.livecontent

import com.zendelix.sdk.api.sync.OfflineMapsRepository
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.objects.project.map.MapRoyalty
import com.zendelix.showcase.map.icon.FeatureFactory
import com.zendelix.showcase.map.icon.MapFeature
import com.zendelix.showcase.map.layers.SelectedMap
import java.util.HashMap
import java.util.Objects

class OfflineMapsContent internal constructor(
    private val selectedMap: SelectedMap,
    private val offlineMapSnippets: List<OoiSnippet>,
    private val offlineIdCollection: OfflineMapsRepository.OfflineIdCollection
) {

    /**
     * Filled by the first featuresByOoi call and returned as is by every later call on this
     * instance.
     */
    private var featureCache: Map<OoiSnippet, List<MapFeature>>? = null

    fun snippets(): List<OoiSnippet> = offlineMapSnippets

    private fun downloadedSnippets(): List<OoiSnippet> =
        offlineMapSnippets.filter { isDownloaded(it) }

    /**
     * Builds features only for downloaded snippets; a snippet whose factory call returns null gets
     * no entry in the map.
     */
    fun featuresByOoi(): Map<OoiSnippet, List<MapFeature>> {
        return featureCache ?: run {
            // May be null when no base map is selected; a null name then equals a null offline map
            // name below, and the feature ids below embed the text null.
            val selectedMapName = selectedMap.baseMap()?.name
            val map = HashMap<OoiSnippet, List<MapFeature>>()
            offlineMapSnippets.forEach { ooiSnippet ->
                if (isDownloaded(ooiSnippet)) {
                    // Null unless the snippet is an OtherSnippet carrying OfflineMapSnippetData
                    // with a configured map name.
                    val offlineMapName = (ooiSnippet as? OtherSnippet)
                        ?.let { it.data as? OfflineMapSnippetData }
                        ?.offlineMap
                        ?.mapConfig
                        ?.name

                    // The snippet whose map name equals the selected base map gets the first color
                    // at opacity 0.6, all others the second at 0.25. Each feature then gets an id
                    // made of snippet id, selected map name and index, e.g. snippet abc, map
                    // winter, third feature gives abc_winter_2, keeping ids distinct within one
                    // snippet.
                    FeatureFactory.createColoredFeatures(
                        ooiSnippet,
                        if (offlineMapName == selectedMapName) "#DC2017" else "#707070",
                        if (offlineMapName == selectedMapName) 0.6f else 0.25f,
                    )?.let { features ->
                        map[ooiSnippet] = features.mapIndexed { index, feature ->
                            feature
                                .toBuilder()
                                .setId("${ooiSnippet.id}_${selectedMapName}_$index")
                                .build()
                        }
                    }
                }
            }
            featureCache = map
            map
        }.orEmpty()
    }

    /**
     * Returns all available offline maps for [templateUrl] that are covering at least partially [boundingBox].
     */
    fun snippetsFor(templateUrl: String, boundingBox: BoundingBox): List<OoiSnippet> {
        val offlineMaps: MutableList<OoiSnippet?> = mutableListOf()
        // Keeps snippets that are offline-map OtherSnippets, have a bounding box intersecting the
        // requested box, and list a source pattern found in templateUrl.
        offlineMapSnippets.forEach { offlineMapSnippet ->
            val have = if (offlineMapSnippet is OtherSnippet
                && offlineMapSnippet.data?.type == OtherSnippetData.Type.OFFLINE_MAP
            ) {
                val offlineMapSnippetData = offlineMapSnippet.data as? OfflineMapSnippetData

                // Only the first intersecting box is looked for; it just gates the pattern check.
                val box = offlineMapSnippetData?.offlineMap?.boundingBoxes?.firstOrNull { bbox ->
                    bbox.intersects(boundingBox)
                }
                val have = if (box != null) {
                    val localOfflineMapsRegularExpressions = offlineMapSnippetData?.localOfflineMapSourcesRegularExpressions
                        ?: listOf()

                    // Each pattern is compiled case-insensitively and may match anywhere in
                    // templateUrl, so the pattern tiles matches a URL containing /Tiles/; the
                    // matched pattern serves only as a non-null flag.
                    localOfflineMapsRegularExpressions.firstOrNull { regex ->
                        Regex(regex, RegexOption.IGNORE_CASE).containsMatchIn(templateUrl)
                    }
                }
                else {
                    null
                }
                have
            }
            else {
                null
            }
            if (have != null) {
                offlineMaps.add(offlineMapSnippet)
            }
        }
        return offlineMaps.filterNotNull()
    }

    fun royaltiesFor(templateUrl: String): List<MapRoyalty> {
        // Takes the first royalty entry, in the map's iteration order, whose key used as a
        // case-insensitive pattern occurs in templateUrl; with no match the result is an empty
        // list.
        val mapRoyalties = selectedMap.mapRoyalties().entries.firstOrNull { entry ->
            Regex(entry.key, RegexOption.IGNORE_CASE).containsMatchIn(templateUrl)
        }

        return mapRoyalties?.value ?: listOf()
    }

    /**
     * Returns whether the given OOI id is available offline.
     */
    fun isOfflineAvailable(ooiId: String): Boolean {
        // False when the OOI id has no map id, or when that map id names no downloaded snippet.
        val mapId = offlineIdCollection.getMapId(ooiId)
        return mapId?.let { id ->
            isAvailableOffline(id)
        } ?: false
    }

    /**
     * Returns whether the given map is available offline.
     */
    fun isAvailableOffline(id: String): Boolean {
        // Only the first snippet with a matching id is checked.
        return offlineMapSnippets.firstOrNull { it.id == id }?.let { snippet -> isDownloaded(snippet) } ?: false
    }

    private fun isDownloaded(snippet: OoiSnippet): Boolean {
       // Any other snippet type or data kind, or a missing local id, counts as not downloaded.
       return ((snippet as? OtherSnippet)?.data as? OfflineMapSnippetData)?.localOfflineMapId != null
    }

    /**
     * Returns the map count, by default only of downloaded maps.
     */
    fun count(onlyDownloaded: Boolean = true): Int {
        // For example, five snippets with two downloaded give 2 by default and 5 with
        // onlyDownloaded set to false.
        return (if (onlyDownloaded) downloadedSnippets() else offlineMapSnippets).size
    }

    /**
     * Returns the map markers, by default only of downloaded maps.
     */
    fun markers(onlyDownloaded: Boolean = true): List<MapMarker> {
        // Snippets without a bounding box, map name or map style yield no marker, so the list can
        // be shorter than count for the same flag.
        return (if (onlyDownloaded) downloadedSnippets() else offlineMapSnippets).mapNotNull { snippet ->
            if (onlyDownloaded && !isDownloaded(snippet)) {
                null
            }
            else {
                (snippet as? OtherSnippet)?.bbox?.let { bbox ->
                    val osd = (snippet as? OtherSnippet)?.data as? OfflineMapSnippetData

                    val baseMapName = osd?.offlineMap?.mapConfig?.name
                    val baseMapStyleName = osd?.offlineMap?.mapConfig?.style
                    if (baseMapName != null && baseMapStyleName != null) {
                        MapMarker(
                            baseMapName,
                            baseMapStyleName,
                            bbox
                        )
                    }
                    else {
                        null
                    }
                }
            }
        }
    }

    /**
     * Same lookup chain as isOfflineAvailable, but returns the local id itself, or null at the
     * first missing step.
     */
    fun localOfflineMapId(ooiId: String): String? {
        return offlineIdCollection.getMapId(ooiId)?.let { mapId ->
            offlineMapSnippets.firstOrNull { it.id == mapId }
                ?.let { it as? OtherSnippet }
                ?.let { it.data as? OfflineMapSnippetData }
                ?.localOfflineMapId
        }
    }

    /**
     * Holds one marker: the offline map's base map name and style plus the snippet's bounding box.
     */
    class MapMarker(
        val baseMapName: String,
        val baseMapStyleName: BaseMapStyle.Name,
        val bbox: BoundingBox
    )

    /**
     * Equality and hash use only the snippet list, so instances with different selected maps or id
     * collections compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) true else if (other == null || javaClass != other.javaClass) false else offlineMapSnippets == (other as OfflineMapsContent).offlineMapSnippets
    }

    override fun hashCode(): Int {
        return Objects.hash(offlineMapSnippets)
    }

    companion object
}
