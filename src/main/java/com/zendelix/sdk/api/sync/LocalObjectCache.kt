/*
 * Stores snippet and detailed objects as JSON in a Couchbase-backed store and returns them only
 * while their stored last-modified timestamp matches the one held for that backend id in the
 * inherited timestampMapping. Entries are keyed by display option and backend id, so one object
 * can be stored once per display option. Each write runs in one batch that also trims the store to
 * 1000 objects and compacts the database about every five days. If the store cannot be opened,
 * both cache and load do nothing.
 */
package com.zendelix.sdk.api.sync

import android.content.Context
import com.zendelix.sdk.TimestampObjectCache
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.store.CouchbaseStore
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.TimestampUtils
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

/**
 * A cache of data source objects stored in a local Couchbase database.
 */
@Suppress("DEPRECATION", "deprecation")
class LocalObjectCache(context: Context) : TimestampObjectCache() {

    /**
     * A failure while opening the store is swallowed, and a null store makes cache and load return
     * without effect.
     */
    private val couchbaseStore: CouchbaseStore? = try {
        CouchbaseStore(context, DB_LOCAL_OBJECT_CACHE_DATA_SOURCE)
    } catch (e: Exception) {
        null
    }

    private val dbJson: DbJson = DbJson()

    @Synchronized
    override fun <T : OoiSnippet> cache(
        objects: List<T>?, displayOption: DisplayOption, cachingOptions: CachingOptions?,
    ) {
        if (couchbaseStore == null) {
            return
        }
        if (objects == null) {
            return
        }

        // Nothing is cached if the caching policy forbids it
        if (cachingOptions != null && cachingOptions.policy == CachingOptions.Policy.DONT_CACHE) {
            return
        }

        couchbaseStore.inBatch {
            for (ooiSnippet in objects) {
                val backendId = SyncUtils.getBackendId(ooiSnippet)
                // The cache id is the display option's raw value, a dash and the backend id: a raw
                // value "v" and id "42" give "v-42".
                val cacheId = cacheId(backendId, displayOption)

                val jsonData = dbJson.asJson(ooiSnippet)
                val jsonObject = dbJson.asJson(ooiSnippet)

                // Last modified timestamp from the timestamp mapping or else from the object's meta data
                var lastModifiedAt: String? = timestampMapping[backendId]
                if (lastModifiedAt == null) {
                    lastModifiedAt = ooiSnippet.meta?.timestamp?.lastModifiedAt
                }

                // Updates the entry under this cache id first; when the update returns false, a
                // new entry is added with the backend id kept alongside it, which load uses for
                // lookup.
                if (!couchbaseStore.updateObject(cacheId, jsonData, jsonObject, lastModifiedAt)) {
                    couchbaseStore.addObject(
                        backendId,
                        cacheId,
                        null,
                        jsonData,
                        jsonObject,
                        lastModifiedAt
                    )
                }
            }

            // Trimming runs after the writes in the same batch, so the store holds at most 1000
            // objects once the batch ends.
            couchbaseStore.trimToObjectCount(CACHE_MAX_OBJECT_COUNT, false)

            val lastCompactDbTimeStamp = couchbaseStore.getTimestamp(KEY_LAST_COMPACT_DB)
            // A missing timestamp counts as 0, which the branch below treats as "never compacted".
            val lastCompactDbMillis =
                lastCompactDbTimeStamp?.let { TimestampUtils.millisFromIso8601Timestamp(it) }
                    ?: 0L

            // With the last compaction 6 days ago, the store is compacted and the clock restarts;
            // at 3 days nothing happens. When no compaction is recorded yet, only the current time
            // is stored, so the first compaction comes at least five days after the first write.
            if (lastCompactDbMillis > 0 &&
                System.currentTimeMillis() - lastCompactDbMillis > TimeUnit.DAYS.toMillis(5)
            ) {
                couchbaseStore.compactDb()
                couchbaseStore.putTimestamp(KEY_LAST_COMPACT_DB, TimestampUtils.iso8601Timestamp())
            } else if (lastCompactDbMillis <= 0) {
                // No compaction recorded yet: start counting from now
                couchbaseStore.putTimestamp(KEY_LAST_COMPACT_DB, TimestampUtils.iso8601Timestamp())
            }
        }
    }

    private fun cacheId(id: String, displayOption: DisplayOption): String {
        return displayOption.mRawValue + "-" + id
    }

    /**
     * The result holds only the hits, in the order the store returns them; misses and stale
     * entries are dropped, so the list may be shorter than ids and does not line up with them by
     * index.
     */
    override fun <T : OoiSnippet?> load(
        ids: MutableList<String>, displayOption: DisplayOption, cachingOptions: CachingOptions?,
    ): List<T?> {
        if (couchbaseStore == null) {
            return emptyList()
        }

        // Nothing is loaded from the cache if the caching policy forbids it
        if (cachingOptions != null && cachingOptions.policy == CachingOptions.Policy.DONT_CACHE) {
            return emptyList()
        }

        val backendIds = mutableListOf<String>()
        // A snapshot of the current timestamps for the requested ids. An id with no mapping gets
        // null, and since a hit needs a non-null stored timestamp equal to this value, such an id
        // never hits.
        var timestampMapping = LinkedHashMap<String, String?>()
        for (backendId in ids) {
            backendIds.add(backendId)
            timestampMapping[backendId] = this.timestampMapping[backendId]
        }

        // Lookup is by backend id, so entries for both display options may come back; only the
        // entry stored under the requested option's cache id is used.
        val syncObjects = couchbaseStore.getObjectsByBackendIds(backendIds, false)
        if (syncObjects.isEmpty()) {
            return emptyList()
        }

        val results: MutableList<T?> = mutableListOf()
        for (syncObject in syncObjects) {
            var result: T? = null
            // A hit needs three things: the entry belongs to the requested display option, it has
            // a timestamp, and that timestamp equals the current mapping. Anything else leaves
            // result null, and the entry is skipped.
            if (syncObject.localId == cacheId(syncObject.backendId, displayOption) &&
                syncObject.timestamp != null && syncObject.timestamp == timestampMapping[syncObject.backendId]) {
                result = when (displayOption) {
                    DisplayOption.VERBOSE -> {
                        dbJson.fromJson<OoiDetailed>(syncObject.json, OoiDetailed::class.java, true)
                            ?.safeCast<T>()
                    }

                    DisplayOption.SNIPPET -> {
                        dbJson.fromJson<OoiSnippet>(syncObject.json, OoiSnippet::class.java, true)
                            ?.safeCast<T>()
                    }
                }
            }

            if (result != null) {
                results.add(result)
            }
        }

        return results
    }

    private fun <T> Any?.safeCast() =
        this as? T

    companion object {

        private const val DB_LOCAL_OBJECT_CACHE_DATA_SOURCE = "local_object_cache_data_source"
        private const val KEY_LAST_COMPACT_DB = "last_compact_db"

        /**
         * The limit passed to trimToObjectCount after every cache batch.
         */
        private const val CACHE_MAX_OBJECT_COUNT = 1000

    }
}
