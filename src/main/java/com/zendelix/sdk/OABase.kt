/*
 * Holds the state every API module shares: configuration, data store, HTTP cache directory and a
 * coroutine scope. Each accessor returns a mock from the configuration when one is registered, or
 * otherwise a fresh Api instance bound to this scope. Requests launched in the scope run under one
 * replaceable Job on the response dispatcher, so cancel() stops all of them at once. clearData()
 * wipes the data store and then the HTTP cache.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.avalanchereport.AvalancheReportApi
import com.zendelix.sdk.api.category.CategoryApi
import com.zendelix.sdk.api.community.CommunityApi
import com.zendelix.sdk.api.contentreach.ContentReachApi
import com.zendelix.sdk.api.contents.ContentsApi
import com.zendelix.sdk.api.coroutine.HttpClientHelper
import com.zendelix.sdk.api.filter.FilterApi
import com.zendelix.sdk.api.image.ImgOAStatic
import com.zendelix.sdk.api.platformdata.PlatformDataApi
import com.zendelix.sdk.api.project.ProjectApi
import com.zendelix.sdk.api.search.SearchApi
import com.zendelix.sdk.api.weather.WeatherApi

import java.io.File
import java.io.IOException

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.JvmField

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

public abstract class OABase @JvmOverloads protected constructor(
    public val configuration: Configuration,
    internal val dataStore: DataStore,
    internal val cacheDir: File,
    internal val responseDispatcher: CoroutineDispatcher = Dispatchers.Main,
    internal val workDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : CoroutineScope {

    /**
     * The job is shared by every module's requests. cancel() replaces it, so later requests run.
     */
    internal var job: CompletableJob = Job()
        private set

    /**
     * The getter rebuilds the context from the current job on each access; a stored value would
     * keep pointing at the cancelled Job.
     */
    override val coroutineContext: CoroutineContext
        get() = job + responseDispatcher

    /**
     * A new Api object is created on each call, so callers that want a single instance must keep
     * the one they get.
     */
    public fun avalancheReport(): AvalancheReportModule {
        return configuration.getModuleMock(AvalancheReportModule::class.java)
            ?: AvalancheReportApi(this, configuration)
    }

    public fun category(): CategoryModule {
        return configuration.getModuleMock(CategoryModule::class.java)
            ?: CategoryApi(this, configuration)
    }

    public fun community(): CommunityModule {
        return configuration.getModuleMock(CommunityModule::class.java)
            ?: CommunityApi(this, configuration)
    }

    public fun contents(): ContentsModule {
        return configuration.getModuleMock(ContentsModule::class.java)
            ?: ContentsApi(this, configuration)
    }

    public fun contentReach(): ContentReachModule {
        return configuration.getModuleMock(ContentReachModule::class.java)
            ?: ContentReachApi(this, configuration)
    }

    public fun filter(): FilterModule {
        return configuration.getModuleMock(FilterModule::class.java)
            ?: FilterApi(this, configuration)
    }

    public fun image(): ImageModule {
        return configuration.getModuleMock(ImageModule::class.java)
            ?: ImgOAStatic(this, configuration)
    }

    public fun platformData(): PlatformDataModule {
        return configuration.getModuleMock(PlatformDataModule::class.java)
            ?: PlatformDataApi(this, configuration)
    }

    public fun project(): ProjectModule {
        return configuration.getModuleMock(ProjectModule::class.java)
            ?: ProjectApi(this, configuration)
    }

    public fun search(): SearchModule {
        return configuration.getModuleMock(SearchModule::class.java)
            ?: SearchApi(this, configuration)
    }

    public fun weather(): WeatherModule {
        return configuration.getModuleMock(WeatherModule::class.java)
            ?: WeatherApi(this, configuration)
    }

    /**
     * Cancel all running network requests
     */
    public fun cancel() {
        // Cancelling the old Job cancels every coroutine that is its child; the new Job assigned
        // next starts with no children.
        job.cancel()
        job = Job()
    }

    /**
     * Clears the cache of all requests.
     */
    public open fun clearCache() {
        try {
            // The client comes from HttpClientHelper for this configuration and cacheDir. When
            // that client has no cache, the ?. operator skips eviction; otherwise evictAll removes
            // every stored response.
            HttpClientHelper.getHttpClient(configuration, cacheDir).cache?.evictAll()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Data store entries go first, then cached HTTP responses. An IOException in the cache step is
     * only printed, so by then the store is already cleared.
     */
    public open fun clearData() {
        dataStore.clear()
        clearCache()
    }

    internal companion object {
        /**
         * OA uses this as the SharedPreferences file name for its default data store, and uses
         * HTTP_CACHE_DIR_NAME as the folder under the context's cache directory.
         */
        @JvmStatic
        protected val DATA_STORE_NAME: String = "oasdk_data_store"

        @JvmField
        var LOG_HTTP_CACHING = false

        @JvmField
        var LOG_VALIDATION_FAILURES = false

        @JvmField
        var LOG_API_ERRORS = false

        @JvmStatic
        protected val HTTP_CACHE_DIR_NAME: String = "oasdk_cache"
    }
}
