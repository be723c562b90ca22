/*
 * Finds content that the user has recently dealt with, first as pages of ids from the server's
 * recently endpoint and then as snippets or detailed objects. Id requests need a session and send
 * its token. The pageable variants pass each page's offset and limit into a block query and
 * resolve the returned ids through the contents module.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.CommunityRecentlyModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.RequestFactoryX
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.transform
import okhttp3.Request

internal class CommunityRecentlyApi(
    oa: OAX,
    configuration: Configuration,
) : BaseApiX(oa, configuration), CommunityRecentlyModule {

    override fun findIds(
        query: UserRecentlyQuery,
    ): BaseRequest<CommunityResult<IdListResponse>> = findIds(query, null)

    override fun findIds(
        query: UserRecentlyQuery,
        cachingOptions: CachingOptions?,
    ): BaseRequest<CommunityResult<IdListResponse>> {
        // Unlike the challenge leaderboard, a session is required here, so session.token is read
        // as non-null; the id list comes back inside a CommunityResult, which the paging code
        // below unwraps with data.
        return RequestFactoryX.createSessionBasedRequest(oax, { session ->
            val request = createRecentlyRequest(query, session.token)
            RequestFactory.createSingleResultRequest(
                createBaseRequest(
                    request,
                    object : TypeReference<Response<IdListResponse, IdListResponse>>() {},
                    cachingOptions
                )
            ).transform { it as IdListResponse }
        })
    }

    override fun findOoiSnippets(
        query: UserRecentlyQuery,
    ): PageableRequest<OoiSnippet> = findOoiSnippets(query, null)

    override fun findOois(
        query: UserRecentlyQuery,
    ): PageableRequest<OoiDetailed> = findOois(query, null)

    override fun findOoiSnippets(
        query: UserRecentlyQuery,
        cachingOptions: CachingOptions?,
    ): PageableRequest<OoiSnippet> {
        // The pager is sized by query.count; each page asks for ids through a block query with
        // that page's offset and limit, unwraps them and loads their snippets.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> oa.contents().loadOoiSnippets(ids, cachingOptions) },
            { offset, limit ->
                findIds(query.newBlockQuery(offset, limit), cachingOptions)
                    .transform { it.data }
            }
        )
    }

    override fun findOois(
        query: UserRecentlyQuery,
        cachingOptions: CachingOptions?,
    ): PageableRequest<OoiDetailed> {
        // Same paging as findOoiSnippets, but the ids are loaded as detailed objects.
        return RequestFactory.createChainedPagerRequest(
            query.count,
            { ids -> oa.contents().loadOois(ids, cachingOptions) },
            { offset, limit ->
                findIds(query.newBlockQuery(offset, limit), cachingOptions)
                    .transform { it.data }
            }
        )
    }

    private fun createRecentlyRequest(query: UserRecentlyQuery, token: String): Request {
        // Builds recently/user/content with the query's fields as URL parameters; the path names
        // no user, and only the token header is sent along.
        val uriBuilder = query.appendAsParams(
            getBaseUriBuilder()
                .appendPath("recently")
                .appendPath("user")
                .appendPath("content")
        )

        return createHttpGet(uriBuilder, RequestFactoryX.createHeaders(token))
    }

    /**
     * Returns the default [CachingOptions] of this instance, see [BaseApiX].
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(-1)
            .policy(CachingOptions.Policy.UPDATE)
            .build()
}
