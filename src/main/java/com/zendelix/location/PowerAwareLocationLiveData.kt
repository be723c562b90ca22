package com.zendelix.location

import android.content.Context
import android.text.format.DateUtils
import com.mapbox.android.core.location.LocationEngineRequest
import com.zendelix.framework.ArgLazy

/**
 * Requests location updates every two minutes, at most every second, with a lower priority
 * that depends on the location engine in use.
 */
internal class PowerAwareLocationLiveData private constructor(context: Context) :
    LocationLiveData(context.applicationContext) {
    /**
     * Priority differs by engine, 1 for the Google engine and 2 otherwise; computed after the base
     * constructor chose the engine.
     */
    private val requestPriority: Int = if (isUsingGoogleEngine()) LocationEngineRequest.PRIORITY_BALANCED_POWER_ACCURACY else LocationEngineRequest.PRIORITY_LOW_POWER
    override val request: LocationEngineRequest
        get() {
            // Two-minute interval, 2 * 60 * 1000 = 120000 ms, while still accepting updates as
            // often as every second.
            return LocationEngineRequest.Builder(2 * 60 * DateUtils.SECOND_IN_MILLIS)
                .setPriority(requestPriority)
                .setFastestInterval(DateUtils.SECOND_IN_MILLIS).build()
        }

    companion object : ArgLazy<PowerAwareLocationLiveData, Context>({ PowerAwareLocationLiveData(it) })
}
