/*
 * Converts durations between milliseconds and seconds, minutes, hours or days using the DateUtils
 * millisecond constants.
 */
package com.zendelix.math

import android.text.format.DateUtils

class DurationUnits {

    fun millisToWholeSeconds(millis: Long): Int {
        // toInt truncates toward zero, so 1999 ms gives 1 and -1999 ms gives -1.
        return millisToSeconds(millis).toInt()
    }

    fun millisToSeconds(millis: Long): Double {
        return millis.toDouble() / DateUtils.SECOND_IN_MILLIS
    }

    fun minutesToMillis(minutes: Double): Long {
        // Millisecond results are truncated, not rounded: 1.5 minutes gives 90000, and 0.0000001
        // minutes gives 0.
        return (minutes * (60 * DateUtils.SECOND_IN_MILLIS)).toLong()
    }

    fun hoursToMillis(hours: Double): Long {
        return (hours * DateUtils.HOUR_IN_MILLIS).toLong()
    }

    fun millisToMinutes(millis: Long): Double {
        return millis.toDouble() / DateUtils.MINUTE_IN_MILLIS
    }

    fun daysToMillis(days: Double): Long {
        return (days * DateUtils.DAY_IN_MILLIS).toLong()
    }

    fun millisToHours(millis: Long): Double {
        return millis.toDouble() / DateUtils.HOUR_IN_MILLIS
    }

    fun secondsToMillis(seconds: Double): Long {
        return (seconds * DateUtils.SECOND_IN_MILLIS).toLong()
    }

    companion object {
    }
}
