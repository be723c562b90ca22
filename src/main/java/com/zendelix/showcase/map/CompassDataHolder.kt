/*
 * Acts as the map's compass engine by relaying heading and accuracy values pushed in as FeedItem
 * objects instead of reading a sensor itself. Callers push items through updateCompassData. It
 * stores the latest item and forwards only the values that differ from the previous item to every
 * registered listener. The getters answer from that stored item.
 */
package com.zendelix.showcase.map

import com.mapbox.mapboxsdk.location.CompassEngine
import com.mapbox.mapboxsdk.location.CompassListener
import com.zendelix.showcase.livecontent.FeedItem

/**
 * Compass engine for the map that is fed with compass data from outside and
 * notifies its listeners when heading or accuracy change.
 */
class CompassDataHolder : CompassEngine {

    private val compassListeners = mutableListOf<CompassListener>()
    private var compassData: FeedItem? = null

    /**
     * Changes are detected against the previously stored item, so the first call notifies
     * listeners of both heading and accuracy. An item equal in both values notifies no one.
     */
    fun updateCompassData(compassData: FeedItem) {
        var directionChanged = false
        var accuracyChanged = false

        compassData.heading.also {
            if (it != this.compassData?.heading) {
                directionChanged = true
            }
        }
        compassData.accuracy.also {
            if (it != this.compassData?.accuracy) {
                accuracyChanged = true
            }
        }

        // Stored before listeners run, so a listener that calls getLastHeading already sees the
        // new value.
        this.compassData = compassData
        if (directionChanged) {
            compassData.also {
                for (listener in compassListeners) {
                    listener.onCompassChanged(it.heading.toFloat())
                }
            }
        }
        if (accuracyChanged) {
            compassData.also {
                for (listener in compassListeners) {
                    listener.onCompassAccuracyChange(it.accuracy)
                }
            }
        }
    }

    override fun addCompassListener(compassListener: CompassListener) {
        // Skipping duplicates keeps one listener from being notified twice for a single change.
        if (!compassListeners.contains(compassListener)) {
            compassListeners.add(compassListener)
        }
    }

    override fun removeCompassListener(compassListener: CompassListener) {
        compassListeners.remove(compassListener)
    }

    override fun getLastHeading(): Float {
        return compassData?.heading?.toFloat() ?: 0f
    }

    /** The accuracy of the last compass data (a SensorManager.SENSOR_STATUS value), 0 before any. */
    override fun getLastAccuracySensorStatus(): Int = compassData?.accuracy ?: 0
}
