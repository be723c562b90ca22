/*
 * Builds avalanche report requests: a GET to the avalanche/regions endpoint, with the query's
 * parameters appended, returns one block of report IDs. Snippet and full report loads are chained
 * pagers. Each pager first fetches an ID block through loadAvalancheReportIds, using a query
 * derived by newBlockQuery, then hands those IDs to oa.contents() to load the objects. Each
 * two-argument overload forwards null caching options to its three-argument form. Within a pager,
 * the same caching options go to both the ID request and the content request.
 */
package com.zendelix.sdk.api.avalanchereport

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.AvalancheReportModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.transform
import okhttp3.Request

internal class AvalancheReportApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration),
    AvalancheReportModule {

    override fun loadAvalancheReportIds(query: AvalancheReportQuery): BaseRequest<IdListResponse> =
        loadAvalancheReportIds(query, null)

    override fun loadAvalancheReportSnippets(query: AvalancheReportQuery): PageableRequest<AvalancheReportSnippet> =
        loadAvalancheReportSnippets(query, null)

    override fun loadAvalancheReports(query: AvalancheReportQuery): PageableRequest<AvalancheReport> =
        loadAvalancheReports(query, null)

    /**
     * The response is typed as a list of IdListResponse, and createSingleResultRequest turns it
     * into a request for one IdListResponse.
     */
    override fun loadAvalancheReportIds(query: AvalancheReportQuery, cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        val request = createAvalancheRegionsRequest(query)
        return RequestFactory.createSingleResultRequest(
            createBaseRequest(request, object : TypeReference<List<IdListResponse>>() {}, cachingOptions)
        ).transform { it }
    }

    override fun loadAvalancheReportSnippets(query: AvalancheReportQuery, cachingOptions: CachingOptions?): PageableRequest<AvalancheReportSnippet> {
        // query.count sets the pager's count. The IdProvider is asked for blocks by count and
        // startIndex, and the IDs of each block go to the DataProvider.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            object : Pager.DataProvider<AvalancheReportSnippet> {
                override fun provideRequest(data: List<String>): BaseRequest<List<AvalancheReportSnippet>> =
                    oa.contents()
                        .loadAvalancheReportSnippets(data, cachingOptions)
            },
            object : Pager.IdProvider<IdListResponse> {
                // newBlockQuery derives a query for this block's count and startIndex from the
                // caller's query.
                override fun provideRequest(count: Int, startIndex: Int): BaseRequest<IdListResponse> =
                    loadAvalancheReportIds(query.newBlockQuery(count, startIndex), cachingOptions)
            }
        )
    }

    /**
     * This follows the same chain as the snippet pager, but the IDs are resolved to full
     * AvalancheReport objects.
     */
    override fun loadAvalancheReports(query: AvalancheReportQuery, cachingOptions: CachingOptions?): PageableRequest<AvalancheReport> {
        return RequestFactory.createChainedPagerRequest(
            query.count,
            object : Pager.DataProvider<AvalancheReport> {
                override fun provideRequest(data: List<String>): BaseRequest<List<AvalancheReport>> =
                    oa.contents()
                        .loadAvalancheReports(data, cachingOptions)
            },
            object : Pager.IdProvider<IdListResponse> {
                override fun provideRequest(count: Int, startIndex: Int): BaseRequest<IdListResponse> =
                    loadAvalancheReportIds(query.newBlockQuery(count, startIndex), cachingOptions)
            }
        )
    }

    private fun createAvalancheRegionsRequest(query: AvalancheReportQuery): Request {
        val uriBuilder = query.appendAsParams(
            getBaseUriBuilder()
                .appendPath("avalanche")
                .appendPath("regions")
        )
        return createHttpGet(uriBuilder)
    }

    /**
     * The defaults are a maxStale of 1800 with the UPDATE policy. Because this is a getter, each
     * read builds a new CachingOptions.
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(1800)
            .policy(CachingOptions.Policy.UPDATE)
            .build()
}
