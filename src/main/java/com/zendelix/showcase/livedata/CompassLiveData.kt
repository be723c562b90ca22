/*
 * Publishes compass readings as FeedItem values, registering with the sensor only while the
 * LiveData has active observers and unregistering when it has none. Instances are obtained through
 * the companion object, since the constructor is private.
 */
package com.zendelix.showcase.livedata

import android.content.Context

import androidx.lifecycle.LiveData

import com.zendelix.framework.ArgLazy
import com.zendelix.framework.average.CompassSensor
import com.zendelix.showcase.livecontent.FeedItem

class CompassLiveData private constructor(context: Context) : LiveData<FeedItem>(), CompassSensor.Listener {

    private val compassSensor = CompassSensor.create(context)

    override fun onActive() {
        super.onActive()
        compassSensor.register(this)
    }

    override fun onInactive() {
        super.onInactive()
        compassSensor.unregister(this)
    }

    override fun onCompassChanged(azimuth: Int, pitch: Float, roll: Float, accuracy: Int) {
        // Assigning value goes through setValue, which LiveData requires to be called on the main
        // thread.
        value = FeedItem(azimuth, pitch, roll, accuracy)
    }

    companion object : ArgLazy<CompassLiveData, Context>(::CompassLiveData)

}
