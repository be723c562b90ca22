package com.zendelix.sdk

import android.content.Context

import java.io.File

/**
 * Without an explicit configuration, it falls back to sharedConfiguration and then to manifest
 * meta-data. If neither is present, construction throws.
 */
public open class OA @JvmOverloads constructor(context: Context, configuration: Configuration = ManifestReader.getConfiguration(context)
    ?: throw IllegalArgumentException("Configuration must not be null")
) : OABase(
    configuration,
    configuration.dataStore ?: SharedPreferencesDataStore(context.getSharedPreferences(DATA_STORE_NAME, Context.MODE_PRIVATE)),
    File(context.cacheDir, HTTP_CACHE_DIR_NAME)
) {

    /**
     * The application context is kept so that an Activity passed in is not held beyond its
     * lifetime.
     */
    public val context: Context = context.applicationContext

    public companion object {
        /**
         * Set one of the APIs keys (projectId + apiKey)
         * for a specific area via a configuration object. When this configuration is
         * not null the SDK will be initialized with this configuration instead of
         * the default initialization from the xml file.
         */
        @JvmStatic
        @set:Synchronized
        @get:Synchronized
        public var sharedConfiguration: Configuration? = null
    }
}
