/*
 * Turns the app's manifest meta-data into a Configuration and caches it for the whole process.
 * getConfiguration returns OA.sharedConfiguration when one is already set. Otherwise
 * readOAMetaData pulls five strings from the package's meta-data bundle, and getConfiguration maps
 * them onto a Configuration builder. The result is stored back in OA.sharedConfiguration, so later
 * calls skip the package lookup.
 */
package com.zendelix.sdk

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

import kotlin.jvm.JvmStatic

import okhttp3.Credentials

/**
 * Reads the following values from the `AndroidManifest.xml`:
 *
 * Required:
 *  - com.zendelix.sdk.projectId
 *  - com.zendelix.sdk.apiKey
 *
 * Optional:
 *  - com.zendelix.sdk.apiServer
 *  - com.zendelix.sdk.username
 *  - com.zendelix.sdk.password
 */
internal object ManifestReader {

    private const val KEY_OA_PROJECT_ID = "com.zendelix.sdk.projectId"
    private const val KEY_OA_API_KEY = "com.zendelix.sdk.apiKey"
    private const val KEY_OA_API_SERVER = "com.zendelix.sdk.apiServer"
    private const val KEY_OA_API_USERNAME = "com.zendelix.sdk.username"
    private const val KEY_OA_API_PASSWORD = "com.zendelix.sdk.password"

    private const val VALUE_OA_API_SERVER_PRODUCTION = "production"
    private const val VALUE_OA_API_SERVER_APPROVAL = "approval"
    private const val VALUE_OA_API_SERVER_DEVELOPMENT = "development"

    /**
     * Returns projectId, apiKey, apiServer, username and password in that fixed order, which
     * getConfiguration reads as indexes 0 to 4. It returns null when the package lookup fails,
     * when the app has no meta-data bundle, or when projectId or apiKey is missing.
     */
    private fun readOAMetaData(context: Context): Array<String?>? {
        var projectId: String? = null
        var apiKey: String? = null
        var apiServer: String? = null
        var apiUsername: String? = null
        var apiPassword: String? = null

        val pm: PackageManager = context.packageManager
        val ai: ApplicationInfo
        try {
            ai = pm.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return null
        }

        val bundle = ai.metaData ?: return null
        // Only the five known keys are picked up; any other meta-data entry falls through the when
        // and is ignored.
        for (key in bundle.keySet()) when (key) {
            KEY_OA_PROJECT_ID -> projectId = bundle.getString(KEY_OA_PROJECT_ID)

            KEY_OA_API_KEY -> apiKey = bundle.getString(KEY_OA_API_KEY)

            KEY_OA_API_SERVER -> apiServer = bundle.getString(KEY_OA_API_SERVER, null)

            KEY_OA_API_USERNAME -> apiUsername = bundle.getString(KEY_OA_API_USERNAME, null)

            KEY_OA_API_PASSWORD -> apiPassword = bundle.getString(KEY_OA_API_PASSWORD, null)
        }

        return if (projectId == null || apiKey == null) null
        else arrayOf(projectId, apiKey, apiServer, apiUsername, apiPassword)
    }

    @JvmStatic
    fun getConfiguration(context: Context): Configuration? {
        val sharedConfiguration = OA.sharedConfiguration
        if (sharedConfiguration != null) {
            return sharedConfiguration
        }

        return readOAMetaData(context)?.let {
            val builder = Configuration.builder()
                .projectId(it[0])
                .apiKey(it[1])

            // Server names match without regard to case, so "Production" selects production(), and
            // any other text is passed as it stands to other(). Username and password are read
            // only inside this block, so they take effect only when an apiServer value is present
            // and only when both are set.
            it[2]?.let { server ->
                val apiServer = when {
                    server.equals(VALUE_OA_API_SERVER_PRODUCTION, ignoreCase = true) ->
                        Configuration.ApiServer.production()

                    server.equals(VALUE_OA_API_SERVER_APPROVAL, ignoreCase = true) ->
                        Configuration.ApiServer.approval()

                    server.equals(VALUE_OA_API_SERVER_DEVELOPMENT, ignoreCase = true) ->
                        Configuration.ApiServer.development()

                    else -> Configuration.ApiServer.other(server)
                }

                val username = it[3]
                val password = it[4]
                builder
                    .apiServer(
                        apiServer,
                        if (username != null && password != null) Credentials.basic(username, password) else null
                    )
            }

            // This return leaves getConfiguration itself, because let is inline. Storing the
            // result here means later calls reuse it until sharedConfiguration is set again.
            return builder.build().also { sharedConfiguration ->
                OA.sharedConfiguration = sharedConfiguration
            }
        }
    }
}
