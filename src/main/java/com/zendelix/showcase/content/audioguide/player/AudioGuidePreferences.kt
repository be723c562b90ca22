/*
 * Keeps the audio guide state in a private preferences file: whether the guide is active, the ids
 * of the object and media currently playing, and whether the knowledge pages were shown. Each
 * property reads the stored value on every get and writes with apply(), which updates memory at
 * once and disk later. The Registrar companion lets callers watch these keys without holding an
 * instance.
 */
package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import android.content.SharedPreferences

/**
 * Manage the audio guide shared preferences.
 */
internal class AudioGuidePreferences(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("audioguide_preferences", Context.MODE_PRIVATE)

    var isActive: Boolean
        get() = prefs.getBoolean("audioguide_status_active", false)
        /**
         * Sets whether the audio guide is active.
         */
        set(active) = prefs.edit().putBoolean("audioguide_status_active", active).apply()

    /**
     * Setting null stores null, so currentOoiId reads back as null.
     */
    var currentOoiId: String?
        get() = prefs.getString("audioguide_current_playing_ooi_id", null)
        set(currentOoiId) = prefs.edit().putString("audioguide_current_playing_ooi_id", currentOoiId).apply()

    var currentMediaId: String?
        get() = prefs.getString("audioguide_current_playing_media_id", null)
        set(currentMediaId) = prefs.edit().putString("audioguide_current_playing_media_id", currentMediaId).apply()

    val isKnowledgePagesShown: Boolean
        get() = prefs.getBoolean("audioguide_knowledgepages_shown", false)

    fun setKnowledgePagesShown(shown: Boolean) {
        prefs.edit().putBoolean("audioguide_knowledgepages_shown", shown).apply()
    }

    /**
     * Same effect as setKnowledgePagesShown(false).
     */
    fun resetKnowledgePagesShown() {
        prefs.edit().putBoolean("audioguide_knowledgepages_shown", false).apply()
    }

    companion object Registrar {
        /**
         * A throwaway instance is enough because getSharedPreferences returns the same object for
         * the same name within a process. That object holds listeners only weakly, so the caller
         * must keep its own reference.
         */
        fun registerListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            AudioGuidePreferences(context).prefs.registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            AudioGuidePreferences(context).prefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
}
