/*
 * Runs one blocking HTTP request and parses its body into T. execute lets an optional delegate
 * supply the stream, handing it a RequestHandler that calls back into this operation's own stream
 * method; without a delegate it streams directly. cancel may come from another thread: the
 * volatile fields let it abort the live Call and make a late response throw. IOExceptions are
 * printed and give null, and a response that parses to null is evicted from the HTTP cache.
 */
package com.zendelix.sdk.api.coroutine

import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

internal class RequestOperation<T>(
    internal val httpClient: OkHttpClient,
    internal val requestDelegate: RequestDelegate?,
    internal val request: Request,
    internal val cachingOptions: CachingOptions,
    internal val objectParser: ObjectParser<T>
) {

    @Volatile
    private var canceled: Boolean = false
    @Volatile
    private var call: Call? = null

    private fun stream(request: Request, cachingOptions: CachingOptions): InputStream? {
        // CachingOptions is tagged by its class so interceptors can read it with
        // tag(CachingOptions::class.java).
        val okRequest = request.newBuilder()
            .tag(this)
            .tag(CachingOptions::class.java, cachingOptions)
            .build()
        val okCall = httpClient.newCall(okRequest)
        // Stored before execute so a concurrent cancel can abort the call in flight.
        call = okCall
        val response = okCall.execute()
        // Catches a cancel that arrived while execute was blocking.
        if (canceled) {
            response.close()
            throw IOException("Request was cancelled")
        }
        if (!response.isSuccessful) {
            response.close()
            throw IOException(response.toString())
        }
        // A missing body gives a null stream, which the parser turns into null without any cache
        // eviction.
        return response.body?.byteStream()
    }

    fun cancel() {
        canceled = true
        call?.cancel()
    }

    fun execute(): T? {
        if (canceled) {
            return null
        }
        var stream: InputStream? = null
        try {
            stream = requestDelegate?.request(
                createRequestHandler(),
                request,
                cachingOptions
            ) ?: stream(request, cachingOptions)
            val result = objectParser.parse(stream)
            // Only a real stream that parsed to null counts as bad data; evicting it makes the
            // next request refetch.
            if (result == null && stream != null) {
                println("RequestOperation: failed to parse response of $request")
                CachingInterceptor.removeCachedResponse(httpClient, request)
            }
            return result
        } catch (e: IOException) {
            e.printStackTrace()
            // The stream is closed only on IOException; on success the parser already closed it.
            closeStream(stream)
        }
        return null
    }

    @Suppress("ThrowablePrintedToSystemOut")
    private fun closeStream(stream: InputStream?) {
        try {
            stream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Lets a delegate issue this request, or a changed one, through this operation's client, tags
     * and cancel handling.
     */
    private fun createRequestHandler(): RequestHandler {
        return object : RequestHandler {
            override fun request(request: Request, cachingOptions: CachingOptions): InputStream? {
                return stream(request, cachingOptions)
            }
        }
    }
}
