/*
 * Fetches map content from the platform/map endpoints: alerts, audio guides, image snippets and
 * webcam snippets, each filtered by a MapQuery whose parameters are appended to a GET request.
 * Alerts and audio guides take two steps: an id list is fetched first, then chained into loading
 * the detailed objects through the contents module. Snippets are decoded straight from a single
 * response. Each single-argument overload delegates with null caching options, and the class also
 * supplies its own default caching options.
 */
package com.zendelix.sdk.api.map

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.MapModule
import com.zendelix.sdk.OAX
import com.zendelix.sdk.TimestampObjectCache
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.chain
import com.zendelix.sdk.transform
import okhttp3.Request

class MapApi(oa: OAX, configuration: Configuration) : BaseApiX(oa, configuration), MapModule {

    override fun loadAlertsIds(query: MapQuery): BaseRequest<IdListResponse> =
            loadAlertsIds(query, null)

    override fun loadAlerts(query: MapQuery): BaseRequest<List<OoiDetailed>> =
            loadAlerts(query, null)

    override fun loadAlertsIds(
        query: MapQuery,
        cachingOptions: CachingOptions?,
    ): BaseRequest<IdListResponse> {
        // The response is parsed as a list of IdListAnswer and wrapped to yield a single result.
        // The cast to IdListResponse throws ClassCastException if that result is not one.
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(createAlertsRequest(query), object : TypeReference<List<IdListAnswer>>() {}, cachingOptions)
        ).transform { it as IdListResponse }
    }

    override fun loadAlerts(
        query: MapQuery,
        cachingOptions: CachingOptions?,
    ): BaseRequest<List<OoiDetailed>> {
        return loadAlertsIds(query, cachingOptions).chain { idResponse ->
            (cachingOptions?.objectCache as? TimestampObjectCache)?.provideIdListResponse(idResponse)
            // The second request runs only after the id request succeeds, so the result depends on
            // both calls.
            oa.contents().loadOois(idResponse.ids)
        }
    }

    override fun loadAudioGuideIds(query: MapQuery): BaseRequest<IdListResponse> =
            loadAudioGuideIds(query, null)

    override fun loadAudioGuideIds(
        query: MapQuery,
        cachingOptions: CachingOptions?,
    ): BaseRequest<IdListResponse> {
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(
                createAudioGuidesRequest(query),
                object : TypeReference<List<IdListAnswer>>() {},
                cachingOptions
            )
        ).transform { it as IdListResponse }
    }

    override fun loadAudioGuides(
        query: MapQuery,
    ): BaseRequest<List<OoiDetailed>> =
            loadAudioGuides(query, null)

    override fun loadAudioGuides(
        query: MapQuery,
        cachingOptions: CachingOptions?,
    ): BaseRequest<List<OoiDetailed>> {
        // Same two-step flow as loadAlerts, built on the audio guide id request.
        return loadAudioGuideIds(query, cachingOptions).chain { idResponse ->
            (cachingOptions?.objectCache as? TimestampObjectCache)?.provideIdListResponse(idResponse)
            oa.contents().loadOois(idResponse.ids)
        }
    }

    override fun loadImageSnippets(query: MapQuery): BaseRequest<List<ImageSnippet>> =
            loadImageSnippets(query, null)

    override fun loadImageSnippets(
        query: MapQuery,
        cachingOptions: CachingOptions?,
    ): BaseRequest<List<ImageSnippet>> {
        // One request with no id step: the body is decoded directly into the snippet list.
        return createBaseRequest(
            createImagesRequest(query),
            object : TypeReference<List<ImageSnippet>>() {},
            cachingOptions
        )
    }

    override fun loadWebcamSnippets(query: MapQuery): BaseRequest<List<WebcamSnippet>> =
            loadWebcamSnippets(query, null)

    override fun loadWebcamSnippets(
        query: MapQuery,
        cachingOptions: CachingOptions?,
    ): BaseRequest<List<WebcamSnippet>> {
        return createBaseRequest(
            createWebcamsRequest(query),
            object : TypeReference<List<WebcamSnippet>>() {},
            cachingOptions
        )
    }

    /**
     * Builds the path as base URI, then platform/map/audioguide, then the query's parameters. The
     * other three builders differ only in the last segment: alerts, images or webcams.
     */
    private fun createAudioGuidesRequest(query: MapQuery): Request {
        return createHttpGet(query.appendAsParams(getBaseUriBuilder(false).appendPath("platform").appendPath("map")
                .appendPath("audioguide")))
    }

    private fun createAlertsRequest(query: MapQuery): Request {
        return createHttpGet(query.appendAsParams(getBaseUriBuilder(false).appendPath("platform").appendPath("map")
                .appendPath("alerts")))
    }

    private fun createImagesRequest(query: MapQuery): Request {
        return createHttpGet(query.appendAsParams(getBaseUriBuilder(false).appendPath("platform").appendPath("map")
                .appendPath("images")))
    }

    private fun createWebcamsRequest(query: MapQuery): Request {
        return createHttpGet(query.appendAsParams(getBaseUriBuilder(false).appendPath("platform").appendPath("map")
                .appendPath("webcams")))
    }

    /**
     * The getter builds a new instance on every read. It accepts stale cached data up to 1800
     * seconds old under the UPDATE policy.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(30 * 60) // 30 minutes
            .policy(CachingOptions.Policy.UPDATE)
            .build()
}
