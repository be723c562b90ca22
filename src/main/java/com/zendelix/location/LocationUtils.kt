/*
 * Ranks two location fixes by age, accuracy and provider to decide whether a new fix should
 * replace the current one.
 */
package com.zendelix.location

import android.location.Location

import java.util.concurrent.TimeUnit

fun Location.isBetterFix(location: Location?): Boolean {
    if (location == null) {
        return true
    }
    val timeDelta: Long = getTime() - location.getTime()
    val isSignificantlyNewer: Boolean = timeDelta > TimeUnit.MINUTES.toMillis(3)
    val isSignificantlyOlder: Boolean = timeDelta < -TimeUnit.MINUTES.toMillis(3)
    val isNewer: Boolean = timeDelta > 0L
    if (isSignificantlyNewer) {
        return true
    } else if (isSignificantlyOlder) {
        return false
    }
    // Accuracy is a radius, so a smaller value is better. The float difference is truncated: 10.9
    // m against 10 m gives 0, which counts as equal.
    val accuracyDelta: Int = (getAccuracy() - location.getAccuracy()).toInt()
    val isLessAccurate: Boolean = accuracyDelta > 0
    val isMoreAccurate: Boolean = accuracyDelta < 0
    val isSignificantlyLessAccurate: Boolean = accuracyDelta > 200
    return if (isMoreAccurate) {
        true
    } else if (isNewer && !isLessAccurate) {
        // A fix one minute newer with 150 m worse accuracy is accepted only if both fixes share a
        // provider; one with 250 m worse accuracy is rejected.
        true
    } else isNewer && !isSignificantlyLessAccurate && hasSameProvider(location)
}

fun Location.hasSameProvider(location: Location?): Boolean {
    return if (getProvider() == null) {
        location?.getProvider() == null
    } else getProvider() == location?.getProvider()
}
