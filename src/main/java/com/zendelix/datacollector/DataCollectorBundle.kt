package com.zendelix.datacollector

/**
 * A snapshot of the statistics that [DataCollector] sends to its listeners. Distances and
 * altitudes are in meters, speeds in meters per second, times in milliseconds.
 */
class DataCollectorBundle {
    var totalAscent: Double = 0.0
    var totalDescent: Double = 0.0
    var totalDistance: Double = 0.0
    var movedDistance: Double = 0.0
    var minAltitude: Double = 0.0
    var maxAltitude: Double = 0.0
    var currentAltitude: Double = 0.0
    var currentSpeed: Double = 0.0
    var maxSpeed: Double = 0.0
    var averageSpeed: Double = 0.0
    var totalAverageSpeed: Double = 0.0
    var acceleration: Double = 0.0
    var minutesPerMeter: Double = 0.0
    var averageMinutesPerMeter: Double = 0.0
    var metersPerMinute: Double = 0.0
    var averageMetersPerMinute: Double = 0.0
    var climbRate: Double = 0.0
    var bearing: Float = 0f
    var trackedMilliseconds: Long = 0
    var recordedMilliseconds: Long = 0
    var movedMilliseconds: Long = 0
    var pausedMilliseconds: Long = 0
    var pausedSinceMilliseconds: Long = 0
    var gpsAccuracy: Float = 0f
    var gpsSignalStrength: Int = 0
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    @get:JvmName("isLowSpeed")
    var lowSpeed: Boolean = true
    @get:JvmName("isMoving")
    var moving: Boolean = false
}
