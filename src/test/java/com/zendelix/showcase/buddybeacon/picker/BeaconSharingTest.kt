package com.zendelix.showcase.buddybeacon.picker

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.utils.ContinuousRequester
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences
import com.zendelix.showcase.buddybeacon.BuddyBeaconService
import com.zendelix.showcase.framework.views.SearchToolbar
import com.zendelix.showcase.map.FeatureStatusBannerView
import com.zendelix.showcase.idle
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.signIn
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import com.zendelix.showcase.viewmodel.UserSuggestViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * The buddy beacon's sharing screen: a user lets Max follow, gets a share link and starts sharing; the beacon
 * service (run by the host) posts the fed position to the stand-in; back on the screen, its banner tells it was sent
 * just now in the fresh position's colour; a tap stops the beacon, another revokes the link. The map page's banner
 * hides once the notification's Stop ends the sharing. The screen's add tile
 * opens the user picker, which lists the users whose name matches a search.
 */
@RunWith(RobolectricTestRunner::class)
class BeaconSharingTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var beacon: ServiceController<BuddyBeaconService>

    private fun nextBeaconIntent(): Intent = generateSequence { shadowOf(app).nextStartedService }
        .first { it.component?.className == BuddyBeaconService::class.java.name && it.action != null }

    @Before
    fun setUp() {
        startStandIns()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        signIn("lena@example.org", "krimml")
        beacon = Robolectric.buildService(BuddyBeaconService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BuddyBeaconService::class.java),
            beacon.get().onBind(Intent(app, BuddyBeaconService::class.java)))
    }

    /** On the sharing screen's [view]: sending mode "manually", then start; the service posts the fed position. */
    private fun startSharingManually(view: View) {
        // sending mode "manually" (the default sends only while recording a track), then start
        val modes = view.findViewById<ViewGroup>(R.id.duration_type_list)
        (0 until modes.childCount).map { modes.getChildAt(it) }.first {
            it.findViewById<TextView>(R.id.duration_type_name).text == app.getString(R.string.buddybeacon_share_manually_heading)
        }.performClick()
        idle()
        view.findViewById<View>(R.id.button_start_stop_beacon).performClick()
        val started = nextBeaconIntent()
        assertEquals("action_beacon_start", started.action)
        beacon.withIntent(started).startCommand(0, 1)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.0741; longitude = 12.6931; accuracy = 8f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        idleUntil { BuddyBeaconPreferences(app).lastSentTime > 0 }
    }

    @Test
    fun sharingPostsTheFedPositionForTheFollower() {
        val oax = OAX(app)

        val page = BeaconSharingFragment.newInstance(listOf("5102"))
        val activity = startApp()
        activity.showPage(page, null)
        idleUntil { page.view != null }
        val view = page.requireView()
        view.findViewById<TextView>(R.id.get_link).performClick()
        idleUntil { view.findViewById<View>(R.id.link_content).isShown }
        assertTrue(view.findViewById<TextView>(R.id.follow_link).text.contains("/bb/"))
        // the share button and the interval row's +/- show their signs with room; + makes the interval longer (3 h -> 6 h)
        view.findViewById<ImageView>(R.id.share_link_btn).let { assertTrue(it.isShown && it.width > 0 && it.drawable != null) }
        val interval = { view.findViewById<ViewGroup>(R.id.duration_type_list).children.first { it.findViewById<View>(R.id.stepperView).isShown } }
        val increment = interval().findViewById<ImageView>(R.id.stepper_increment)
        assertTrue(increment.width > 0 && increment.drawable != null && interval().findViewById<ImageView>(R.id.stepper_decrement).drawable != null)
        increment.performClick()
        idle()
        assertEquals(BuddyBeaconPreferences.SendingHours.SIX.toDisplayString(app), interval().findViewById<TextView>(R.id.duration_type_name).text.toString())

        startSharingManually(view)
        // back on the sharing screen, its status banner tells the position was sent just now, in the fresh colour
        val again = BeaconSharingFragment.newInstance(null)
        activity.showPage(again, null)
        idleUntil { again.view != null }
        idle()
        val banner = again.requireView().findViewById<FeatureStatusBannerView>(R.id.feature_status_banner_view)
        assertEquals(app.getString(R.string.buddybeacon_alert_message_just_now), (banner.getChildAt(0) as TextView).text)
        assertEquals(app.getColor(R.color.oa_map_position_color), (banner.background as ColorDrawable).color)
        assertEquals(listOf("5102"), oax.buddyBeacon().fetchFollowersList().sync()!!.data!!.map { it.id })
        assertEquals(47.0741, oax.buddyBeacon().fetchLastLocations(listOf("5103")).sync()!!.data!!.single().point.latitude, 1e-6)

        again.requireView().findViewById<View>(R.id.button_start_stop_beacon).performClick()
        assertEquals("action_beacon_stop", nextBeaconIntent().action)
        // the link revoked, the screen offers to get one again
        again.requireView().findViewById<View>(R.id.revoke_link).performClick()
        idleUntil { again.requireView().findViewById<View>(R.id.get_link).isShown }
        assertTrue(again.requireView().findViewById<View>(R.id.get_link).isShown)
        oax.communityX().user().logout().sync()
    }

    /** The map page's banner tells of the manual sharing, and hides once the notification's Stop ends it. */
    @Test
    fun theMapBannerHidesOnceTheNotificationStopsSharing() {
        val activity = startApp()
        val page = BeaconSharingFragment.newInstance(null)
        activity.showPage(page, null)
        idleUntil { page.view != null }
        startSharingManually(page.requireView())
        activity.onBackPressed()
        val banner = { activity.currentPage?.view?.findViewById<FeatureStatusBannerView>(R.id.feature_status_view) }
        val justNow = app.getString(R.string.buddybeacon_alert_message_just_now)
        idleUntil { banner()?.run { isShown && (getChildAt(0) as TextView).text == justNow } == true }
        val stop = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().actions.single()
        beacon.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        idleUntil { banner()?.isShown == false }
        assertFalse(banner()!!.isShown)
        OAX(app).communityX().user().logout().sync()
    }

    @Test
    fun theAddTileOpensThePickerWhichListsTheUsersMatchingASearch() {
        val page = BeaconSharingFragment.newInstance(null)
        val activity = startApp()
        activity.showPage(page, null)
        val followers = { page.view?.findViewById<RecyclerView>(R.id.follower_list) }
        idleUntil { (followers()?.childCount ?: 0) > 0 }
        followers()!!.getChildAt(0).performClick() // the add tile leads the list
        idle()
        val picker = activity.currentPage as UserPickerFragment
        picker.requireView().findViewById<SearchToolbar>(R.id.search_view).setQuery("max", true)
        // typing pauses for the debounce period before the request goes out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ContinuousRequester.DEFAULT_DEBOUNCE_PERIOD_MS.toLong()))
        val results = picker.requireView().findViewById<RecyclerView>(R.id.suggestion_list)
        idleUntil { results.childCount > 0 }
        assertEquals(listOf("Max Huber"), results.children.map { it.findViewById<TextView>(R.id.user_name).text.toString() }.toList())
        // the picker's view model loads the users behind the suggestions
        val viewModel = ViewModelProvider(picker)[UserSuggestViewModel::class.java]
        assertTrue(idleUntil { viewModel.getUsers().value?.users.orEmpty().any { it.title == "Max Huber" } })
        OAX(app).communityX().user().logout().sync()
    }
}
