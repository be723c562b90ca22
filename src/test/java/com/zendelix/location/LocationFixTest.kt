package com.zendelix.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.mapbox.android.core.location.LocationEngineRequest
import com.zendelix.location.nmea.NmeaGeoidFixer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationFixTest {

    private fun fix(provider: String, time: Long, accuracy: Float, altitude: Double = 0.0) = Location(provider).apply {
        latitude = 47.0
        longitude = 12.8
        this.time = time
        this.accuracy = accuracy
        if (altitude != 0.0) this.altitude = altitude
    }

    @Test
    fun betterFixRule() {
        val current = fix("gps", 1_000_000, 10f)
        // More accurate wins, even when older
        assertTrue(fix("gps", 999_000, 5f).isBetterFix(current))
        // Newer and not less accurate wins; older and less accurate loses
        assertTrue(fix("gps", 1_001_000, 10f).isBetterFix(current))
        assertFalse(fix("gps", 999_000, 20f).isBetterFix(current))
        // Newer but less accurate: only from the same provider, and not 200 m worse
        assertTrue(fix("gps", 1_001_000, 50f).isBetterFix(current))
        assertFalse(fix("network", 1_001_000, 50f).isBetterFix(current))
        assertFalse(fix("gps", 1_001_000, 300f).isBetterFix(current))
        // More than 3 minutes newer always wins, more than 3 minutes older always loses
        assertTrue(fix("network", 1_181_001, 900f).isBetterFix(current))
        assertFalse(fix("gps", 819_999, 1f).isBetterFix(current))
        assertTrue(current.isBetterFix(null))
    }

    @Test
    fun geoidCorrectionFromGpgga() {
        val context: Context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true)
        val fixer = NmeaGeoidFixer()
        fixer.start(context)
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val now = System.currentTimeMillis()
        shadowOf(manager).simulateNmeaMessage(
            "\$GPGGA,123519,4700.000,N,01248.000,E,1,08,0.9,1545.4,M,47.5,M,,*47", now
        )
        shadowOf(Looper.getMainLooper()).idle()

        val location = fix("gps", now + 1000, 5f, altitude = 1592.9)
        fixer.correctAltitude(location)
        assertEquals(1545.4, location.altitude, 1e-6)
        // Applied once only
        fixer.correctAltitude(location)
        assertEquals(1545.4, location.altitude, 1e-6)

        // Far away (over 50 km) and over an hour later, the separation no longer applies
        val farAway = fix("gps", now + 2 * 3_600_000, 5f, altitude = 500.0).apply { latitude = 48.0 }
        fixer.correctAltitude(farAway)
        assertEquals(500.0, farAway.altitude, 1e-6)
        fixer.stop(context)

        // The separation is kept for the next start
        val restarted = NmeaGeoidFixer().apply { start(context) }
        val later = fix("gps", now + 5000, 5f, altitude = 100.0)
        restarted.correctAltitude(later)
        assertEquals(52.5, later.altitude, 1e-6)
    }

    /** Fixes from the location manager reach observers through the location engine. */
    @Test
    fun fixesThroughTheLocationEngine() {
        val context: Context = RuntimeEnvironment.getApplication()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val liveData = object : LocationLiveData(context) {
            override val request: LocationEngineRequest = LocationEngineRequest.Builder(1000).setPriority(0).build()
        }
        val seen = mutableListOf<Location>()
        liveData.observeForever { seen.add(it) }
        val manager = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        val now = System.currentTimeMillis()
        manager.simulateLocation(fix(LocationManager.GPS_PROVIDER, now, 8f))
        shadowOf(Looper.getMainLooper()).idle()
        // A newer but much less accurate network fix does not replace the GPS fix
        manager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, now + 5000, 900f))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(seen.isNotEmpty() && seen.all { it.provider == LocationManager.GPS_PROVIDER })
        assertEquals(8f, liveData.value!!.accuracy, 0f)
    }
}
