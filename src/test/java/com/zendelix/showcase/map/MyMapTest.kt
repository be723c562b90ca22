package com.zendelix.showcase.map

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.Switch
import com.google.android.material.navigation.NavigationView
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.showcase.AppSingletons
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.livedata.MapContentLiveData
import com.zendelix.showcase.livedata.UserProfileLiveData
import com.zendelix.showcase.modules.AdditionalMapDataModule
import com.zendelix.standin.StandInServer
import com.zendelix.standin.mapbox.MapboxRenderer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** J13: the My Map switch turns the personal layer on for a member only (billing answers unpaid: no upgrade is offered). */
@RunWith(RobolectricTestRunner::class)
class MyMapTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun idleUntil(millis: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.currentTimeMillis() > end) return
            Thread.sleep(50)
        }
    }

    /** [user] ([firstName]) signs in, opens My Map from the drawer and flips its switch on; gives whether the layer is on. */
    private fun switchOnAs(user: String, password: String, firstName: String): Boolean {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(OAX(app).communityX().user().login(user, password).sync()!!.isSuccess)
        // the profile syncs (Robolectric runs no sync manager) and reaches the app
        RepositoryManager.instance(app).userProfile.sync(SyncTrigger.USER, false)
        val profile = UserProfileLiveData.getInstance(app).apply { observeForever { } }
        idleUntil { profile.value?.firstName == firstName }
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.my_map, 0)
        idleUntil { activity.currentPage is AdditionalMapDataModule }
        val myMap = (activity.currentPage as AdditionalMapDataModule).childFragmentManager.findFragmentByTag("my_map_fragment")!!
        myMap.requireView().findViewById<Switch>(R.id.switch_active).performClick()
        val layer = MapContentLiveData.getInstance(app)
        idleUntil(5_000) { layer.isMyMapEnabled }
        return layer.isMyMapEnabled
    }

    @Before
    fun setUp() {
        AppSingletons.reset()
        StandInServer.start()
        MapboxRenderer.install()
        // the device is online (Robolectric's default network has no capabilities)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    @Test
    fun myMapStaysOffWithoutMembership() {
        assertFalse(switchOnAs("anna@example.org", "glockner", "Anna"))
    }

    @Test
    fun aMemberSwitchesMyMapOn() {
        assertTrue(switchOnAs("sepp@example.org", "kaprun", "Sepp"))
        // the map's live content reloads with the stand-in's avalanche report in it
        val content = MapContentLiveData.getInstance(app)
        idleUntil { content.value?.getSnippet("8201") != null }
        assertTrue(content.value?.getSnippet("8201") is AvalancheReportSnippet)
    }
}
