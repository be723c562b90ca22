/*
 * Applies per-request caching rules to OkHttp calls: intercept reads a CachingOptions tag,
 * rewrites the request's Cache-Control to match its policy and proceeds down the chain. Staleness
 * is judged afterwards from the Warning header and the receive time, and can fail the call with an
 * IOException. Update callbacks and background refreshes run on GlobalScope coroutines, so they
 * finish after intercept has returned.
 */
package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.OABase
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * A CachingInterceptor for the caching features.
 */
class CachingInterceptor : Interceptor {

    companion object {

        /**
         * Integer division truncates: a response received at 1,000,000 ms and checked at 1,125,500
         * ms is 125 seconds old, counted from receipt rather than from when the server sent it.
         */
        private fun getAgeInSeconds(staleResponse: Response): Long {
            return (System.currentTimeMillis() - staleResponse.receivedResponseAtMillis) / 1000
        }

        /**
         * A Warning value holding both "110" and "stale" is the HTTP caching standard's mark for a
         * response served past its freshness; if no value matches, the response is not stale.
         */
        private fun isStaleResponse(response: Response): Boolean {
            for (warning in response.headers("Warning")) {
                if (warning.contains("110") && warning.contains("stale")) {
                    return true
                }
            }
            return false
        }

        /**
         * Removes only the first cached entry whose URL string equals the request URL exactly. A
         * client without a cache is a no-op, and an IOException from the cache is printed, not
         * thrown.
         */
        fun removeCachedResponse(httpClient: OkHttpClient, request: Request) {
            try {
                val url = request.url.toString()
                val cache = httpClient.cache
                if (cache != null) {
                    val iterator = cache.urls()
                    while (iterator.hasNext()) {
                        val cached = iterator.next()
                        if (cached == url) {
                            iterator.remove()
                            break
                        }
                    }
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        // The untyped tag is read only by UPDATE_BACKGROUND, which needs it to be a
        // RequestOperation to rerun the call in the background.
        @Suppress("UNCHECKED_CAST")
        val op = request.tag() as RequestOperation<*>?

        val cachingOptions = if (request.cacheControl.noCache) null else request.tag(CachingOptions::class.java)

        // A request already marked no-cache, or lacking a CachingOptions tag, goes through
        // unchanged.
        return if (cachingOptions != null) {
            when (cachingOptions.policy) {
                CachingOptions.Policy.DONT_CACHE ->
                    chain.proceed(
                        request
                            .newBuilder()
                            .cacheControl(CacheControl.FORCE_NETWORK)
                            .build()
                    )
                CachingOptions.Policy.UPDATE -> {
                    if (OABase.LOG_HTTP_CACHING) println("Found cachingOption with UPDATE policy for request with url " + request.url.toString())
                    // With maxStale 120 the cache may answer with an entry up to 120 seconds past
                    // expiry instead of going to the network; -1 leaves the request's caching
                    // rules untouched.
                    if (cachingOptions.maxStale != -1) {
                        if (OABase.LOG_HTTP_CACHING) println("cachingOption has maxStale for request with url " + request.url.toString())
                        val cacheControl = CacheControl.Builder()
                            .maxStale(cachingOptions.maxStale, TimeUnit.SECONDS)
                            .build()

                        request = request.newBuilder()
                            .cacheControl(cacheControl)
                            .build()
                    } else {
                        if (OABase.LOG_HTTP_CACHING) println("cachingOption has no maxStale for request with url " + request.url.toString())
                    }

                    val response = chain.proceed(request)

                    // Here, with maxStale -1, any stale response fails, since every age is above
                    // -1. The body is closed before throwing so the connection is released.
                    if (!cachingOptions.allowStaleDataBeforeFailing) {
                        val isStaleResponse = isStaleResponse(response)
                        val ageInSeconds = getAgeInSeconds(response)

                        if (isStaleResponse && ageInSeconds > cachingOptions.maxStale) {
                            response.close()
                            throw IOException("Response is stale and cachingOptions do not allow stale data (see cachingOptions.allowStaleDataBeforeFailing")
                        }
                    }

                    // Only a successful response that involved the network counts as an update; a
                    // 304 means the server confirmed the cached copy.
                    if (cachingOptions.updateCallback != null && response.isSuccessful && response.networkResponse != null) {
                        val updateResult = if (response.networkResponse!!.code == 304) {
                            CachingOptions.UpdateResult.NOT_MODIFIED
                        } else {
                            CachingOptions.UpdateResult.UPDATED
                        }
                        notifyUpdateCallback(cachingOptions.updateCallback, updateResult, request)
                    }
                    response
                }
                CachingOptions.Policy.UPDATE_BACKGROUND -> {
                    if (OABase.LOG_HTTP_CACHING) println(
                        ("Found cachingOption with UPDATE_BACKGROUND policy for request with url "
                        + request.url.toString())
                    )

                    // Asks the cache alone first: FORCE_CACHE accepts stale entries and turns a
                    // miss into an unsuccessful response without touching the network.
                    val onlyOfflineRequest = request
                        .newBuilder()
                        .cacheControl(CacheControl.FORCE_CACHE)
                        .build()

                    val response = chain.proceed(onlyOfflineRequest)
                    // On a miss the unmodified request goes to the network, and the callback hears
                    // UPDATED only if that call succeeds.
                    if (!response.isSuccessful) {
                        if (OABase.LOG_HTTP_CACHING) println("No cached response found for request with url " + request.url.toString())
                        response.close()
                        val onlineResponse = chain.proceed(request)

                        if (onlineResponse.isSuccessful && cachingOptions.updateCallback != null) {
                            notifyUpdateCallback(cachingOptions.updateCallback, CachingOptions.UpdateResult.UPDATED, request)
                        }
                        onlineResponse
                    } else {
                        val isStaleResponse = isStaleResponse(response)
                        val ageInSeconds = getAgeInSeconds(response)

                        // Too old means marked stale and older than maxStale, e.g. 300 seconds
                        // against a maxStale of 60; a 30-second-old stale entry is returned with
                        // no refresh.
                        if (isStaleResponse && ageInSeconds > cachingOptions.maxStale) {

                            if (!cachingOptions.allowStaleDataBeforeFailing) {
                                response.close()
                                throw IOException("Response is stale and cachingOptions do not allow stale data (see cachingOptions.allowStaleDataBeforeFailing")
                            }

                            // The stale response is still returned at once; the refresh only
                            // updates the cache for later calls.
                            if (OABase.LOG_HTTP_CACHING) println("Cached response is stale -> requires background update for request with url " + request.url.toString())

                            // Do background update
                            makeSilentUpdateRequest(op!!)
                        } else {
                            if (OABase.LOG_HTTP_CACHING) println("Cached response is not stale -> no background update needed for request with url " + request.url.toString())
                        }

                        response
                    }
                }
                CachingOptions.Policy.USE_CACHED_VALUE -> // Read only the cache
                    chain.proceed(
                        request
                            .newBuilder()
                            .cacheControl(CacheControl.FORCE_CACHE)
                            .build()
                    )
                else -> chain.proceed(request)
            }
        } else {
            chain.proceed(request)
        }
    }

    /**
     * Reruns the tagged operation with policy UPDATE and maxStale -1, so it skips the background
     * branch and sends no max-stale header. It runs on the IO dispatcher in GlobalScope, and a
     * null result from execute counts as failure.
     */
    private fun <T> makeSilentUpdateRequest(other: RequestOperation<T>) {
        val updateOp = RequestOperation(
            other.httpClient,
            other.requestDelegate,
            other.request,
            other.cachingOptions.newBuilder()
                .maxStale(-1)
                .policy(CachingOptions.Policy.UPDATE)
                .build()
            ,
            other.objectParser
        )

        GlobalScope.launch {
            val result = withContext(Dispatchers.IO) {
                updateOp.execute()
            }

            if (result != null) {
                println("Background update successful for request: " + updateOp.request.url.toString())
            } else {
                if (OABase.LOG_HTTP_CACHING) println("Background update failed for request: " + other.request.url.toString())
            }
        }
    }

    /**
     * Calls our UpdateCallback if provided.
     */
    private fun notifyUpdateCallback(
        updateCallback: CachingOptions.UpdateCallback?,
        updateResult: CachingOptions.UpdateResult,
        request: Request
    ) {
        // The callback runs on the Main dispatcher after intercept has returned, so it cannot
        // delay the response; a null callback is ignored.
        if (updateCallback != null) {
            GlobalScope.launch(Dispatchers.Main) {
                updateCallback.onUpdate(updateResult, request)
            }
        }
    }
}
