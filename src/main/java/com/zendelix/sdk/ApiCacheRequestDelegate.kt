package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestHandler
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.Request

/**
 * The innermost request delegate: sends the request and keeps the answer of every request with a
 * caching tag (unless it must not be cached) in the [ApiCache]. USE_CACHED_VALUE is answered from
 * there first; when the server fails, the kept answer is served if the caching options allow stale
 * data.
 */
public class ApiCacheRequestDelegate(context: Context) : OARequestDelegate {

    private val apiCache = ApiCache.instance(context)

    override fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): InputStream? {
        val key = cachingOptions.tag?.takeIf { cachingOptions.policy != CachingOptions.Policy.DONT_CACHE }
            ?.let { "${request.method} $it" }
            ?: return requestHandler.request(request, cachingOptions)
        if (cachingOptions.policy == CachingOptions.Policy.USE_CACHED_VALUE) {
            apiCache.get(key)?.let { return ByteArrayInputStream(it) }
        }
        val data = try {
            requestHandler.request(request, cachingOptions)?.use { it.readBytes() }
        } catch (e: IOException) {
            val cached = apiCache.get(key)?.takeIf { cachingOptions.allowStaleDataBeforeFailing } ?: throw e
            return ByteArrayInputStream(cached)
        } ?: return null
        apiCache.put(key, data)
        return ByteArrayInputStream(data)
    }

    override fun setOA(oa: OAX) {
    }
}
