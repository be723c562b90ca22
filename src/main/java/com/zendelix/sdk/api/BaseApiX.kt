/*
 * Extends BaseApi for modules whose owner is an OAX, adding raw-stream requests and portal URLs. A
 * stream request runs through the same ApiRequest machinery as JSON calls, but its parser wraps
 * the response InputStream in a one-element list instead of parsing it, and RequestFactory turns
 * that into a single-result BaseRequest. Portal URLs reuse the base API URL, drop its api/v2 path,
 * and move the language from a query parameter into the path.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.ObjectParser
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder
import java.io.InputStream
import okhttp3.Request

/**
 * The superclass for APIs that need access to the main [OAX] class
 */
abstract class BaseApiX(oa: OAX, configuration: Configuration) : BaseApi(oa, configuration) {

    /**
     * The cast holds because the constructor only accepts an OAX; exposed to Java as getOAX().
     */
    @get:JvmName("getOAX")
    val oax: OAX
        get() = oa as OAX

    protected fun createHttpStreamRequest(request: Request, cachingOptions: CachingOptions?): BaseRequest<InputStream> {
        return createHttpStreamRequest(
            baseApi = this,
            request = request,
            cachingOptions = cachingOptions ?: defaultCachingOptions
        )
    }

    /* Inner Classes */

    private class StreamWrapper(private val inputStream: InputStream) : ApiResponse<InputStream> {
        /**
         * Yields exactly one element, the unread stream, so a single-result request can take the
         * first item.
         */
        override fun get(): List<InputStream> = CollectionUtils.wrap(inputStream)
    }

    private class StreamObjectParser : ObjectParser<StreamWrapper> {
        /**
         * A null stream yields a null wrapper rather than one wrapping nothing.
         */
        override fun parse(stream: InputStream?): StreamWrapper? = stream?.let { StreamWrapper(it) }
    }

    /* Companion */

    companion object {
        @JvmStatic
        fun createHttpStreamRequest(
            baseApi: BaseApi,
            request: Request,
            cachingOptions: CachingOptions?
        ): BaseRequest<InputStream> {
            return RequestFactory.createSingleResultRequest(
                ApiRequest<InputStream, StreamWrapper>(
                    api = baseApi,
                    httpClient = baseApi.httpClient,
                    requests = listOf(request),
                    requestDelegate = baseApi.configuration.requestDelegate,
                    cachingOptions = cachingOptions ?: baseApi.defaultCachingOptions,
                    objectParser = StreamObjectParser()
                )
            )
        }

        @JvmStatic
        fun getBasePortalUriBuilder(baseApi: BaseApi): UriBuilder {
            return baseApi.getBaseUriBuilder(includeProjectId = false)
                .removePath("api")
                .removePath("v2")
                .appendPath("alpportal")
                .removeQueryParameter("lang")
                .appendPath(BaseApi.getLanguageFromLocale(baseApi.oa.configuration.locale))
        }
    }
}
