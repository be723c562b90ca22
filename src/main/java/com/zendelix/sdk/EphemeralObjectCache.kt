/*
 * Holds OoiSnippet objects in a size-bounded LRU memory cache, keyed by display option, id and the
 * timestamp held for that id in the inherited timestampMapping. cache and load build the same key,
 * so a lookup hits only while the display option and recorded timestamp match those used when
 * storing.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.LruMemoryCache

/**
 * A sample implementation of [TimestampObjectCache] that matches items based on their id and last
 * modification timestamp.
 *
 * @param cacheSize The LRU cache size
 */
public class EphemeralObjectCache(cacheSize: Int = 100) : TimestampObjectCache() {

    private val cache = LruMemoryCache<String, OoiSnippet>(cacheSize)

    override fun <T : OoiSnippet> load(
        ids: List<String>,
        displayOption: DisplayOption,
        cachingOptions: CachingOptions?,
    ): List<T> {
        if (cachingOptions?.policy == CachingOptions.Policy.DONT_CACHE) {
            return emptyList()
        }

        val result = mutableListOf<T>()

        // Misses are dropped, so the result lists only hits, in the order of ids, and may be
        // shorter than ids.
        ids.forEach { id ->
            val cachedObject = cache[cacheId(id, timestampMapping[id], displayOption)]
                ?.let { safeCast<T>(it) }

            cachedObject?.let { result += it }
        }

        return result
    }

    override fun <T : OoiSnippet> cache(
        objects: List<T>?,
        displayOption: DisplayOption,
        cachingOptions: CachingOptions?,
    ) {
        objects?.forEach { ooi ->
            cache.put(cacheId(ooi.id, timestampMapping[ooi.id], displayOption), ooi)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> safeCast(from: Any): T? = try {
        from as? T
    } catch (e: ClassCastException) {
        null
    }

    /**
     * With raw value R, id "42" and no timestamp the key is "R-42-"; timestamp "t1" gives
     * "R-42-t1".
     */
    private fun cacheId(
        id: String,
        timestamp: String?,
        displayOption: DisplayOption,
    ): String = "${displayOption.mRawValue}-$id-${timestamp ?: ""}"
}
