package com.zendelix.showcase.content.audioguide.player

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.zendelix.hohetauern.R
import com.zendelix.showcase.content.audioguide.AudioGuideListFragment
import com.zendelix.showcase.modules.AudioGuideFragment
import com.zendelix.showcase.idle
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The audio guide, switched on, loads the guides around a location from the stand-in and queues the
 * one the user is within reach of (Kaiser-Franz-Josefs-Höhe, 1.5 km), not the summit 4 km away; on the audio guide
 * page the switch starts it and a tapped nearby item is queued.
 */
@RunWith(RobolectricTestRunner::class)
class AudioGuideQueueTest {

    @Test
    fun theGuideNearestTheLocationIsQueued() {
        startStandIns()
        val manager = AudioGuideManager.getInstance(RuntimeEnvironment.getApplication())
        manager.start()
        assertTrue(manager.isActive)

        manager.onLocationChanged(Location("gps").apply { latitude = 47.0776; longitude = 12.7519 })

        idleUntil { manager.getItemWithTitle(0) != null }
        assertEquals("Kaiser-Franz-Josefs-Höhe", manager.getItemWithTitle(0)?.second)
        assertEquals("8113", manager.getItemWithTitle(0)?.first?.mediaId)
        assertNull(manager.getItemWithTitle(1))
        manager.stop()
    }

    /** Location is on, and a fix at the Kaiser-Franz-Josefs-Höhe reaches the listening pages. */
    private fun standAtTheKaiserFranzJosefsHoehe(app: Context) {
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setLocationEnabled(true)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)) {
            locations.simulateLocation(Location(provider).apply {
                latitude = 47.0776; longitude = 12.7519; accuracy = 5f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
    }

    @Test
    fun onTheAudioGuidePageTheSwitchStartsTheGuideAndATappedNearbyItemIsQueued() {
        startStandIns()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val service = Robolectric.setupService(AudioGuideService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioGuideService::class.java),
            service.onBind(Intent(app, AudioGuideService::class.java)))
        standAtTheKaiserFranzJosefsHoehe(app)
        val activity = startApp()
        val page = AudioGuideFragment.newInstance()
        activity.showPage(page, null)
        idle()
        standAtTheKaiserFranzJosefsHoehe(app)

        val switch = page.requireView().findViewById<SwitchCompat>(R.id.switch_active)
        switch.performClick()
        val start = shadowOf(app).allStartedServices.last() // the page sends the start to the service
        assertEquals("action_audio_guide_start", start.action)
        service.onStartCommand(start, 0, 1) // as Android hands it over
        val manager = AudioGuideManager.getInstance(app)
        assertTrue(manager.isActive)

        val nearby = { page.childFragmentManager.findFragmentByTag("item_snippets_nearby_fragment") as? AudioGuideListFragment }
        idleUntil(tick = 100) { nearby()?.items.orEmpty().any { it.title == "Großglockner" } }
        val list = nearby()!!.recyclerView.apply { measure(1080, 1920); layout(0, 0, 1080, 1920) } // lays the rows out at once
        val summit = { (0 until list.childCount).map { list.getChildAt(it) as TextView }.firstOrNull { it.text == "Großglockner" } }
        summit()!!.performClick()
        idleUntil(tick = 100) { (0..2).any { manager.getItemWithTitle(it)?.second == "Großglockner" } }
        assertTrue((0..2).any { manager.getItemWithTitle(it)?.second == "Großglockner" })
        // the guide in reach was queued once, although both fixes found it
        assertEquals(1, (0..3).count { manager.getItemWithTitle(it)?.second == "Kaiser-Franz-Josefs-Höhe" })
        service.onStartCommand(Intent(app, AudioGuideService::class.java).setAction("action_audio_guide_stop"), 0, 2)
    }
}
