package com.zendelix.sdk.api.requests

import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.RequestFactoryX
import com.zendelix.sdk.api.community.CommunityUserApi
import okhttp3.Request

/**
 * A request transformer that attaches a user token to a request, if the request's URL matches
 * the provided request matcher and a user token is present.
 *
 * If the request already contains an "Authorization" header with a bearer token, no token
 * will be attached.
 */
internal class TokenRequestTransformer(
    private val requestMatcher: RequestMatcher
) : WrapAndTransformRequestDelegate.RequestTransformer {

    override fun transform(oa: OAX, request: Request): Request {
        if (!requestMatcher.match(request)) {
            return request
        }

        // No active session, or a user API of another type, leaves the request untouched.
        val userToken =
            (oa.communityX().user() as? CommunityUserApi)?.activeSession?.token
        return attachUserToken(request, userToken)
    }

    /**
     * Attaches an "Authorization" header with the user token to the provided HTTP [Request] if a
     * user token is present.
     *
     * @param request    The Request to attach the "Authorization" header to.
     * @param userToken  The current user token. If null, the request is returned unchanged.
     */
    private fun attachUserToken(request: Request, userToken: String?): Request {
        if (userToken == null) {
            return request
        }
        val currentHeader = request.header("Authorization")
        // bearer token is already used, token in param not needed
        if (currentHeader != null && currentHeader.contains("Bearer")) {
            return request
        }
        // add additional token value in header
        val headers =
            RequestFactoryX.createHeaders(userToken)
        // An existing non-bearer header is kept and the token is appended after a comma. If
        // createHeaders yields no "Authorization" entry, the request is returned unchanged.
        return headers["Authorization"]?.let {
            request.newBuilder()
                .header("Authorization", if (currentHeader != null) "$currentHeader, $it" else it)
                .build()
        } ?: request
    }

}
