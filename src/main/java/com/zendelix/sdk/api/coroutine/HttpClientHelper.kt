/*
 * Builds OkHttp clients and reuses them, keyed by the configuration values that shape a client, so
 * equal settings share one client. getHttpClient turns a Configuration and cache directory into a
 * config value. The get operator looks that value up under a lock and builds a client only on a
 * miss. Disk caches are kept separately per absolute directory, so clients that differ only in
 * timeouts or headers still share one Cache.
 */
package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.Configuration
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import okhttp3.Cache
import okhttp3.OkHttpClient

internal object HttpClientHelper {
    /**
     * 25 × 1024 × 1024 = 26,214,400 bytes.
     */
    private const val DEFAULT_DISK_CACHE_SIZE_BYTES = 25L * 1024 * 1024

    /**
     * A data class, so equals and hashCode cover all seven fields; it is the key of
     * httpClientCache, and any single field difference produces a separate client.
     */
    private data class HttpClientConfig(
        val writeTimeout: Long?,
        val readTimeout: Long?,
        val connectTimeout: Long?,
        val userAgent: String?,
        val cacheDir: File?,
        val cacheSize: Long?,
        val credentials: String?
    )

    /**
     * The lock guards both maps, because createHttpClient also writes to diskCaches inside this
     * getOrPut.
     */
    @Synchronized
    private operator fun get(httpClientConfig: HttpClientConfig): OkHttpClient =
        httpClientCache.getOrPut(httpClientConfig) {
            createHttpClient(
                httpClientConfig
            )
        }

    private fun createHttpClient(httpClientConfig: HttpClientConfig): OkHttpClient {
        val builder = OkHttpClient.Builder()
        httpClientConfig.cacheDir?.let {
            builder.cache(
                diskCaches.getOrPut(it.absoluteFile) {
                    Cache(
                        it,
                        httpClientConfig.cacheSize ?: DEFAULT_DISK_CACHE_SIZE_BYTES
                    )
                }
            )
        }
        // A null timeout keeps OkHttp's default; given values are milliseconds.
        httpClientConfig.connectTimeout?.let {
            builder.connectTimeout(
                it,
                TimeUnit.MILLISECONDS
            )
        }
        httpClientConfig.readTimeout?.let {
            builder.readTimeout(
                it,
                TimeUnit.MILLISECONDS
            )
        }
        httpClientConfig.writeTimeout?.let {
            builder.writeTimeout(
                it,
                TimeUnit.MILLISECONDS
            )
        }
        // Application interceptors run in the order added, so headers are set before the caching
        // interceptor sees the request.
        builder.addInterceptor(
            DefaultHeaderInterceptor(
                httpClientConfig.userAgent,
                httpClientConfig.credentials
            )
        )
        builder.addInterceptor(CachingInterceptor())
        return builder.build()
    }

    private fun httpClientConfig(configuration: Configuration, cacheDir: File): HttpClientConfig {
        return HttpClientConfig(
            configuration.writeTimeout,
            configuration.readTimeout,
            configuration.connectTimeout,
            configuration.userAgent,
            cacheDir,
            DEFAULT_DISK_CACHE_SIZE_BYTES,
            configuration.credentials
        )
    }

    private val httpClientCache = mutableMapOf<HttpClientConfig, OkHttpClient>()

    // One disk cache per directory, shared by every client that uses that directory.
    private val diskCaches = mutableMapOf<File, Cache>()

    @JvmStatic
    fun getHttpClient(configuration: Configuration, cacheDir: File): OkHttpClient =
        HttpClientHelper[httpClientConfig(configuration, cacheDir)]
}
