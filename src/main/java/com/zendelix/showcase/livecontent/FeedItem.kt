package com.zendelix.showcase.livecontent

/**
 * One compass reading for the map: the heading in degrees, pitch and roll, and the sensor's
 * accuracy (a SensorManager.SENSOR_STATUS_* value).
 */
data class FeedItem(val heading: Int, val pitch: Float, val roll: Float, val accuracy: Int)
