/*
 * Decides per map tile whether tile data is expected, using a per-name tile index fetched lazily
 * over the network. Callers register a URL and optional bounding box under a name, then ask
 * checkAvailability for each tile. The first query on an entry starts an asynchronous fetch and
 * answers YES until the parsed index is stored. After that, tiles are looked up by zoom, row and
 * column ranges, and anything not listed falls back to a bounding-box test that answers EMPTY or
 * NO.
 */
package com.zendelix.showcase.map.layers

import android.os.Handler
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.Block
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.map.MapTile
import com.zendelix.showcase.framework.Logger
import okhttp3.HttpUrl
import java.util.concurrent.TimeUnit

object TileList {
    
    enum class TileAvailability {
        YES, NO, EMPTY
    }

    /**
     * Shared, process-wide registry of entries keyed by tile list name.
     */
    private val tileLists: MutableMap<String, TileListEntry> = mutableMapOf()

    init {
        Logger.log(javaClass.name, "TileList initialized")
    }

    @JvmStatic
    fun register(url: HttpUrl, name: String, box: BoundingBox?) {
        Logger.log(javaClass.name, "Added tileList for $name: $url")
        // Registering the same name again replaces the entry, which discards any index already
        // loaded.
        tileLists[name] = TileListEntry(url, name, box)
    }

    @JvmStatic
    fun checkAvailability(oa: OAX, tile: MapTile, tileListName: String): TileAvailability {
        // Names that were never registered are treated as always available.
        return tileLists[tileListName]?.getAvailability(oa, tile) ?: TileAvailability.YES
    }

    private class TileListEntry(
        private val url: HttpUrl,
        private val name: String,
        private val boundingBox: BoundingBox?
    ) {
        private var index: TileIndex? = null
        /**
         * Set while a fetch is in flight, so each query made during that time does not start
         * another request.
         */
        private var requested: Boolean = false

        /**
         * Once an index is present every path returns inside the let block, so no later fetch
         * happens for this entry.
         */
        fun getAvailability(oa: OAX, tile: MapTile): TileAvailability {
            index?.let {
                if (it.tileIndex.isEmpty()) return TileAvailability.NO
                if (tile.zoom < it.minZoom) return TileAvailability.NO

                // climb up to the deepest zoom level covered by the index
                var levelUpTile = tile
                while (levelUpTile.zoom > it.maxZoom) levelUpTile = levelUpTile.parent

                // For example, with maxZoom 14 a zoom-16 tile is looked up as its zoom-14
                // ancestor, but bounds are still tested on the original tile.
                val yList = it.tileIndex[levelUpTile.zoom.toString()] ?: return checkBounds(tile, boundingBox)
                val xList = yList[levelUpTile.y.toString()] ?: return checkBounds(tile, boundingBox)

                xList.forEach { intArray ->
                    if (intArray.size == 2 && levelUpTile.x >= intArray.first() && levelUpTile.x <= intArray.last())
                        return TileAvailability.YES
                }
                return checkBounds(tile, boundingBox)
            }

            // index === null
            if (!requested) {
                requested = true
                fetchTileList(oa, url, name)
            }
            return TileAvailability.YES
        }

        /**
         * Tiles outside the index are EMPTY when they overlap the box or no box is set,
         * otherwise NO.
         */
        private fun checkBounds(tile: MapTile, box: BoundingBox?): TileAvailability {
            return box?.let {
                val t = tile.boundingBox
                // The rectangle overlap test includes the edges, so a tile that only touches the
                // box counts as overlapping.
                if (t.southWest.latitude <= it.northEast.latitude && t.northEast.latitude >= it.southWest.latitude &&
                        t.southWest.longitude <= it.northEast.longitude && t.northEast.longitude >= it.southWest.longitude) {
                    TileAvailability.EMPTY
                } else TileAvailability.NO
            } ?: TileAvailability.EMPTY
        }

        private fun fetchTileList(oa: OAX, url: HttpUrl, name: String) {
            // Up to 14 days of stale cached data is accepted, and stale data is used when the
            // network fails.
            val cachingOptions = CachingOptions.builder()
                    .maxStale(TimeUnit.DAYS.toSeconds(14).toInt())
                    .allowStaleDataBeforeFailing(true)
                    .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                    .tag("TileList:${name}")
                    .build()
            oa.util().tileList(url, cachingOptions)
                    .chainOptional { oa.util().block(Block { it?.parseTileList() }) }
                    .async(ResultListener { result: TileIndex? ->
                        index = result ?: index // keep old list on error

                        // prevent spamming on long running failures
                        Handler().postDelayed({ requested = false }, 2000)
                    })
        }

        private fun ObjectNode.parseTileList(): TileIndex {
            // Starting values above and below any real zoom; if no numeric zoom key exists,
            // minZoom stays 20 and maxZoom stays 0.
            var minZoom = 20
            var maxZoom = 0
            val tileIndex = mutableMapOf<String, Map<String, Array<Array<Int>>>>()

            path("all").run {
                if (!isMissingNode) {
                    // Non-numeric zoom keys are still stored, but they do not move the zoom
                    // bounds.
                    fields().forEach { (zoomStr, yValuesTileNode) ->
                        zoomStr.toIntOrNull()?.let {
                            minZoom = minOf(minZoom, it)
                            maxZoom = maxOf(maxZoom, it)
                        }
                        val yTileList = mutableMapOf<String, Array<Array<Int>>>()
                        if (yValuesTileNode.isObject) {
                            yValuesTileNode.fields().forEach { (yStr, xLists) ->
                                val xTileArray = arrayListOf<Array<Int>>()
                                if (xLists.isArray) {
                                    xLists.forEach { array ->
                                        val xTileRange = arrayListOf<Int>()
                                        if (array.isArray) {
                                            array.forEach { x ->
                                                xTileRange.add(x.asInt())
                                            }
                                        }
                                        // Non-array entries become empty ranges, which the lookup
                                        // ignores.
                                        xTileArray.add(xTileRange.toTypedArray())
                                    }
                                }
                                yTileList[yStr] = xTileArray.toTypedArray()
                            }
                        }
                        tileIndex[zoomStr] = yTileList
                    }
                }
            }
            return TileIndex(tileIndex, minZoom, maxZoom)
        }
    }

    /**
     * Maps a zoom string to row strings, and each row to its list of x ranges.
     */
    private class TileIndex(
        val tileIndex: Map<String, Map<String, Array<Array<Int>>>>,
        val minZoom: Int,
        val maxZoom: Int
    )
}
