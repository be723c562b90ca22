/*
 * Builds the SDK's top-level entry object. Before the superclass is constructed,
 * createConfiguration takes the base configuration, may pick an API server from developer
 * preferences, sets the user agent and locale from resources, and installs a request delegate
 * chain and new local data sources. Once the superclass exists, the init block hands this instance
 * to that delegate and those data sources, because they were created before the instance existed.
 * Each module accessor builds a new API object over the same configuration, and clearCache also
 * empties the ApiCache.
 */
package com.zendelix.sdk

import android.content.Context
import android.os.Build
import androidx.preference.PreferenceManager
import com.zendelix.resources.AppResources
import com.zendelix.sdk.api.CmsApi
import com.zendelix.sdk.api.buddybeacon.BuddyBeaconApi
import com.zendelix.sdk.api.community.CommunityApiX
import com.zendelix.sdk.api.filter.FilterApiX
import com.zendelix.sdk.api.iap.InAppPurchasesApi
import com.zendelix.sdk.api.map.MapApi
import com.zendelix.sdk.api.navigation.NavigationApi
import com.zendelix.sdk.api.platformdata.PlatformDataApiX
import com.zendelix.sdk.api.project.ProjectApiX
import com.zendelix.sdk.api.requests.CmsRequestDelegate
import com.zendelix.sdk.api.requests.RLocRequestTransformer
import com.zendelix.sdk.api.requests.RequestMatcher
import com.zendelix.sdk.api.requests.TokenRequestTransformer
import com.zendelix.sdk.api.requests.WrapAndTransformRequestDelegate
import com.zendelix.sdk.api.routing.RoutingApi
import com.zendelix.sdk.api.staticmap.StaticMapApi
import com.zendelix.sdk.api.sync.LocalCommunityDataSource
import com.zendelix.sdk.api.sync.LocalContentReachDataSource
import com.zendelix.sdk.api.sync.LocalContentsDataSource
import com.zendelix.sdk.api.sync.LocalNavigationDataSource
import com.zendelix.sdk.api.sync.LocalProjectDataSource
import com.zendelix.sdk.api.sync.LocalWeatherDataSource
import com.zendelix.sdk.api.util.UtilImpl
import okhttp3.Credentials
import okhttp3.Request
import java.util.Locale

/**
 * Top level class for the SDK. This class provides access to the individual modules via methods.
 *
 * See the documentation of the individual modules for details.
 *
 */
class OAX @JvmOverloads constructor(
    context: Context,
    configuration: Configuration = ManifestReader.getConfiguration(context)
        ?: throw IllegalArgumentException("Configuration must not be null")
) : OA(context, createConfiguration(context, configuration)) {

    /**
     * createConfiguration runs as an argument to the superclass constructor, so nothing it creates
     * can hold this instance yet; the wiring can only happen here. Each cast is to a nullable type
     * and is followed by ?., so an entry that is null is skipped.
     */
    init {
        // Hand this instance to the delegate and data sources created in createConfiguration
        (this.configuration.requestDelegate as OARequestDelegate?)?.setOA(this)
        (this.configuration.contentsDataSource as LocalContentsDataSource?)?.setOA(this)
        (this.configuration.communityDataSource as LocalCommunityDataSource?)?.setOA(this)
        (this.configuration.contentReachDataSource as LocalContentReachDataSource?)?.setOA(this)
        (this.configuration.weatherDataSource as LocalWeatherDataSource?)?.setOA(this)
    }

    /**
     * In-app purchases
     */
    fun inAppPurchases(): InAppPurchasesModule = InAppPurchasesApi(this, configuration)

    /**
     * Interactions between users
     */
    fun communityX(): CommunityModuleX = CommunityApiX(this, configuration)

    /**
     * Content data
     */
    fun cms(): CmsModule = CmsApi(this, configuration)

    /**
     * Utility methods
     */
    fun util(): UtilModule = UtilImpl(this, configuration)

    /**
     * Filters for accessing CMS data
     */
    fun filterX(): FilterModule = FilterApiX(this, configuration)

    /**
     * Everything that is not content
     */
    fun platformDataX(): PlatformDataModuleX = PlatformDataApiX(this, configuration)

    /**
     * Projects
     */
    fun projectX(): ProjectModuleX =
        ProjectApiX(
            this,
            configuration,
            LocalProjectDataSource().apply { setOA(this@OAX) }
        )

    /**
     * Routing
     */
    fun routing(): RoutingModule = RoutingApi(this, configuration)

    /**
     * Static map image access
     */
    fun staticMap(): StaticMapModule = StaticMapApi(this, configuration)

    /**
     * Like projectX, this creates a new local data source on every call and gives it this instance
     * before passing it in, because that source is not part of the configuration that init wires
     * up.
     */
    @Suppress("Deprecation")
    fun navigation(): NavigationModule =
        NavigationApi(
            this,
            configuration,
            LocalNavigationDataSource().apply { setOA(this@OAX) }
        )

    /**
     * Every call constructs a new BuddyBeaconApi and none is kept, so any state a returned module
     * holds belongs to that one instance.
     */
    fun buddyBeacon(): BuddyBeaconModule = BuddyBeaconApi(this, configuration)

    /**
     * Also a new instance per call.
     */
    fun map(): MapModule = MapApi(this, configuration)

    /**
     * Clear all caches.
     */
    override fun clearCache() {
        super.clearCache()

        // Besides the superclass caches, this clears the ApiCache for this context, which is the
        // one ApiCacheRequestDelegate in createConfiguration is built with.
        ApiCache.instance(context).evictAll()
    }

    companion object {

        /**
         * The credentials for the `dev` and `approval` systems.
         */
        const val API_CREDENTIALS_USERNAME = "YOUR_API_USERNAME"
        /**
         * In createConfiguration these form a basic-auth value only when the chosen server is
         * approval or development and the base configuration has no credentials of its own.
         */
        const val API_CREDENTIALS_PASSWORD = "YOUR_API_PASSWORD"

        /**
         * Returns the base configuration rebuilt with SDK defaults. The API server changes only
         * when developer preferences select one that differs from the base server.
         */
        private fun createConfiguration(
            context: Context,
            baseConfiguration: Configuration
        ): Configuration {
            // Null here means the base server is kept. It becomes non-null only if the developer
            // toggle is on and the stored name matches a known server name.
            var apiServer: Configuration.ApiServer? = null

            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            if (preferences.getBoolean(context.getString(AppResources.StringResources.DEV_SERVER_ENABLED_KEY), false)) {
                val prefServerName = preferences.getString(context.getString(AppResources.StringResources.DEV_SERVER_KEY), null)

                val defaultServerName = context.getString(AppResources.StringResources.DEV_SERVER_DEFAULT)
                // A missing stored name, or the default entry, leaves apiServer null, so the base
                // server stays in effect.
                if (prefServerName != null && prefServerName != defaultServerName) {
                    val productionServerName = context.getString(AppResources.StringResources.DEV_SERVER_PRODUCTION)
                    val approvalServerName = context.getString(AppResources.StringResources.DEV_SERVER_APPROVAL)
                    val developmentServerName = context.getString(AppResources.StringResources.DEV_SERVER_DEVELOPMENT)
                    val otherServerName = context.getString(AppResources.StringResources.DEV_SERVER_OTHER)

                    // For example, if the stored name equals the approval resource string, this
                    // yields ApiServer.approval(). A name matching none of the four gives null.
                    apiServer = when (prefServerName) {
                        productionServerName -> {
                            Configuration.ApiServer.production()
                        }
                        approvalServerName -> {
                            Configuration.ApiServer.approval()
                        }
                        developmentServerName -> {
                            Configuration.ApiServer.development()
                        }
                        otherServerName -> {
                            val urlName = context.getString(AppResources.StringResources.DEV_SERVER_OTHER_URL_KEY)
                            val url = preferences.getString(urlName, null)
                            // Choosing "other" without a stored URL gives null, not an error, so
                            // the base server is kept.
                            url?.let { Configuration.ApiServer.other(it) }
                        }
                        else -> {
                            null
                        }
                    }
                }
            }

            // Both delegate chains share this transformer. Its matcher accepts only paths whose
            // API name starts with "geosearch/regions" or "suggest". A path from which
            // extractApiName gets no name is rejected.
            val rLocRequestTransformer = RLocRequestTransformer(
                object : RequestMatcher {
                    override fun match(request: Request): Boolean {
                        val apiName = CmsRequestDelegate.extractApiName(request.url.encodedPath) ?: return false
                        return apiName.startsWith("geosearch/regions") || apiName.startsWith("suggest")
                    }
                }
            )
            val cacheDelegate: OARequestDelegate = ApiCacheRequestDelegate(context)
            // The resource flag chooses the chain. When it is true, the cache delegate is wrapped
            // in a CmsRequestDelegate and the token transformer matches every request. When it is
            // false, the cache delegate is wrapped directly and the token transformer matches only
            // "contents" API names. Both chains list the token transformer before the region
            // transformer.
            val requestDelegate = if (context.resources.getBoolean(AppResources.BoolResources.WRAP_CMS_REQUESTS)) {
                val x = WrapAndTransformRequestDelegate(
                    CmsRequestDelegate(cacheDelegate),
                    listOf(
                        TokenRequestTransformer(
                            object : RequestMatcher {
                                override fun match(request: Request): Boolean {
                                    return true
                                }
                            }
                        ),
                        rLocRequestTransformer
                    )
                )
                x
            } else {
                val x = WrapAndTransformRequestDelegate(
                    cacheDelegate,
                    listOf(
                        TokenRequestTransformer(
                            object : RequestMatcher {
                                override fun match(request: Request): Boolean {
                                    val apiName =
                                        CmsRequestDelegate.extractApiName(request.url.encodedPath)

                                    // A path with no extractable API name gets no token.
                                    return apiName?.startsWith("contents") ?: false
                                }
                            }
                        ),
                        rLocRequestTransformer
                    )
                )
                x
            }

            // Each OAX gets its own new data source instances here. Locale is built from the
            // language resource alone, so it has no country part.
            val builder = baseConfiguration
                .newBuilder()
                .userAgent(userAgent(context))
                .locale(Locale(context.resources.getString(AppResources.StringResources.LOCALE_LANGUAGE)))
                .requestDelegate(requestDelegate)
                .contentsDataSource(LocalContentsDataSource())
                .communityDataSource(LocalCommunityDataSource())
                .contentReachDataSource(LocalContentReachDataSource())
                .weatherDataSource(LocalWeatherDataSource())
                .locationDataSource(OALocationDataSource(context))

            // Enter a different API server
            if (apiServer != null && apiServer.value != baseConfiguration.apiServer.value) {
                // For example, a development server chosen while the base points at production
                // uses the base credentials if it has any, and otherwise the fallback constants.
                // Production or "other" servers are set with no credentials.
                if (apiServer.isApproval || apiServer.isDevelopment) {
                    val credentials = baseConfiguration.credentials
                        ?: Credentials.basic(
                            API_CREDENTIALS_USERNAME,
                            API_CREDENTIALS_PASSWORD
                        )
                    builder.apiServer(apiServer, credentials)
                } else {
                    builder.apiServer(apiServer, null)
                }
            }

            return builder.build()
        }

        /**
         * Constructs and returns a user-agent string that is used in all requests.
         *
         * @param context android app context
         * @return user-agent string in the form of `"{APP_NAME}/{APP_VERSION} (zendelix; {DEVICE_MODEL}; {OS}; {LOCALE})"`
         */
        @JvmStatic
        fun userAgent(context: Context): String {
            // Locale.getDefault() is read on each call, so the language here follows the device
            // default and can differ from the locale set in the configuration.
            val appName = context.getString(AppResources.StringResources.APP_NAME)

            // Gives, for example, "MyApp/3.7.4-2300297 (zendelix; Pixel 7; Android 14; en)".
            // The version part is fixed in the code and is not read from the package.
            return "$appName/3.7.4-2300297 (zendelix; ${Build.MODEL}; Android ${Build.VERSION.RELEASE}; ${Locale.getDefault().language})"
        }

    }

}
