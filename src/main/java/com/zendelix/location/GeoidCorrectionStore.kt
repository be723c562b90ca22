/*
 * Keeps one geoid correction fix in private shared preferences and reads it back. Latitude,
 * longitude and separation are stored as strings and parsed back to doubles, while the timestamp
 * is stored as a long. load rebuilds a fix only when all four values are present and valid.
 */
package com.zendelix.location

import android.content.Context
import android.content.SharedPreferences

import com.zendelix.location.nmea.NmeaGeoidFixer

internal class GeoidCorrectionStore(private val context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(
        "location_settings", Context.MODE_PRIVATE
    )

    fun load(): NmeaGeoidFixer.GeoidFix? {
        val latitude = preferences.getString(PREFERENCES_GEOID_CORRECTION_LATITUDE, null)?.toDoubleOrNull()
        val longitude = preferences.getString(PREFERENCES_GEOID_CORRECTION_LONGITUDE, null)?.toDoubleOrNull()
        val geoidalSeparation = preferences.getString(PREFERENCES_GEOID_CORRECTION_GEOIDAL_SEPARATION, null)?.toDoubleOrNull()
        val timestamp = preferences.getLong(PREFERENCES_GEOID_CORRECTION_TIMESTAMP, 0L)

        // A missing or unparsable value, or a timestamp of 0 (the default when the key is absent),
        // means there is no usable fix, so null is returned.
        if (latitude == null || longitude == null || geoidalSeparation == null || timestamp == 0L) {
            return null
        }

        return NmeaGeoidFixer.GeoidFix(
            latitude, longitude, geoidalSeparation, timestamp
        )
    }

    fun save(fix: NmeaGeoidFixer.GeoidFix?) {
        if (fix == null) {
            // Saving null clears every key in the "location_settings" file, not only the four
            // correction keys.
            preferences.edit().clear().apply()
            return
        }

        // apply() writes to disk in the background, but the in-memory values change at once, so a
        // load right after save sees the new fix.
        preferences.edit()
            .putString(PREFERENCES_GEOID_CORRECTION_LATITUDE, fix.latitude.toString())
            .putString(PREFERENCES_GEOID_CORRECTION_LONGITUDE, fix.longitude.toString())
            .putString(PREFERENCES_GEOID_CORRECTION_GEOIDAL_SEPARATION, fix.geoidalSeparation.toString())
            .putLong(PREFERENCES_GEOID_CORRECTION_TIMESTAMP, fix.timestamp)
            .apply()
    }

    companion object {
        const val PREFERENCES_GEOID_CORRECTION_LATITUDE: String = "geoid_correction_latitude"
        const val PREFERENCES_GEOID_CORRECTION_LONGITUDE: String = "geoid_correction_longitude"
        const val PREFERENCES_GEOID_CORRECTION_GEOIDAL_SEPARATION: String =
            "geoid_correction_geoidal_separation"
        const val PREFERENCES_GEOID_CORRECTION_TIMESTAMP: String = "geoid_correction_timestamp"
    }
}
