/*
 * Collects height and label tile names for requested areas and downloads them in one blocking
 * pass. queueTilesForBounds adds names to two sets, and syncPendingTiles passes those sets to
 * HeightProvider and LabelProvider and merges the two download streams. Progress, cancellation and
 * the final outcome go through the optional SyncStatus given to setSyncStatus. shouldSync and
 * markSynced keep a last-sync time in SharedPreferences, and shouldSync also honours a
 * sync_forbidden flag.
 */
package com.zendelix.sync

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.height.HeightProvider
import com.zendelix.label.LabelProvider
import com.zendelix.core.geometry.BoundingRectangle
import com.zendelix.core.download.SyncPredicate
import rx.functions.Func1

class TileSyncManager(context: Context) {

    private val appContext: Context = context.applicationContext
    private val heightTileNames: HashSet<String> = HashSet()
    private var labelTileNames: HashSet<String> = HashSet()
    /**
     * Margin around each queued rectangle; expandBy receives 32000 * 1.1 = 35200.
     */
    private var rangeLimit: Int = 32 * 1000
    private var currentStatus: SyncStatus? = null

    private var prefs  : SharedPreferences = context.getSharedPreferences("sync_preferences", Context.MODE_PRIVATE)

    /**
     * Both provider singletons get the context when this object is built, before any lookup or
     * download here.
     */
    init {
        // Initialise the tile providers with the context
        HeightProvider.getInstance().setApplicationContext(context)
        LabelProvider.getInstance().setApplicationContext(context)
    }

    fun getSyncStatus(): SyncStatus? {
        return currentStatus
    }

    fun setSyncStatus(status: SyncStatus?) {
        this.currentStatus = status
    }

    fun queueTilesForBounds(minLat: Double, minLon: Double, maxLat: Double, maxLon: Double) {
        // Arguments go in the order max latitude, max longitude, min latitude, min longitude.
        val boundingBox =   BoundingRectangle(maxLat, maxLon, minLat, minLon).expandBy(rangeLimit * 1.1);

        val heightTiles = HeightProvider.getTileNamesForRectangle(boundingBox)
        // The sets accumulate across calls, so overlapping areas queue each tile name only once.
        heightTileNames.addAll(heightTiles)
        val labelTiles = LabelProvider.getTileNamesForRectangle(boundingBox)
        labelTileNames.addAll(labelTiles)
    }

    fun pendingTileCount(): Int {
        return 0 + heightTileNames.size + labelTileNames.size
    }

    fun shouldSync(): Boolean {
        var forbidden = prefs.getBoolean("sync_forbidden", false)
        if (forbidden) {
            return false
        }
        val now = System.currentTimeMillis()
        val lastSync = prefs.getLong("sync_time", 0)
        // With no stored sync_time the default 0 makes this true, so the first check syncs. After
        // markSynced, more than 10000 ms must pass.
        if (now - lastSync > 10000) {
            return true
        }
        return false
    }

    fun markSynced() {
        prefs.edit().putLong("sync_time", System.currentTimeMillis()).apply()
    }

    /**
     * Both downloads share one pair of counters, so onProgress reports the combined count of
     * finished height and label tiles. Cancellation is checked through currentStatus, and with no
     * status object set nothing is cancelled.
     */
    fun syncPendingTiles() : Boolean {

        var downloadSuccessCount = 0
        var downloadErrorCount = 0

        // The call returns only after the merged stream completes, blocking the calling thread.
        HeightProvider.getInstance().downloadTiles(heightTileNames, false,
            object : SyncPredicate {
                override fun isCancelled(): Boolean {
                    return currentStatus?.isCancelled() ?:false
                }
            }).map(object : Func1<Any?, Any?> {
            override fun call(o: Any?): Any? {
                // Any emission other than true, including null, counts as an error.
                if (o as Boolean? == true) {
                    ++downloadSuccessCount
                } else {
                    ++downloadErrorCount
                }
                if (currentStatus != null) {
                    currentStatus!!.onProgress(downloadSuccessCount + downloadErrorCount)
                    return Unit
                }
                return null
            }
        }).mergeWith(LabelProvider.getInstance().downloadTiles(labelTileNames, false,
            object : SyncPredicate {
                override fun isCancelled(): Boolean {
                    return currentStatus?.isCancelled() ?:false
                }
            }).map(object : Func1<Any?, Any?> {
            override fun call(o: Any?): Any? {
                if (o as Boolean? == true) {
                    ++downloadSuccessCount
                } else {
                    ++downloadErrorCount
                }
                if (currentStatus != null) {
                    currentStatus!!.onProgress(downloadSuccessCount + downloadErrorCount)
                    return Unit
                }
                return null
            }
        })
        ).toBlocking().subscribe()


        // A single failed tile makes the whole sync report failure.
        if (downloadErrorCount <= 0) {
            if (currentStatus != null) {
               currentStatus!!.onSuccess()
            }
            return true
        } else{
            if (currentStatus != null) {
                currentStatus!!.onError()
            }
            return false
        }


    }
}
