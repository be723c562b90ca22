package com.zendelix.showcase.map

import android.Manifest
import android.content.ClipboardManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.zendelix.hohetauern.R
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The compass overlay turns its dial with the phone, shows the position and copies its coordinates. */
@RunWith(RobolectricTestRunner::class)
class CompassOverlayTest {

    @Test
    fun dialTurnsWithThePhoneAndCopyTakesThePosition() {
        startStandIns()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val sensors = app.getSystemService(SensorManager::class.java)
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        // The sensor is added before the overlay exists, so the overlay can find it;
        // sendSensorEventToListeners reaches only listeners already registered.
        shadowOf(sensors).addSensor(rotation)
        val activity = startApp()
        val overlay = CompassOverlayFragment.newInstance()
        activity.showPage(overlay, null)
        idleUntil { overlay.view != null }

        // the phone points east: turned 90° clockwise about its screen's normal
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(floatArrayOf(0f, 0f, -0.70710677f)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
        // The quaternion z of -0.7071 is sin(θ/2) with θ = -90°, a heading of 90° (east), and the
        // dial is expected at -90° within 0.5°.
        assertEquals(-90f, overlay.requireView().findViewById<View>(R.id.compass_rotate_layout).rotation, 0.5f)

        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.0742; longitude = 12.6945; altitude = 3798.0; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        val coordinates = overlay.requireView().findViewById<TextView>(R.id.location_coordinates)
        // Waits for the latitude 47.0742 to appear to two decimals, leaving the exact format open.
        idleUntil { coordinates.text.contains("47.07") }
        overlay.requireView().findViewById<View>(R.id.location_btn_copy).performClick()
        val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The first argument is the failure message, so a mismatch prints the clip's text.
        assertTrue(copied, copied.contains(coordinates.text))
    }
}
