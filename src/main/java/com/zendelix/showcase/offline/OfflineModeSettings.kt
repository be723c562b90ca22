package com.zendelix.showcase.offline

import android.content.Context
import android.content.SharedPreferences

/**
 * Manages the simple offline mode switch.
 */
class OfflineModeSettings(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("offline_settings", Context.MODE_PRIVATE)

    /**
     * @see OfflineModeSettings.isOfflineMode
     */
    var isOfflineMode: Boolean
        get() = preferences.getBoolean(KEY_OFFLINE_MODE, false)
        set(value) {
            // Skips the write when the stored value already matches, so registered listeners only
            // fire on a real change.
            if (value != isOfflineMode) {
                preferences.edit().putBoolean(KEY_OFFLINE_MODE, value).apply()
            }
        }

    /**
     * Reads and writes through the same preferences, so two quick toggles end back at the original
     * value.
     */
    fun toggleOfflineMode() {
        isOfflineMode = !isOfflineMode
    }

    companion object {
        private const val KEY_OFFLINE_MODE = "offline_mode_enabled"

        /**
         * `true` if offline mode is enabled. The offline mode does not check or care about the
         * current network state.
         */
        @JvmStatic
        fun isOfflineMode(context: Context): Boolean = OfflineModeSettings(context).isOfflineMode

        /**
         * Register a listener for this preferences store. The `listener`'s `onSharedPreferenceChanged()`
         * will be triggered regardless of the specific preference that has changed.
         */
        @JvmStatic
        fun registerListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            // A new instance is created per call, but the listener lands on the same named
            // preferences file, so it still sees changes made by any other instance.
            OfflineModeSettings(context).preferences.registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            OfflineModeSettings(context).preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
}
