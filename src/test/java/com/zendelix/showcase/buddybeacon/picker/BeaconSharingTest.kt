package com.zendelix.showcase.buddybeacon.picker

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences
import com.zendelix.showcase.buddybeacon.BuddyBeaconService
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * J13/J14 (part 19): on the sharing screen a user lets Max follow, gets a share link and starts sharing; the beacon
 * service (run by the host) posts the fed position to the stand-in, where Max sees it.
 */
@RunWith(RobolectricTestRunner::class)
class BeaconSharingTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun sharingPostsTheFedPositionForTheFollower() {
        StandInServer.start()
        OA.sharedConfiguration = null
        RepositoryManager::class.java.getDeclaredField("unique").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val oax = OAX(app)
        assertTrue(oax.communityX().user().login("lena@example.org", "krimml").sync()!!.isSuccess)
        RepositoryManager.instance(app).userProfile.sync(SyncTrigger.USER, false)
        val beacon = Robolectric.buildService(BuddyBeaconService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BuddyBeaconService::class.java),
            beacon.get().onBind(Intent(app, BuddyBeaconService::class.java)))

        val page = BeaconSharingFragment.newInstance(listOf("u2"))
        Robolectric.buildActivity(MainActivity::class.java).setup().get().showPage(page, null)
        idleUntil { page.view != null }
        val view = page.requireView()
        view.findViewById<TextView>(R.id.get_link).performClick()
        idleUntil { view.findViewById<TextView>(R.id.follow_link).text.isNotEmpty() }
        assertTrue(view.findViewById<TextView>(R.id.follow_link).text.isNotEmpty())

        // sending mode "manually" (the default sends only while recording a track), then start
        val modes = view.findViewById<ViewGroup>(R.id.duration_type_list)
        (0 until modes.childCount).map { modes.getChildAt(it) }.first {
            it.findViewById<TextView>(R.id.duration_type_name).text == app.getString(R.string.buddybeacon_share_manually_heading)
        }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        view.findViewById<View>(R.id.button_start_stop_beacon).performClick()
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == BuddyBeaconService::class.java.name && it.action != null }
        assertEquals("action_beacon_start", started.action)
        beacon.withIntent(started).startCommand(0, 1)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.0741; longitude = 12.6931; accuracy = 8f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        // sent: the beacon's notification shows when
        idleUntil { BuddyBeaconPreferences(app).lastSentTime > 0 }
        assertEquals(listOf("u2"), oax.buddyBeacon().fetchFollowersList().sync()!!.data!!.map { it.id })
        oax.communityX().user().logout().sync()

        val follower = OAX(app)

        assertTrue(follower.communityX().user().login("max@example.org", "venediger").sync()!!.isSuccess)
        val seen = follower.buddyBeacon().fetchLastLocations(listOf("u3")).sync()!!.data!!.single()
        assertEquals(47.0741, seen.point.latitude, 1e-6)
        follower.communityX().user().logout().sync()
    }
}
