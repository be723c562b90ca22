package com.zendelix.datacollector

import android.Manifest
import android.app.Application
import android.location.Location
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Feeds a recorded walk into the collector the way its location source does (as its observer).
 */
@RunWith(RobolectricTestRunner::class)
class DataCollectorStatisticsTest {
    private lateinit var collector: DataCollector
    private val t0 = System.currentTimeMillis() + 1000

    @Before
    fun setUp() {
        val app: Application = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        collector = DataCollector(app, false)
        collector.start()
    }

    /** A fix [step] * 15 m east of the start, 10 s apart, walking at 1.5 m/s. */
    private fun fix(step: Int, altitude: Double) = Location("gps").apply {
        latitude = 47.0
        longitude = 12.8 + step * 15 / (111_320 * Math.cos(Math.toRadians(47.0)))
        this.altitude = altitude
        accuracy = 5f
        speed = 1.5f
        bearing = 90f
        time = t0 + step * 10_000L
    }

    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun walkGivesDistanceAndAscentWithHysteresis() {
        // A climb with one bad altitude, 13 fixes = 120 s of tracked time. The collector smooths
        // the altitudes (running average 1000, 1010, 1020, 1030, 1024, 1030, ... 1063.08).
        val altitudes = listOf(1000, 1020, 1040, 1060, 1000, 1060, 1070, 1080, 1090, 1100, 1100, 1100, 1100)
        altitudes.forEachIndexed { i, alt -> collector.onChanged(fix(i, alt.toDouble())) }
        assertEquals(180.0, collector.bundle.totalDistance, 1.0)
        assertEquals(120_000L, collector.bundle.trackedMilliseconds)
        assertEquals(6.0, collector.bundle.totalDescent, 1e-6)

        // The tick at 120 s recomputes ascent and descent: small dips inside a climb cancel out
        tick()
        val data = collector.bundle
        assertEquals(0.0, data.totalDescent, 1e-6)
        assertEquals(63.08, data.totalAscent, 0.01)
        assertTrue(data.movedMilliseconds > 0)
    }

    @Test
    fun pauseCountsPausedTimeAndIgnoresFixes() {
        collector.onChanged(fix(0, 1000.0))
        collector.onChanged(fix(1, 1000.0))
        tick()
        collector.pause()
        Thread.sleep(300)
        tick()
        collector.onChanged(fix(2, 1000.0))

        val data = collector.bundle
        assertEquals(DataCollector.TrackingState.PAUSED, collector.state)
        assertEquals(15.0, data.totalDistance, 1.0)
        assertTrue(data.pausedMilliseconds in 300..5000)
        assertTrue(data.pausedSinceMilliseconds >= 300)
    }

    @Test
    fun climbRateAndPaceComeFromTheLastFixesOfTheShortWindow() {
        // Downhill, smoothed altitudes 1100, 1095, 1090; one statistics tick
        listOf(1100, 1090, 1080).forEachIndexed { i, alt -> collector.onChanged(fix(i, alt.toDouble())) }
        shadowOf(Looper.getMainLooper()).idle()

        val data = collector.bundle
        // 5 m down in the last 10 s is -30 m/min, weighted 0.1 by the smoothing
        assertEquals(-3.0, data.climbRate, 0.01)
        // 10 s for the last 15 m, weighted 0.1
        assertEquals(10.0 / 60 / 15 * 0.1, data.minutesPerMeter, 1e-5)
    }

    @Test
    fun aRestoredWalkKeepsItsAverageSpeed() {
        (0..3).forEach { collector.onChanged(fix(it, 1000.0)) }
        val restored = DataCollector(RuntimeEnvironment.getApplication(), false)
        restored.restoreState(collector.bundle, emptyList(), DataCollector.TrackingState.STARTED)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(collector.bundle.averageSpeed > 0)
        assertEquals(collector.bundle.averageSpeed, restored.bundle.averageSpeed, 1e-9)
    }
}
