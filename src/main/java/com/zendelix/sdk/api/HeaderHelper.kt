package com.zendelix.sdk.api

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.utils.UriBuilder

import kotlin.jvm.JvmStatic

object HeaderHelper {

    /**
     * Generates a new value for the `Authorization` header. The value
     * of [configuration] `.credentials` will be prepended, to avoid
     * conflicts.
     */
    @JvmStatic
    fun authorizationHeaderValue(configuration: Configuration, currentAuthorizationValue: String?): String? {
        // Pulls the credentials out of the configuration and uses the String overload.
        return authorizationHeaderValue(configuration.credentials, currentAuthorizationValue)
    }

    /**
     * Generates a new value for the `Authorization` header. The value
     * of [credentials] will be prepended, to avoid conflicts.
     */
    @JvmStatic
    fun authorizationHeaderValue(credentials: String?, currentAuthorizationValue: String?): String? {
        // Without credentials the current value passes through unchanged, which can be null.
        return when (credentials) {
            null -> currentAuthorizationValue
            else -> UriBuilder.joinTokens(",", listOf(credentials, currentAuthorizationValue))
        }
    }

    /**
     * Adds the default headers to the given [currentHeaders].
     *
     * [acceptHeaderValue] defaults to "application/json". [acceptHeaderValue] will
     * be used when there's no `Accept` header present. If [acceptHeaderValue] is `null`,
     * and `Accept` is not included in [currentHeaders], this header will not be set.
     *
     * The `Authorization` header will use the value of [currentHeaders] incl. [Configuration]
     * credentials.
     */
    @JvmStatic
    fun defaultHeaders(
        configuration: Configuration,
        currentHeaders: Map<String, String>?,
        acceptHeaderValue: String? = "application/json"
    ): Map<String, String> {

        // Copied so the caller's map is never modified.
        val map: MutableMap<String, String> =
            currentHeaders?.toMutableMap() ?: mutableMapOf()

        // Add the default User-Agent header
        val userAgentHeaderValue = map["User-Agent"] ?: configuration.userAgent
        if (userAgentHeaderValue != null) {
            map["User-Agent"] = userAgentHeaderValue
        }

        // Add the default Accept header
        val acceptValue = map["Accept"] ?: acceptHeaderValue
        if (acceptValue != null) {
            map["Accept"] = acceptValue
        }

        // Add the default Authorization header
        val authorizationValue = authorizationHeaderValue(configuration, map["Authorization"])
        if (authorizationValue != null) {
            map["Authorization"] = authorizationValue
        }

        return map
    }
}
