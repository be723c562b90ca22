/*
 * Serves challenge leaderboards and the full list of challenges as request objects. A leaderboard
 * query goes first to an optional external data source and falls back to the built-in remote one,
 * which calls the server only for all-digit challenge ids. Paged leaderboards fetch one block of
 * the query per page. The challenge lists first load every challenge id from the contents endpoint
 * and then resolve those ids into snippets or full challenges through the contents module.
 */
package com.zendelix.sdk.api.community

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.CommunityChallengesModule
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.BaseApiX
import com.zendelix.sdk.api.ChainedOptionalRequest
import com.zendelix.sdk.api.IdListResponse
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.RequestFactoryX
import com.zendelix.sdk.api.Response
import com.zendelix.sdk.api.ResultRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.paging.IdDataProvider
import com.zendelix.sdk.transform
import okhttp3.Request

internal class CommunityChallengesApi @JvmOverloads constructor(
    oa: OAX,
    configuration: Configuration,
    private val externalDataSource: CommunityChallengesModule.DataSource? = null,
) : BaseApiX(oa, configuration), CommunityChallengesModule {

    /**
     * Handed to an external data source as its default, so a custom source can delegate to the
     * server; it ignores the defaultDataSource argument it receives itself.
     */
    internal inner class RemoteDataSource : CommunityChallengesModule.DataSource {

        override fun leaderboardRequest(
            defaultDataSource: CommunityChallengesModule.DataSource?,
            query: ChallengeLeaderboardQuery,
            cachingOptions: CachingOptions?,
        ): BaseRequest<LeaderboardIdDataListAnswer> {
            // Only numeric challenge ids are requested remotely, all others yield an empty result
            return if ("[0-9]+".toRegex().matches(query.challengeId)) {
                // The whole id must be digits, so "4711" reaches the server, while "47a" or an
                // empty string yields a request whose result is null. The session may be null, and
                // then the token passed on is null too.
                RequestFactoryX.createOptionalSessionBasedRequest(oax, { session ->
                    val request = createLeaderboardRequest(query, session?.token)
                    RequestFactory.createSingleResultRequest(
                        createBaseRequest(
                            request,
                            object : TypeReference<Response<LeaderboardIdDataListAnswer, LeaderboardIdDataListAnswer>>() {},
                            cachingOptions
                        )
                    )
                })
            } else ResultRequest<LeaderboardIdDataListAnswer>(null)
        }
    }

    internal val remoteDataSource: RemoteDataSource = RemoteDataSource()

    override fun leaderboardPreview(
        challengeId: String,
    ): BaseRequest<List<ChallengeParticipant>> = leaderboardPreview(challengeId, null)

    override fun leaderboardPreview(
        challengeId: String,
        cachingOptions: CachingOptions?,
    ): BaseRequest<List<ChallengeParticipant>> {
        // Sets only the challenge id and showUsersPosition, so all other query fields keep their
        // builder defaults; the participant list is unwrapped from the answer.
        val leaderboardQuery = ChallengeLeaderboardQuery.builder()
            .challengeId(challengeId)
            .showUsersPosition(true)
            .build()
        return leaderboardRequest(leaderboardQuery, cachingOptions).transform { it.data }
    }

    override fun leaderboard(
        query: ChallengeLeaderboardQuery,
    ): PageableRequest<ChallengeParticipant> = leaderboard(query, null)

    /**
     * The pager is sized by query.count; for each page it derives a block query from the offset
     * and count asked for and casts the answer to the paging response type, which throws
     * ClassCastException if the answer is not of that type.
     */
    override fun leaderboard(
        query: ChallengeLeaderboardQuery,
        cachingOptions: CachingOptions?,
    ): PageableRequest<ChallengeParticipant> = RequestFactory.createPagerRequest(
        query.count,
        IdDataProvider { offset, count ->
            leaderboardRequest(
                query.newBlockQuery(
                    offset,
                    count
                ), cachingOptions
            ).transform { it as IdDataProvider.IdDataListResponse<ChallengeParticipant> }
        }
    )

    /**
     * With no external source the remote one is used directly; otherwise the external request runs
     * first, and a non-null result is wrapped as an already finished request.
     */
    private fun leaderboardRequest(
        query: ChallengeLeaderboardQuery,
        cachingOptions: CachingOptions?,
    ): BaseRequest<LeaderboardIdDataListAnswer> {
        val dataSource = externalDataSource
            ?: return remoteDataSource.leaderboardRequest(null, query, cachingOptions)
        val dataSourceRequest = dataSource.leaderboardRequest(remoteDataSource, query, cachingOptions)
        // Falls back to the remote data source when the external one delivers no result
        return object : ChainedOptionalRequest<LeaderboardIdDataListAnswer, LeaderboardIdDataListAnswer>(dataSourceRequest) {
            // For a non-numeric id the remote fallback again yields null, so a null from the
            // external source stays null.
            override fun with(result: LeaderboardIdDataListAnswer?): BaseRequest<LeaderboardIdDataListAnswer> =
                result?.let { RequestFactory.createResultRequest(it) }
                    ?: remoteDataSource.leaderboardRequest(null, query, cachingOptions)
        }
    }

    override fun loadAllChallengeIds(): BaseRequest<IdListResponse> = loadAllChallengesIds(null)

    override fun loadAllChallengesIds(cachingOptions: CachingOptions?): BaseRequest<IdListResponse> {
        val request = createBaseRequest(
            createAllChallengesRequest(),
            object : TypeReference<Response<IdListResponse, IdListResponse>>() {},
            cachingOptions
        )
        // The cast narrows the parsed response to the id list; this request sends no session
        // token.
        return RequestFactory.createSingleResultRequest(request).transform { it as IdListResponse }
    }

    override fun loadAllChallengeSnippets(): PageableRequest<ChallengeSnippet> =
        loadAllChallengeSnippets(null)

    override fun loadAllChallengeSnippets(
        cachingOptions: CachingOptions?,
    ): PageableRequest<ChallengeSnippet> {
        // The id loader ignores the offset and limit it gets and always fetches the whole id list,
        // which the chained pager turns into snippets; loadAllChallenges below resolves the same
        // ids into full challenges.
        return RequestFactory.createChainedPagerRequest(
            -1,
            { ids -> oa.contents().loadChallengeSnippets(ids, cachingOptions) },
            { _, _ -> loadAllChallengesIds(cachingOptions) }
        )
    }

    override fun loadAllChallenges(): PageableRequest<Challenge> = loadAllChallenges(null)

    override fun loadAllChallenges(cachingOptions: CachingOptions?): PageableRequest<Challenge> {
        return RequestFactory.createChainedPagerRequest(
            -1,
            { ids -> oa.contents().loadChallenges(ids, cachingOptions) },
            { _, _ -> loadAllChallengesIds(cachingOptions) }
        )
    }

    private fun createLeaderboardRequest(
        query: ChallengeLeaderboardQuery,
        token: String?,
    ): Request {
        // Gives a path challenge/<challengeId>/leaderboard with the query's fields appended as URL
        // parameters; the id is inserted unchanged.
        val uriBuilder = query.appendAsParams(
            getBaseUriBuilder()
                .appendPath("challenge")
                .appendPath(query.challengeId)
                .appendPath("leaderboard")
        )

        // The token may be null because leaderboards use an optional session.
        return createHttpGet(uriBuilder, RequestFactoryX.createHeaders(token))
    }

    private fun createAllChallengesRequest(): Request {
        // Lists contents filtered to the challenge type, with no auth headers.
        val uriBuilder = getBaseUriBuilder()
            .appendPath("contents")
            .appendQueryParameter("type", OoiType.CHALLENGE.mRawValue)

        return createHttpGet(uriBuilder, null)
    }

    /**
     * Returns the default [CachingOptions] of this instance, see [BaseApiX].
     */
    override val defaultCachingOptions: CachingOptions
        get() = CachingOptions.builder()
            .maxStale(30 * 60)
            .policy(CachingOptions.Policy.UPDATE)
            .build()
}
