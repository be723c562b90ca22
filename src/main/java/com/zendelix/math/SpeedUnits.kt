/*
 * Converts speeds given in kilometers per hour to other speed units, to pace values and to
 * Beaufort force, using the mile factor from LengthUnits.
 */
package com.zendelix.math

class SpeedUnits {

    fun kilometersPerHourToMilesPerHour(kilometersPerHour: Double): Double {
        return kilometersPerHour / Units.lengthUnits.milesToKilometers(1.0)
    }

    fun kilometersPerHourToMinutesPerMile(kilometersPerHour: Double): Double {
        // The negated comparison also catches NaN, so zero, negative or NaN speeds give a pace of
        // 0.0 instead of being divided into 60.
        if (!(kilometersPerHour > 0)) return 0.0

        // At 16.09344 km/h, which is 10 mph, this gives 6 minutes per mile.
        return 60.0 / kilometersPerHourToMilesPerHour(kilometersPerHour)
    }

    fun kilometersPerHourToMilesPerMinute(kilometersPerHour: Double): Double {
        return kilometersPerHourToMilesPerHour(kilometersPerHour) / 60
    }

    fun kilometersPerHourToBeaufort(kilometersPerHour: Double): Int {
        // 36 km/h is 10 m/s, which is below 10.8 and returns force 5; negative speeds return 0.
        val metersPerSecond = kilometersPerHourToMetersPerSecond(kilometersPerHour)

        if (metersPerSecond < 0.3) return 0
        if (metersPerSecond < 1.6) return 1
        if (metersPerSecond < 3.4) return 2
        if (metersPerSecond < 5.5) return 3
        if (metersPerSecond < 8.0) return 4
        if (metersPerSecond < 10.8) return 5
        if (metersPerSecond < 13.9) return 6
        if (metersPerSecond < 17.2) return 7
        if (metersPerSecond < 20.8) return 8
        if (metersPerSecond < 24.5) return 9
        if (metersPerSecond < 28.5) return 10
        if (metersPerSecond < 32.7) return 11

        return 12
    }

    fun metersPerSecondToKilometersPerHour(metersPerSecond: Double): Double {
        return metersPerSecond * 3.6
    }

    fun kilometersPerHourToMetersPerSecond(kilometersPerHour: Double): Double {
        return kilometersPerHour / 3.6
    }

    fun kilometersPerHourToMinutesPerKilometer(kilometersPerHour: Double): Double {
        if (!(kilometersPerHour > 0)) return 0.0

        // 10 km/h gives 6 minutes per kilometer.
        return 60.0 / kilometersPerHour
    }

    fun minutesToHours(minutes: Double): Double {
        return minutes / 60.0
    }
}
