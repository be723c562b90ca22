/*
 * Supplies a high-accuracy request at a slower three-second pace than the high-accuracy stream, so
 * observers get regular fixes with fewer callbacks.
 */
package com.zendelix.location

import android.content.Context
import android.text.format.DateUtils
import com.mapbox.android.core.location.LocationEngineRequest
import com.zendelix.framework.ArgLazy

/**
 * Requests location updates every three seconds, at most every second.
 */
internal class SteadyLocationLiveData private constructor(context: Context) :
    LocationLiveData(context.applicationContext) {
    override val request: LocationEngineRequest
        get() {
            return LocationEngineRequest.Builder(3 * DateUtils.SECOND_IN_MILLIS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(DateUtils.SECOND_IN_MILLIS).build()
        }

    /**
     * Instances are made only through this companion's factory. The base class keeps the
     * application context rather than the caller's context.
     */
    companion object : ArgLazy<SteadyLocationLiveData, Context>({ SteadyLocationLiveData(it) })
}
