/*
 * Checks that the compass heading averages its readings on the circle rather than as plain
 * numbers. The test registers a listener, feeds rotation-vector sensor events directly into the
 * compass, and collects each reported azimuth.
 */
package com.zendelix.framework

import android.content.Context
import android.hardware.Sensor
import com.zendelix.framework.average.CompassSensor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class CompassHeadingAverageTest {

    /** A rotation-vector reading for the device turned [degrees] about the vertical axis. */
    private fun turnedBy(degrees: Double) = SensorEventBuilder.newBuilder()
        .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        .setValues(floatArrayOf(0f, 0f, sin(Math.toRadians(degrees) / 2).toFloat()))
        .build()

    @Test
    fun headingsEitherSideOfNorthAverageToNorth() {
        val compass = CompassSensor.create(RuntimeEnvironment.getApplication() as Context)
        val headings = mutableListOf<Int>()
        compass.register(object : CompassSensor.Listener {
            override fun onCompassChanged(azimuth: Int, pitch: Float, roll: Float, accuracy: Int) {
                headings += azimuth
            }
        })
        // Each reading is a turn about the vertical axis whose z component is sin(θ/2), as in a
        // unit quaternion.
        compass.onSensorChanged(turnedBy(90.0))
        compass.onSensorChanged(turnedBy(-90.0))
        // Two readings just either side of north, at 2° and 358°.
        compass.onSensorChanged(turnedBy(2.0))
        compass.onSensorChanged(turnedBy(-2.0))

        // Every sensor event is expected to produce exactly one callback.
        assertEquals(4, headings.size)
        // Either sign convention for the azimuth is accepted, so the first heading may read 90 or
        // 270.
        assertEquals(setOf(90, 270), setOf(headings[0], 360 - headings[0]))
        // averaged on the circle: a plain mean of 90, 270, 2 and 358 would give 180
        assertEquals(0, headings[3] % 360)
    }
}
