package com.zendelix.showcase.content.audioguide.player

import android.location.Location
import android.os.Looper
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The audio guide, switched on, loads the guides around a location from the stand-in and queues the
 * one the user is within reach of (Kaiser-Franz-Josefs-Höhe, 1.5 km), not the summit 4 km away.
 */
@RunWith(RobolectricTestRunner::class)
class AudioGuideQueueTest {

    @Test
    fun theGuideNearestTheLocationIsQueued() {
        RepositoryManager::class.java.getDeclaredField("unique").apply { isAccessible = true }.set(null, null)
        StandInServer.start()
        val manager = AudioGuideManager.getInstance(RuntimeEnvironment.getApplication())
        manager.start()
        assertTrue(manager.isActive)

        manager.onLocationChanged(Location("gps").apply { latitude = 47.0776; longitude = 12.7519 })

        val end = System.currentTimeMillis() + 30_000
        while (manager.getItemWithTitle(0) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("Kaiser-Franz-Josefs-Höhe", manager.getItemWithTitle(0)?.second)
        assertEquals("8113", manager.getItemWithTitle(0)?.first?.mediaId)
        assertNull(manager.getItemWithTitle(1))
        manager.stop()
    }
}
