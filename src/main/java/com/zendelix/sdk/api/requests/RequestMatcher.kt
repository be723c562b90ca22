package com.zendelix.sdk.api.requests

import okhttp3.Request

/**
 * Decides whether a request transformer applies to a request.
 */
internal interface RequestMatcher {
    fun match(request: Request): Boolean
}
