package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.CommunityUserApi
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.transform

/**
 * Requests that need the session of the logged-in community user.
 */
public object RequestFactoryX {

    /**
     * Creates the request for a session (null for none, with optional-session requests).
     */
    public fun interface SessionRequestCreator<T> {
        public fun request(session: Session?): BaseRequest<T>
    }

    /**
     * The headers that carry a user token: `Authorization: Bearer <token>`.
     */
    @JvmStatic
    public fun createHeaders(token: String?): Map<String, String> =
        if (token != null) mapOf("Authorization" to "Bearer $token") else emptyMap()

    /**
     * Runs the request that [creator] makes for the active session; without a session the result
     * is [CommunityResult.Error.NOT_LOGGED_IN]. The session is looked up when the request runs.
     */
    @JvmStatic
    public fun <T : Any> createSessionBasedRequest(oa: OAX, creator: SessionRequestCreator<T>): BaseRequest<CommunityResult<T>> =
        createActiveSessionRequest(oa).chainOptional { session ->
            if (session == null) {
                RequestFactory.createResultRequest(CommunityResult<T>(null, CommunityResult.Error.NOT_LOGGED_IN))
            } else {
                creator.request(session).transform { CommunityResult(it, null) }
            }
        }

    /**
     * Runs the request that [creator] makes for the active session, or for none (null).
     */
    @JvmStatic
    public fun <T> createOptionalSessionBasedRequest(oa: OAX, creator: SessionRequestCreator<T>): BaseRequest<T> =
        createActiveSessionRequest(oa).chainOptional { session -> creator.request(session) }

    private fun createActiveSessionRequest(oa: OAX): BaseRequest<Session> =
        RequestFactory.createLazyResultRequest(Block { (oa.communityX().user() as? CommunityUserApi)?.activeSession })
}
