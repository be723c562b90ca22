/*
 * Plugs a high-accuracy request into the shared location LiveData base. The base sends this
 * request to the engine when observers become active.
 */
package com.zendelix.location

import android.content.Context
import android.text.format.DateUtils
import com.mapbox.android.core.location.LocationEngineRequest
import com.zendelix.framework.ArgLazy

/**
 * Requests location updates every second, at most every half second.
 */
internal class HighAccuracyLocationLiveData private constructor(context: Context) :
    LocationLiveData(context.applicationContext) {
    override val request: LocationEngineRequest
        get() {
            return LocationEngineRequest.Builder(1 * DateUtils.SECOND_IN_MILLIS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(DateUtils.SECOND_IN_MILLIS / 2).build()
        }

    /**
     * Instances are made only through this companion's factory, which builds one from the given
     * Context. The base class keeps that context's application context.
     */
    companion object : ArgLazy<HighAccuracyLocationLiveData, Context>({ HighAccuracyLocationLiveData(it) })
}
