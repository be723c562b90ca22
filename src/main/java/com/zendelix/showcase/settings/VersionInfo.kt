/*
 * Tracks the installed version code in a private preferences file and keeps a stored default API
 * server choice. getVersionState compares the stored code with this build's code without writing
 * anything. recordVersionState then saves the new code, so later calls return VersionUnchanged.
 * The companion builds a multi-line app and device description from fixed build values.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.os.Build
import com.zendelix.hohetauern.R
import com.zendelix.sdk.Configuration.ApiServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VersionInfo(context: Context) {

    private val preferences = context.getSharedPreferences("version_info_preferences", Context.MODE_PRIVATE)

    fun getVersionState(): VersionState {
        // -1 means no version has been recorded yet.
        val recordedVersionCode = preferences.getInt("app_version_code", -1)

        // 2300297 is the version code of this build
        return when {
            recordedVersionCode == -1 -> VersionInstall(2300297)
            // For example, a stored 2300000 gives VersionUpdate(2300000, 2300297). A stored code
            // equal to or above 2300297 falls through to VersionUnchanged.
            recordedVersionCode < 2300297 -> VersionUpdate(recordedVersionCode, 2300297)
            else -> VersionUnchanged
        }
    }

    fun recordVersionState(): VersionState {
        val versionState = getVersionState()
        when (versionState) {
            is VersionInstall -> preferences.edit().putInt("app_version_code", versionState.versionCode).apply()
            is VersionUpdate -> preferences.edit().putInt("app_version_code", versionState.newVersionCode).apply()
            VersionUnchanged -> Unit
        }
        return versionState
    }

    fun getDefaultApiServer(context: Context): ApiServer? {
        val key = preferences.getString("version_default_api_server", null) ?: return null
        val apiServerProduction = context.getString(R.string.preference_value_app_developer_api_server_production)
        val apiServerApproval = context.getString(R.string.preference_value_app_developer_api_server_approval)
        val apiServerDevelopment = context.getString(R.string.preference_value_app_developer_api_server_development)
        // Matches the stored string against resource strings, so changing those resource values
        // makes old stored choices map to null.
        return when (key) {
            apiServerProduction -> ApiServer.production()
            apiServerApproval -> ApiServer.approval()
            apiServerDevelopment -> ApiServer.development()
            else -> null
        }
    }

    fun setDefaultApiServer(context: Context, apiServer: ApiServer) {
        // The first matching flag wins; with none the key is null, and putString with null removes
        // the entry.
        val key = when {
            apiServer.isProduction -> context.getString(R.string.preference_value_app_developer_api_server_production)
            apiServer.isApproval -> context.getString(R.string.preference_value_app_developer_api_server_approval)
            apiServer.isDevelopment -> context.getString(R.string.preference_value_app_developer_api_server_development)
            else -> null
        }
        preferences.edit().putString("version_default_api_server", key).apply()
    }

    companion object {
        @JvmStatic
        fun getAppInfo(context: Context) = buildString {
            appendLine("${context.getString(R.string.app__display_name)} (${context.getString(R.string.app__name)})")
            appendLine("com.zendelix.hohetauern")
            appendLine(versionName)
            appendLine(buildDate)
            appendLine("master (8c32d28f1)")
            appendLine("fastlane_deploy_internal")
            appendLine("release (noFirebaseNoFacebookNoAdmobNoIap)")
            appendLine()
            appendLine("${Build.MODEL} (${Build.DEVICE})")
            appendLine("Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})")
        }

        val versionName = "3.7.4 (2300297)"

        /**
         * Formatted once when the companion initialises, using the default locale at that moment.
         */
        private val buildDate: String = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date(1621243021403L))
    }
}
