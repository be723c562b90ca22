package com.zendelix.showcase.map

import android.app.Application
import android.widget.Switch
import com.google.android.material.navigation.NavigationView
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.showcase.livedata.MapContentLiveData
import com.zendelix.showcase.livedata.UserProfileLiveData
import com.zendelix.showcase.modules.AdditionalMapDataModule
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.signIn
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The My Map switch turns the personal layer on for a member only (billing answers unpaid: no upgrade is offered). */
@RunWith(RobolectricTestRunner::class)
class MyMapTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** [user] ([firstName]) signs in, opens My Map from the drawer and flips its switch on; gives whether the layer is on. */
    private fun switchOnAs(user: String, password: String, firstName: String): Boolean {
        val activity = startApp()
        signIn(user, password)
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
        startStandIns(online = true)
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
