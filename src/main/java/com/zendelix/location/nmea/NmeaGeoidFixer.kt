/*
 * Reads geoidal separation from $GPGGA NMEA sentences and uses it to correct Location altitudes.
 * After start, each NMEA message is parsed into a GeoidFix. The newest fix is kept in memory for
 * correctAltitude, and at most one fix per five minutes is written to GeoidCorrectionStore. start
 * also reads that store, so a correction is available before the first sentence arrives.
 * correctAltitude subtracts the separation from a Location once, and only when the fix is under an
 * hour old or lies within 50 km.
 */
package com.zendelix.location.nmea

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.zendelix.location.GeoidCorrectionStore
import java.util.concurrent.TimeUnit
import kotlin.math.floor

class NmeaGeoidFixer {
    private var nmeaListener: OnNmeaMessageListener? = null
    private var fixStorage: GeoidCorrectionStore? = null
    private var storedFix: GeoidFix? = null
    /**
     * Newest fix from storage or NMEA, and the only one correctAltitude reads.
     */
    private var latestFix: GeoidFix? = null


    /**
     * Android reports altitude above the WGS84 ellipsoid, so subtracting the separation gives
     * height above the geoid. The Location is changed in place, and the extras flag stops a second
     * call from subtracting twice.
     */
    fun correctAltitude(location: Location?) {
        val fix = latestFix

        if (location != null && location.hasAltitude() && !isFixApplied(location) && fix != null) {
            Log.d("javaClass", "trying to apply altitude fix: altitude=" + location.altitude + ", geoidal_separation=" + fix.geoidalSeparation)

            // first try time based fix (within 1 hour)
            val timeDiff = Math.abs(location.time - fix.timestamp)
            // The gap is absolute, so a fix 40 minutes before or after the location time is
            // applied wherever it was taken.
            if (timeDiff < TimeUnit.HOURS.toMillis(1)) {
                location.altitude -= fix.geoidalSeparation
                markFixApplied(location)
                Log.d("javaClass", "Applied altitude fix (time-based): new altitude=" + location.altitude)
                return
            }

            // otherwise use the fix if it is within 50km
            val distanceResults = FloatArray(1)
            Location.distanceBetween(
                fix.latitude, fix.longitude, location.latitude, location.longitude, distanceResults
            )
            // This is the fallback for older fixes: a fix taken 30 km away is applied, while one
            // 60 km away leaves the altitude unchanged.
            if (distanceResults[0] <= 50_000) {
                location.altitude -= fix.geoidalSeparation
                markFixApplied(location)
                Log.d("javaClass", "Applied altitude fix (distance=" + distanceResults[0] + "): new altitude=" + location.altitude)
            } else {
                Log.d("javaClass", "Altitude fix not applied: geoidfix is no more valid")
            }
        } else {
            Log.d("javaClass", "Altitude fix not applied: location is null or has no altitude or geoidfix is missing")
        }
    }

    /**
     * The flag lives in the Location's own extras, so it travels with that object. setExtras
     * copies the bundle, so the flag goes in before the bundle is set.
     */
    private fun markFixApplied(location: Location) {
        location.extras = (location.extras ?: Bundle()).apply { putBoolean("geoid_fix_applied", true) }
    }

    private fun isFixApplied(location: Location): Boolean {
        return location.extras?.getBoolean("geoid_fix_applied", false) ?: false
    }

    /**
     * Throttles writes. With a stored fix at time t, a new fix at t+4 min is not saved, but one at
     * t+5 min is.
     */
    private fun shouldPersist(fix: GeoidFix?): Boolean {
        val stored = storedFix
        return fix != null && (stored == null || fix.timestamp - stored.timestamp >= TimeUnit.MINUTES.toMillis(5))
    }

    private fun updateLatestFix(fix: GeoidFix?) {
        val current = latestFix
        // Only a strictly newer timestamp replaces the fix, so the stored fix loaded in start
        // cannot displace a later NMEA fix.
        if (fix != null && (current == null || current.timestamp < fix.timestamp)) {
            latestFix = fix
        }
    }

    private fun onNmeaSentence(timestamp: Long, nmea: String) {
        val fix = parseGpgga(timestamp, nmea)
        if (fix != null) {
            Log.d(NmeaGeoidFixer::class.java.name, "created geoidfix: $fix")
            Log.d(NmeaGeoidFixer::class.java.name, "nmea-ts: $timestamp, current: ${System.currentTimeMillis()}")
            updateLatestFix(fix)
            if (shouldPersist(fix)) {
                fixStorage?.save(fix)
                storedFix = fix
                Log.d(NmeaGeoidFixer::class.java.name, "updated geoidfix in storage")
            }
        }
    }


    private fun parseGpgga(timestamp: Long, nmea: String): GeoidFix? {
        // The prefix match is exact, so sentences from other talkers such as $GNGGA give no fix.
        if (!nmea.startsWith("\$GPGGA")) {
            return null
        }

        // Trailing empty fields are dropped before the size check, so a sentence whose last fields
        // are blank has fewer entries.
        val sentence: Array<String?> =
            nmea.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Accept $GPGGA sentences with 12 to 15 fields.
        if (sentence.size >= 12 && sentence.size <= 15) {
            val latitude = parseCoordinate(sentence[2], sentence[3])
            if (latitude != null) {
                val longitude = parseCoordinate(sentence[4], sentence[5])
                if (longitude != null) {
                    // In GGA, index 11 holds the geoidal separation; an empty or non-numeric value
                    // yields no fix.
                    val geoidalSeparation = sentence[11]?.toDoubleOrNull()
                    if (geoidalSeparation != null) {
                                return GeoidFix(latitude, longitude, geoidalSeparation, timestamp)
                    }
                }
            }
        }

        return null
    }

    /**
     * Converts NMEA ddmm.mmmm to signed decimal degrees. For 4807.038 with N, degrees is 48 and
     * the fraction is 0.07038, and 0.07038 / 0.60 = 0.1173, giving 48.1173; with S the result is
     * -48.1173. Any other hemisphere letter gives null.
     */
    private fun parseCoordinate(coordinate: String?, cardinal: String?): Double? {
        if (coordinate.isNullOrEmpty() || cardinal.isNullOrEmpty()) {
            return null
        }
        coordinate.toDoubleOrNull()?.let {
            val degrees = floor(it / 100)
            val minutes = it / 100 - degrees
            return when (cardinal) {
                "N", "E" -> degrees + minutes / 0.60
                "S", "W" -> -(degrees + minutes / 0.60)
                else -> null
            }
        }

        return null
    }


    @SuppressLint("MissingPermission")
    fun start(context: Context) {
        // Loading before registering sets both latestFix and the five-minute write baseline.
        fixStorage = GeoidCorrectionStore(context)
        storedFix = fixStorage?.load()
        updateLatestFix(storedFix)

        // Without the GPS feature, or below API 24, no listener is registered and only the stored
        // fix is used.
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            val service = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                nmeaListener = OnNmeaMessageListener { message, timestamp -> onNmeaSentence(timestamp, message) }
                service.addNmeaListener(nmeaListener!!)
            }
        }
    }

    fun stop(context: Context) {
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            val service = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (nmeaListener != null) {
                    service.removeNmeaListener(nmeaListener!!)
                }

            }
        }
    }

    class GeoidFix(val latitude: Double, val longitude: Double, val geoidalSeparation: Double, val timestamp: Long) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (javaClass != other?.javaClass) return false

            other as GeoidFix

            // Double.compareTo treats NaN as equal to NaN and 0.0 as different from -0.0, which
            // keeps equals consistent with Double.hashCode below.
            if (latitude.compareTo(other.latitude) != 0) return false
            if (longitude.compareTo(other.longitude) != 0) return false
            if (geoidalSeparation.compareTo(other.geoidalSeparation) != 0) return false
            if (timestamp != other.timestamp) return false

            return true
        }

        override fun hashCode(): Int {
            var result = latitude.hashCode()
            result = 31 * result + longitude.hashCode()
            result = 31 * result + geoidalSeparation.hashCode()
            result = 31 * result + timestamp.hashCode()
            return result
        }

        override fun toString(): String {
            return "GeoidFix(latitude=$latitude, longitude=$longitude, geoidal_separation=$geoidalSeparation, timestamp=$timestamp)"
        }
    }

    companion object
}
