/*
 * Persists the track recorder's state in a private SharedPreferences file: tracking state, active
 * track id, recorder mode and a navigation speech toggle. Reads are layered, so writing STOPPED
 * hides the stored id and mode without erasing them. The id is returned only while the state is
 * STARTED or PAUSED. The mode is returned only while that id is non-null, and isNavigating depends
 * on the mode. The companion lets callers observe changes to the same file.
 */
package com.zendelix.showcase.trackrecorder

import android.content.Context
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import com.zendelix.datacollector.DataCollector
import com.zendelix.showcase.navigation.LayoutUtils

class TrackRecorderSettings(private val context: Context) {

    private val preferences = context.getSharedPreferences("track_recorder_settings", Context.MODE_PRIVATE)

    val isActive: Boolean
        get() = state == DataCollector.TrackingState.STARTED || state == DataCollector.TrackingState.PAUSED

    // Unknown stored values fall back to STOPPED
    var state: DataCollector.TrackingState
        get() {
            return try {
                DataCollector.TrackingState.valueOf(preferences.getString("state", DataCollector.TrackingState.STOPPED.name) ?: DataCollector.TrackingState.STOPPED.name)
            } catch (e: IllegalArgumentException) {
                DataCollector.TrackingState.STOPPED
            }
        }
        set(state) {
            preferences.edit().putString("state", state.name).apply()
        }

    var activeTrackId: String?
        set(activeTrackId) {
            if (activeTrackId != null) {
                preferences.edit().putString("active_track_id", activeTrackId).apply()
            } else {
                preferences.edit().remove("active_track_id").apply()
            }
        }
        get() {
            if (isActive) {
                return readStoredTrackId()
            }
            return null
        }

    var activeRecorderMode: TrackRecorder.TemplateMode?
        set(activeMode) {
            val storedIndex = activeMode?.ordinal ?: -1
            preferences.edit().putInt("active_template_recorder_mode", storedIndex).apply()
        }
        get() {
            if (!hasActiveTrack) return null

            val storedIndex = preferences.getInt("active_template_recorder_mode", -1)
            // A null mode is stored as -1, and here -1 or any index at or past the enum's size
            // maps to NONE, not null. So clearing the mode still reads as NONE while a track is
            // active, and only a missing active track yields null.
            return if (storedIndex < 0 || TrackRecorder.TemplateMode.values().size <= storedIndex) {
                TrackRecorder.TemplateMode.NONE
            } else {
                TrackRecorder.TemplateMode.values()[storedIndex]
            }
        }

    val hasActiveTrack: Boolean
        get() = activeTrackId != null

    private fun readStoredTrackId(): String? = preferences.getString("active_track_id", null)

    val isNavigating: Boolean
        get() = activeRecorderMode === TrackRecorder.TemplateMode.NAVIGATION

    val isNavigationTtsEnabled: Boolean
        get() = LayoutUtils.isNavigationEnabled(context) && preferences.getBoolean("navigation_tts_enabled", true)

    fun setNavigationTtsEnabled(enabled: Boolean)=  preferences.edit().putBoolean("navigation_tts_enabled", enabled).apply()


    companion object {

        @JvmStatic
        fun registerListener(context: Context, listener: OnSharedPreferenceChangeListener) {
            // A throwaway instance is built only to reach the same named preference file.
            // Unregistering must pass the same listener object that was registered.
            TrackRecorderSettings(context).preferences.registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterListener(context: Context, listener: OnSharedPreferenceChangeListener) {
            TrackRecorderSettings(context).preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
}
