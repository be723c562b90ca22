/*
 * Adds default headers to every request passing through: a User-Agent when one was given,
 * replacing any the request set, and an Authorization value worked out by HeaderHelper from the
 * credentials and the request's existing header.
 */
package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.api.HeaderHelper
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class DefaultHeaderInterceptor(private val userAgent: String?, private val credentials: String?) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val requestBuilder = request.newBuilder()

        if (userAgent != null) {
            requestBuilder.header("User-Agent", userAgent)
        }

        // A null result leaves the request's Authorization header as it is.
        HeaderHelper.authorizationHeaderValue(credentials, request.header("Authorization"))
            ?.let { headerValue -> requestBuilder.header("Authorization", headerValue) }

        return chain.proceed(requestBuilder.build())
    }
}
