package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.RequestDelegate
import java.util.Locale

// region Configuration

/**
 * A class to describe the configuration of an [ZendeLixSdk].
 */
public class Configuration private constructor(builder: Builder) {

    /**
     * The Zendelix mobile api server used by the SDK.
     *
     * @see ApiServer
     */
    public val apiServer = builder.apiServer
        ?: throw IllegalStateException("Error creating configuration: apiServer must not be null")

    /**
     * credentials for optional Basic Authentication [RFC 2617](https://tools.ietf.org/html/rfc2617)
     */
    public val credentials: String? = builder.credentials

    /**
     * The Project Id for accessing the Zendelix API servers.
     */
    public val projectId = builder.projectId
        ?: throw IllegalStateException("Error creating configuration: projectId must not be null")

    /**
     * The Api Key for accessing the Zendelix API servers.
     */
    public val apiKey = builder.apiKey
        ?: throw IllegalStateException("Error creating configuration: apiKey must not be null")

    /**
     * The locale to use for all requests.
     */
    public val locale: Locale = builder.locale

    /**
     * Optional request delegate.
     */
    public val requestDelegate: RequestDelegate? = builder.requestDelegate

    /**
     * An optional data source for additional contents via a private remote data source.
     */
    public val contentsDataSource: ContentsModule.DataSource? = builder.contentsDataSource

    /**
     * An optional data source for additional community items via a private remote data source.
     */
    public val communityDataSource: CommunityModule.DataSource? = builder.communityDataSource

    /**
     * An optional data source for additional contentReach items via a ContentReachDataSource remote data source.
     */
    public val contentReachDataSource: ContentReachModule.DataSource? = builder.contentReachDataSource

    /**
     * An optional data source for additional weather items via a WeatherDataSource remote data source.
     */
    public val weatherDataSource: WeatherModule.DataSource? = builder.weatherDataSource

    /**
     * Maximum time to write to the underlying socket.
     */
    public val writeTimeout: Long? = builder.writeTimeout

    /**
     * Maximum time to read from the underlying socket.
     */
    public val readTimeout: Long? = builder.readTimeout

    /**
     * Maximum time to connect to the underlying endpoint.
     */
    public val connectTimeout: Long? = builder.connectTimeout

    /**
     * The user agent for the api requests.
     */
    public val userAgent: String? = builder.userAgent

    /**
     * The LocationDataSource to load location-related data.
     */
    public val locationDataSource: LocationDataSource? = builder.locationDataSource

    /**
     * Optional mocks registered for specific modules
     */
    public val moduleMockRegistry: ModuleMockRegistry? = builder.moduleMockRegistry

    /**
     * Returns null when no registry is set or no mock is registered for moduleClass.
     */
    public fun <T : BaseModule> getModuleMock(moduleClass: Class<T>): T? =
        moduleMockRegistry?.getModuleMock<T>(moduleClass)

    public val dataStore: DataStore? = builder.dataStore

    /**
     * Describes the configuration of an [ZendeLixSdk].
     */
    public class Builder {

        /**
         * Defaults to production, but apiServer(null) clears it and build() then throws
         * IllegalStateException.
         */
        internal var apiServer: ApiServer? = ApiServer.production()
        internal var credentials: String? = null
        /**
         * Has no default, so build() throws unless projectId is set to a non-null value.
         */
        internal var projectId: String? = null
        /**
         * Has no default, so build() throws unless apiKey is set to a non-null value.
         */
        internal var apiKey: String? = null
        /**
         * Captured when the Builder is created, so a later change to the JVM default locale is not
         * picked up.
         */
        internal var locale: Locale = Locale.getDefault()
        internal var requestDelegate: RequestDelegate? = null
        internal var contentsDataSource: ContentsModule.DataSource? = null
        internal var communityDataSource: CommunityModule.DataSource? = null
        internal var contentReachDataSource: ContentReachModule.DataSource? = null
        internal var weatherDataSource: WeatherModule.DataSource? = null
        internal var writeTimeout: Long? = null
        internal var readTimeout: Long? = null
        internal var connectTimeout: Long? = null
        internal var userAgent: String? = null
        internal var locationDataSource: LocationDataSource? = null
        internal var moduleMockRegistry: ModuleMockRegistry? = null
        internal var dataStore: DataStore? = null

        public constructor()

        /**
         * Copies every field so that newBuilder() can change a few values and leave the rest as
         * they were.
         */
        public constructor(configuration: Configuration) {
            apiServer = configuration.apiServer
            credentials = configuration.credentials
            projectId = configuration.projectId
            apiKey = configuration.apiKey
            locale = configuration.locale
            requestDelegate = configuration.requestDelegate
            contentsDataSource = configuration.contentsDataSource
            communityDataSource = configuration.communityDataSource
            contentReachDataSource = configuration.contentReachDataSource
            weatherDataSource = configuration.weatherDataSource
            writeTimeout = configuration.writeTimeout
            readTimeout = configuration.readTimeout
            connectTimeout = configuration.connectTimeout
            userAgent = configuration.userAgent
            locationDataSource = configuration.locationDataSource
            moduleMockRegistry = configuration.moduleMockRegistry
            dataStore = configuration.dataStore
        }

        /**
         * Sets the api server to use and optional basic authentication [credentials].
         *
         * @param apiServer api server to use for all api calls.
         * @param credentials credentials for optional Basic Authentication [RFC 2617](https://tools.ietf.org/html/rfc2617)
         */
        @JvmOverloads
        public fun apiServer(
            apiServer: ApiServer?,
            credentials: String? = null,
        ): Builder = this.apply {
            // Credentials are always overwritten, so calling apiServer(server) with no credentials
            // clears any credentials set earlier.
            this.apiServer = apiServer
            this.credentials = credentials
        }

        /**
         * Sets the
         * [projectId] The Project Id for accessing the Zendelix API servers.
         */
        public fun projectId(projectId: String?): Builder = this.apply {
            this.projectId = projectId
        }

        /**
         * Sets the [apiKey] The Api Key for accessing the Zendelix API servers.
         */
        public fun apiKey(apiKey: String?): Builder = this.apply {
            this.apiKey = apiKey
        }

        /**
         * Sets the [locale] The locale to use for all requests.
         */
        public fun locale(locale: Locale): Builder = this.apply {
            this.locale = locale
        }

        public fun requestDelegate(
            requestDelegate: RequestDelegate?,
        ): Builder = this.apply {
            this.requestDelegate = requestDelegate
        }

        public fun contentsDataSource(
            contentsDataSource: ContentsModule.DataSource?,
        ): Builder = this.apply {
            this.contentsDataSource = contentsDataSource
        }

        public fun communityDataSource(
            communityDataSource: CommunityModule.DataSource?,
        ): Builder = this.apply {
            this.communityDataSource = communityDataSource
        }

        public fun contentReachDataSource(
            contentReachDataSource: ContentReachModule.DataSource?,
        ): Builder = this.apply {
            this.contentReachDataSource = contentReachDataSource
        }

        public fun weatherDataSource(
            weatherDataSource: WeatherModule.DataSource?,
        ): Builder = this.apply {
            this.weatherDataSource = weatherDataSource
        }

        /**
         * Timeouts are stored exactly as given; null leaves the value unset.
         */
        public fun writeTimeout(writeTimeout: Long?): Builder = this.apply {
            this.writeTimeout = writeTimeout
        }

        public fun readTimeout(readTimeout: Long?): Builder = this.apply {
            this.readTimeout = readTimeout
        }

        public fun connectTimeout(connectTimeout: Long?): Builder = this.apply {
            this.connectTimeout = connectTimeout
        }

        public fun userAgent(userAgent: String?): Builder = this.apply {
            this.userAgent = userAgent
        }

        public fun moduleMockRegistry(
            moduleMockRegistry: ModuleMockRegistry?,
        ): Builder = this.apply {
            this.moduleMockRegistry = moduleMockRegistry
        }

        /**
         * Replaces the registry with a new one built from a copy of the current registrations plus
         * this provider. Any registry instance already handed out is left as it is.
         */
        public fun <T : BaseModule> registerMockProvider(
            moduleClass: Class<T>,
            mockProvider: MockProvider<T>,
        ): Builder = this.apply {
            val builder = this.moduleMockRegistry?.newBuilder() ?: ModuleMockRegistry.builder()
            this.moduleMockRegistry = builder.registerProvider(moduleClass, mockProvider).build()
        }

        /**
         * If no registry is set, this stays a no-op and the registry remains null.
         */
        public fun <T : BaseModule> unregisterMockProvider(
            moduleClass: Class<T>,
        ): Builder = this.apply {
            this.moduleMockRegistry =
                this.moduleMockRegistry?.newBuilder()?.unregisterProvider(moduleClass)?.build()
        }

        public fun locationDataSource(locationDataSource: LocationDataSource?): Builder =
            this.apply {
                this.locationDataSource = locationDataSource
            }

        public fun dataStore(dataStore: DataStore?): Builder = this.apply {
            this.dataStore = dataStore
        }

        /**
         * Create a new [Configuration] instance
         */
        public fun build(): Configuration {
            // Configuration's initializers throw IllegalStateException when apiServer, projectId
            // or apiKey is null.
            return Configuration(this)
        }
    }

    /**
     * Represents the api server used by the SDK.
     */
    public class ApiServer private constructor(public val value: String) {
        /**
         * Compares host strings, so other("mobile.zendelix.com") also counts as production.
         */
        public val isProduction: Boolean
            get() = production().value == value

        public val isApproval: Boolean
            get() = approval().value == value

        public val isDevelopment: Boolean
            get() = development().value == value

        /**
         * True for any host that is none of the three official servers.
         */
        public val isOther: Boolean
            get() = !isProduction && !isApproval && !isDevelopment

        public companion object {

            /**
             * The official production server.
             */
            @JvmStatic
            public fun production(): ApiServer =
                ApiServer("mobile.zendelix.com")

            /**
             * The official approval server.
             */
            @JvmStatic
            public fun approval(): ApiServer =
                ApiServer("approval.zendelix.com")

            /**
             * The official development server.
             */
            @JvmStatic
            public fun development(): ApiServer =
                ApiServer("testing.zendelix.com")

            /**
             * Takes the host string as given, with no validation.
             */
            @JvmStatic
            public fun other(server: String): ApiServer =
                ApiServer(server)
        }
    }

    /**
     * Includes credentials and apiKey as plain text.
     */
    override fun toString(): String =
        "Configuration(apiServer=$apiServer, credentials=$credentials, projectId=$projectId, apiKey=$apiKey, locale=$locale, writeTimeout=$writeTimeout, readTimeout=$readTimeout, connectTimeout=$connectTimeout, userAgent=$userAgent)"

    /**
     * The Builder starts as a copy, so changing it leaves this Configuration untouched.
     */
    public fun newBuilder(): Builder = Builder(this)

    public companion object {

        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}// endregion Configuration
