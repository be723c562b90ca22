/*
 * Fetches a signed-in user's recommendations, either as bare id lists or as paged content objects.
 * findIds builds an authenticated GET under user/recommendation from the session token and the
 * query's parameters. The paged finders pair an id provider, which asks findIds for one block of
 * ids at a time, with a data provider that loads content for each returned id list. The
 * single-argument overloads pass null caching options, and defaultCachingOptions is overridden
 * with an update policy.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.CommunityRecommendationsModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.RequestFactoryX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.transform
import okhttp3.Request

/**
 * Recommendations based on user data
 */
public class CommunityRecommendationsApi(oa: OAX, configuration: Configuration) :
    BaseApiX(oa, configuration), CommunityRecommendationsModule {

    /**
     * Delegates with null caching options; the two-argument overload does the work.
     */
    override fun findIds(query: UserRecommendationsQuery): BaseRequest<CommunityResult<IdListResponse>> {
        return findIds(query, null)
    }

    override fun findIds(
        query: UserRecommendationsQuery,
        cachingOptions: CachingOptions?
    ): BaseRequest<CommunityResult<IdListResponse>> {
        // The HTTP request is built inside the session creator, so it receives the current Session
        // and uses its token for the auth headers. The body is parsed as a list of IdListResponse,
        // reduced to a single result, then cast back to IdListResponse to match the creator's
        // return type.
        return RequestFactoryX.createSessionBasedRequest(oax,
            object : RequestFactoryX.SessionRequestCreator<IdListResponse> {
                override fun request(session: Session): BaseRequest<IdListResponse> {
                    val request = createRecommendationsRequest(query, session.token)
                    return RequestFactory.createSingleResultRequest(createBaseRequest(
                        request,
                        object : TypeReference<List<IdListResponse>>() {},
                        cachingOptions))
                        .transform { it as IdListResponse }
                }
            })
    }

    override fun findOoiSnippets(query: UserRecommendationsQuery): PageableRequest<OoiSnippet> {
        return findOoiSnippets(query, null)
    }

    override fun findOois(query: UserRecommendationsQuery): PageableRequest<OoiDetailed> {
        return findOois(query, null)
    }

    override fun findOoiSnippets(
        query: UserRecommendationsQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiSnippet> {
        // query.count is passed as the overall count to the chained pager, which pulls ids in
        // blocks through the IdProvider and hands each id list to the DataProvider.
        return RequestFactory.createChainedPagerRequest(query.count,
            object : Pager.DataProvider<OoiSnippet> {
                override fun provideRequest(list: List<String>): BaseRequest<List<OoiSnippet>> {
                    // The content loader's result is cast to a snippet list; the suppression only
                    // silences the unchecked generic warning.
                    @Suppress("UNCHECKED_CAST")
                    return oa.contents().loadOoiSnippets(list, cachingOptions) as BaseRequest<List<OoiSnippet>>
                }
            },
            object : Pager.IdProvider<IdListResponse> {
                // Each block reuses the caller's query with only count and startIndex replaced, so
                // count 20 and startIndex 40 keep the type filter and ask for the block starting
                // at index 40; transform unwraps the CommunityResult and yields null when there is
                // no result.
                override fun provideRequest(count: Int, startIndex: Int): BaseRequest<IdListResponse> {
                    return findIds(query.newBlockQuery(count, startIndex), cachingOptions)
                        .transform { it?.data }
                }
            })
    }

    override fun findOois(
        query: UserRecommendationsQuery,
        cachingOptions: CachingOptions?
    ): PageableRequest<OoiDetailed> {
        // Same chained paging as findOoiSnippets, but each id block is loaded as detailed objects.
        return RequestFactory.createChainedPagerRequest(query.count,
            object : Pager.DataProvider<OoiDetailed> {
                override fun provideRequest(list: List<String>): BaseRequest<List<OoiDetailed>> {
                    @Suppress("UNCHECKED_CAST")
                    return oa.contents().loadOois(list, cachingOptions) as BaseRequest<List<OoiDetailed>>
                }
            },
            object : Pager.IdProvider<IdListResponse> {
                override fun provideRequest(count: Int, startIndex: Int): BaseRequest<IdListResponse> {
                    return findIds(query.newBlockQuery(count, startIndex), cachingOptions)
                        .transform { it?.data }
                }
            })
    }

    private fun createRecommendationsRequest(
        query: UserRecommendationsQuery,
        token: String
    ): Request {
        // appendAsParams adds the query's parameters to the base path extended with user and
        // recommendation.
        val uriBuilder = query.appendAsParams(
            getBaseUriBuilder().appendPath("user").appendPath("recommendation"))

        return createHttpGet(uriBuilder, RequestFactoryX.createHeaders(token))
    }

    /**
     * A new options object is built on every read, with maxStale -1 and the UPDATE policy.
     */
    override val defaultCachingOptions: CachingOptions
        get() {
            return CachingOptions
                .builder()
                .maxStale(-1)
                .policy(CachingOptions.Policy.UPDATE)
                .build()
        }
}
