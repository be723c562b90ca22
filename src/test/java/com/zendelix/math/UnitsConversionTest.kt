/*
 * Checks the pure conversions in `Units` for speed, pace, bytes, length, temperature, duration and
 * the Beaufort scale, with no Android context needed.
 */
package com.zendelix.math

import org.junit.Assert.assertEquals
import org.junit.Test

class UnitsConversionTest {

    @Test
    fun convertsSpeedsPacesBytesLengthsAndTemperatures() {
        assertEquals(62.137, Units.speedUnits.kilometersPerHourToMilesPerHour(100.0), 0.001)
        // 60 min ÷ 12 km/h = 5 min per km.
        assertEquals(5.0, Units.speedUnits.kilometersPerHourToMinutesPerKilometer(12.0), 1e-9)
        // 16.09344 km/h is 10 mph, which gives 6 min per mile.
        assertEquals(6.0, Units.speedUnits.kilometersPerHourToMinutesPerMile(16.09344), 1e-9)
        // 1.5 KB × 1024 = 1536 bytes, so kilobytes here are 1024-based.
        assertEquals(1536L, Units.byteUnits.kilobytesToBytes(1.5))
        assertEquals(1.5, Units.byteUnits.bytesToKilobytes(1536), 1e-9)
        assertEquals(1609.344, Units.lengthUnits.milesToMeters(1.0), 1e-9)
        assertEquals(68.0, Units.temperatureUnits.celsiusToFahrenheit(20.0), 1e-9)
        assertEquals(30_000L, Units.durationUnits.minutesToMillis(0.5))
        // 1999 ms is truncated down to 1 second, not rounded.
        assertEquals(1, Units.durationUnits.millisToWholeSeconds(1999))
    }

    @Test
    fun standingOrReversedSpeedGivesNoPace() {
        // Zero, negative and NaN speeds give a pace of 0 rather than infinity or NaN.
        assertEquals(0.0, Units.speedUnits.kilometersPerHourToMinutesPerKilometer(0.0), 0.0)
        assertEquals(0.0, Units.speedUnits.kilometersPerHourToMinutesPerMile(-3.0), 0.0)
        assertEquals(0.0, Units.speedUnits.kilometersPerHourToMinutesPerKilometer(Double.NaN), 0.0)
    }

    @Test
    fun mapsSpeedToBeaufortForce() {
        // Values on the standard Beaufort scale: force 4 starts at 20 km/h, force 11 covers 110
        // km/h, and 120 km/h is force 12.
        assertEquals(0, Units.speedUnits.kilometersPerHourToBeaufort(0.5))
        assertEquals(4, Units.speedUnits.kilometersPerHourToBeaufort(20.0))
        assertEquals(11, Units.speedUnits.kilometersPerHourToBeaufort(110.0))
        assertEquals(12, Units.speedUnits.kilometersPerHourToBeaufort(120.0))
    }
}
