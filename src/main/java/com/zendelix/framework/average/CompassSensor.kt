/*
 * Each rotation-vector reading becomes a rotation matrix and then azimuth, pitch and roll. The
 * azimuth is smoothed through moving averages of its sine and cosine, then sent to every listener
 * with the last reported accuracy. The first listener starts the sensor, and removing the last one
 * stops it and clears the averages.
 */
package com.zendelix.framework.average

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The device heading from the rotation-vector sensor, smoothed over the last readings. The sensor
 * runs only while at least one listener is registered.
 */
class CompassSensor private constructor(context: Context) : SensorEventListener {

    interface Listener {
        /** [azimuth] in whole degrees 0..359 from north; [pitch] and [roll] in degrees. */
        fun onCompassChanged(azimuth: Int, pitch: Float, roll: Float, accuracy: Int)
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    /**
     * A copy-on-write set lets a listener add or remove itself while onSensorChanged is iterating.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()
    private val rotation = FloatArray(9)
    private val orientation = FloatArray(3)

    // The heading is averaged as a point on the unit circle, so 359° and 1° average to 0°.
    private val sinAverage = MovingAverage(WINDOW)
    private val cosAverage = MovingAverage(WINDOW)
    /**
     * Stays unreliable until onAccuracyChanged reports another value.
     */
    private var accuracy = SensorManager.SENSOR_STATUS_UNRELIABLE

    fun register(listener: Listener) {
        // A duplicate add returns false and changes nothing. Without a rotation-vector sensor, no
        // readings arrive.
        if (listeners.add(listener) && listeners.size == 1 && sensor != null) {
            sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun unregister(listener: Listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            sensorManager?.unregisterListener(this)
            // Without this reset, a later registration would blend in headings from before.
            sinAverage.reset()
            cosAverage.reset()
        }
    }

    fun addListener(listener: Listener) = register(listener)

    fun removeListener(listener: Listener) = unregister(listener)

    override fun onSensorChanged(event: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rotation, event.values)
        SensorManager.getOrientation(rotation, orientation)
        val sinAzimuth = sinAverage.add(sin(orientation[0]))
        val cosAzimuth = cosAverage.add(cos(orientation[0]))
        // atan2 gives -180..180 degrees, and adding 360 then taking the remainder maps that to
        // 0..359, so -90 becomes 270.
        val azimuth = (Math.toDegrees(atan2(sinAzimuth, cosAzimuth).toDouble()).roundToInt() + 360) % 360
        val pitch = Math.toDegrees(orientation[1].toDouble()).toFloat()
        val roll = Math.toDegrees(orientation[2].toDouble()).toFloat()
        listeners.forEach { it.onCompassChanged(azimuth, pitch, roll, accuracy) }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        this.accuracy = accuracy
    }

    companion object {
        private const val WINDOW = 5

        /**
         * Keeps only the application context, so the sensor never holds an activity.
         */
        @JvmStatic
        fun create(context: Context) = CompassSensor(context.applicationContext)
    }
}
