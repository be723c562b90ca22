/*
 * Base for API modules: it builds HTTPS request URLs from the current Configuration, turns them
 * into OkHttp GET, POST, PUT and DELETE requests, and wraps those requests in BaseRequest objects
 * that parse JSON responses with Jackson. A subclass usually starts from getBaseUriBuilder, adds
 * its own path and query, passes the builder to a createHttp* method, and hands the resulting
 * Request to createBaseRequest. Key/value persistence goes through the owning OABase's DataStore,
 * namespaced by the subclass's runtime class name.
 */
package com.zendelix.sdk.api

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.DataStore
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.HttpClientHelper
import com.zendelix.sdk.api.coroutine.JacksonObjectParser
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The constructor is protected, so only subclasses create instances; oa is exposed to Java callers
 * as getOA().
 */
abstract class BaseApi protected constructor(@get:JvmName("getOA") val oa: OABase, configuration: Configuration) : BaseModule {
    override var configuration: Configuration = configuration

    /**
     * Recomputed on every access from the current configuration and oa.cacheDir, so a replaced
     * configuration is picked up by requests created afterwards.
     */
    val httpClient: OkHttpClient
        get() = HttpClientHelper.getHttpClient(configuration = configuration, cacheDir = oa.cacheDir)

    protected val dataStore: DataStore
        get() = oa.dataStore

    /**
     * The domain is javaClass.name, the concrete subclass's name, so each API subclass reads and
     * writes its own keys; two instances of the same subclass share them.
     */
    protected fun setValue(key: String, value: String?) {
        dataStore.setValue(domain = javaClass.name, key = key, value = value)
    }

    protected fun setValues(keyValuePairs: Map<String, String?>) {
        dataStore.setValues(domain = javaClass.name, keyValuePairs = keyValuePairs)
    }

    protected fun getValue(key: String): String? {
        return dataStore.getValue(domain = javaClass.name, key = key)
    }

    /**
     * Removes only this subclass's domain; keys written by other API classes are untouched.
     */
    protected fun clearValues() {
        dataStore.clear(domain = javaClass.name)
    }

    @JvmOverloads
    fun getBaseUriBuilder(includeProjectId: Boolean = true): UriBuilder {
        val builder = UriBuilder()
            .scheme("https")
            .authority(configuration.apiServer.value)
            .appendPath("api")
            .appendPath("v2")
            .appendQueryParameter("key", configuration.apiKey)
            .appendQueryParameter("lang", getLanguageFromLocale(configuration.locale))
        if (includeProjectId) {
            builder
                .appendPath("project")
                .appendPath(configuration.projectId)
        } else {
            builder
                .appendQueryParameter("proj", configuration.projectId)
        }
        return builder
    }

    protected fun <T> createBlockRequest(block: Block<T>): BaseRequest<T> {
        return BlockRequest(this, block)
    }

    /**
     * Single-request convenience: the request is wrapped into a one-element list and handled like
     * the list overload.
     */
    fun <T, V : Iterable<T>> createBaseRequest(
        request: Request,
        typeReference: TypeReference<V>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<T>> {

        return createBaseRequest(CollectionUtils.wrap(request), typeReference, cachingOptions)
    }

    protected fun <T, V : Iterable<T>> createBaseRequest(
        requests: List<Request>,
        typeReference: TypeReference<V>,
        cachingOptions: CachingOptions?
    ): BaseRequest<List<T>> {

        // A null cachingOptions falls back to defaultCachingOptions; the parser reads each
        // response as V, an Iterable of T, which matches the List<T> result type.
        return ApiRequest(
            api = this,
            httpClient = httpClient,
            requests = requests,
            requestDelegate = configuration.requestDelegate,
            cachingOptions = cachingOptions ?: defaultCachingOptions,
            objectParser = JacksonObjectParser(typeReference)
        )
    }

    @JvmOverloads
    protected fun createHttpGet(uriBuilder: UriBuilder, headers: Map<String, String>? = null): Request {
        val requestBuilder = Request.Builder()
            .url(uriBuilder.build()!!.toString())

        attachHeaders(requestBuilder, headers)

        return requestBuilder.build()
    }

    protected fun createHttpPost(uriBuilder: UriBuilder, jsonBody: JsonNode): Request {
        return createHttpPost(uriBuilder = uriBuilder, headers = null, jsonBody = jsonBody)
    }

    /**
     * The JsonNode is serialized first; if serialization fails it becomes null and the request is
     * sent with an empty JSON body.
     */
    protected fun createHttpPost(uriBuilder: UriBuilder, headers: Map<String, String>?, jsonBody: JsonNode?): Request {
        return createHttpPost(
            uriBuilder = uriBuilder,
            headers = headers,
            jsonBody = jsonBody?.let { jsonNodeToString(it) }
        )
    }

    protected fun createHttpPost(uriBuilder: UriBuilder, jsonBody: String): Request {
        return createHttpPost(uriBuilder = uriBuilder, headers = null, jsonBody = jsonBody)
    }

    @JvmOverloads
    protected fun createHttpPost(uriBuilder: UriBuilder, headers: Map<String, String>? = null, jsonBody: String? = null): Request {
        val requestBuilder = Request.Builder()
            .url(uriBuilder.build().toString())

        attachHeaders(requestBuilder, headers)

        // The lambda's build() result is discarded; also returns the builder itself, and the outer
        // build() produces the returned Request.
        return requestBuilder.also {
            // OkHttp rejects POST and PUT without a body, so a missing body is replaced by an
            // empty string carrying the JSON media type.
            val body = jsonBody?.toRequestBody(MEDIA_TYPE_JSON) ?: "".toRequestBody(MEDIA_TYPE_JSON)
            it.post(body).build()
        }.build()
    }

    protected fun createHttpPut(uriBuilder: UriBuilder, jsonBody: JsonNode): Request {
        return createHttpPut(uriBuilder = uriBuilder, headers = null, jsonBody = jsonBody)
    }

    protected fun createHttpPut(uriBuilder: UriBuilder, headers: Map<String, String>?, jsonBody: JsonNode?): Request {
        return createHttpPut(
            uriBuilder = uriBuilder,
            headers = headers,
            jsonBody = jsonBody?.let { jsonNodeToString(it) }
        )
    }

    protected fun createHttpPut(uriBuilder: UriBuilder, jsonBody: String): Request {
        return createHttpPut(uriBuilder = uriBuilder, headers = null, jsonBody = jsonBody)
    }

    @JvmOverloads
    protected fun createHttpPut(uriBuilder: UriBuilder, headers: Map<String, String>? = null, jsonBody: String? = null): Request {
        val requestBuilder = Request.Builder()
            .url(uriBuilder.build().toString())

        attachHeaders(requestBuilder, headers)

        return requestBuilder.also {
            val body = jsonBody?.toRequestBody(MEDIA_TYPE_JSON) ?: "".toRequestBody(MEDIA_TYPE_JSON)
            it.put(body).build()
        }.build()
    }

    @JvmOverloads
    protected fun createHttpDelete(uriBuilder: UriBuilder, headers: Map<String, String>? = null): Request {
        val requestBuilder = Request.Builder()
            .delete()
            .url(uriBuilder.build()!!.toString())

        attachHeaders(requestBuilder, headers)

        return requestBuilder.build()
    }

    /**
     * Adds Accept: application/json unless the caller's map has the exact key "Accept"; a
     * differently cased key such as "accept" leads to both headers being sent, because addHeader
     * appends and never replaces.
     */
    private fun attachHeaders(builder: Request.Builder, headers: Map<String, String>?): Request.Builder {
        if (headers?.contains("Accept") != true) {
            builder.addHeader("Accept", "application/json")
        }

        headers?.forEach { (s, s2) ->
            builder.addHeader(s, s2)
        }

        return builder
    }

    /**
     * Uses the shared mapper; on failure the stack trace is printed and null is returned, and
     * callers treat that as having no body.
     */
    private fun jsonNodeToString(jsonNode: JsonNode): String? {
        return try {
            ObjectMappers.getSharedMapper().writeValueAsString(jsonNode)
        } catch (e: JsonProcessingException) {
            e.printStackTrace()
            null
        }
    }

    companion object {
        private val MEDIA_TYPE_JSON = "application/json; charset=utf-8".toMediaType()

        @JvmStatic
        fun getLanguageFromLocale(locale: Locale): String {
            return when (locale.language) {
                "in" -> "id"
                "iw" -> "he"
                "ji" -> "yi"
                "nb" -> "no"
                else -> locale.language
            }
        }
    }
}
