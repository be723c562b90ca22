package com.zendelix.showcase.modules

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OA
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.zendelix.showcase.AppSingletons
import com.zendelix.showcase.MainActivity
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.showcase.community.login.LoginBottomSheetDialog
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.content.verbose.BasketSelector
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.detail.OoiDetailFragment2
import com.zendelix.showcase.content.verbose.views.OoiQuickFactsAndLabelsView
import com.zendelix.showcase.content.verbose.views.TitleView
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.viewmodel.AvailabilityViewModel
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J1, J2, J3, J4, J11: the detail page of a tour and of a hut of the stand-in's data, opened in the app (with the tour's forecast teaser); the bookmark's login check. */
@RunWith(RobolectricTestRunner::class)
class ContentRequestsTest {

    @Before
    fun setUp() {
        AppSingletons.reset()
        StandInServer.start()
        OA.sharedConfiguration = null
    }

    private fun open(id: String, type: OoiType): ContentRequests {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = ContentRequests.forId(id, type)
        activity.showPage(page, null)
        val until = System.currentTimeMillis() + 15_000
        while (page.detailed == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return page
    }

    private inline fun <reified T : View> ContentRequests.module(): T =
        requireView().findViewById<View>(R.id.ooi_detail_modules).let { root ->
            (0 until (root as android.view.ViewGroup).childCount).map { root.getChildAt(it) }.filterIsInstance<T>().first()
        }

    /** The actions the page's toolbar shows. */
    private fun ContentRequests.shownActions() = requireView().findViewById<Toolbar>(R.id.toolbar).menu.let { menu ->
        (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.mapNotNull { VerboseAction.fromMenuItemId(it.itemId) }
    }

    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun tourShowsTitleFactsDescriptionElevationProfileAndActions() {
        val page = open("2001", OoiType.TOUR)
        assertEquals("Pasterze Glacier Trail", page.detailed?.title)
        assertTrue(page.module<TitleView>().texts().contains("Pasterze Glacier Trail"))
        assertEquals(View.VISIBLE, page.module<OoiQuickFactsAndLabelsView>().visibility)
        assertTrue(page.requireView().texts().any { it.startsWith("A loop from the Kaiser-Franz-Josefs") })
        assertEquals(View.VISIBLE, page.module<OoiElevationProfileView>().visibility)
        assertTrue(page.shownActions().contains(VerboseAction.BOOKMARK))
        // J11: the forecast teaser of the tour's point, with today's temperatures.
        val weather = page.requireView().findViewById<View>(R.id.ooi_detail_weather)
        val until = System.currentTimeMillis() + 10_000
        while (!weather.texts().contains(page.getString(R.string.today)) && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(weather.texts().contains(page.getString(R.string.today)))
    }

    @Test
    fun hutShowsTitleFactsDescriptionAndActions() {
        val page = open("4001", OoiType.HUT)
        assertTrue(page.module<TitleView>().texts().contains("Erzherzog-Johann-Hütte"))
        assertEquals(View.VISIBLE, page.module<OoiQuickFactsAndLabelsView>().visibility)
        assertTrue(page.requireView().texts().any { it.startsWith("Austria's highest hut") })
        assertTrue(page.shownActions().contains(VerboseAction.BOOKMARK))
    }

    @Test
    fun hutDetailsOpenAsASubPageOfTheSameHut() {
        val page = open("4001", OoiType.HUT)
        page.onAction(VerboseAction.OPEN_DETAILS)
        shadowOf(Looper.getMainLooper()).idle()
        val details = page.childFragmentManager.fragments.filterIsInstance<OoiDetailFragment2>().single()
        assertEquals("4001", details.detailed?.id)
    }

    @Test
    fun bookmarkWithoutLoginShowsTheLoginSheet() {
        val page = open("4001", OoiType.HUT)
        page.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.ooi_menu_bookmark, 0)
        val until = System.currentTimeMillis() + 10_000
        while (page.childFragmentManager.findFragmentByTag(NavigationActions.TAG_LOGIN) == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(page.childFragmentManager.findFragmentByTag(NavigationActions.TAG_LOGIN) is LoginBottomSheetDialog)
        assertTrue(page.childFragmentManager.findFragmentByTag("BOOKMARK") == null)
    }

    @Test
    fun bookmarkOffersASignedInUserTheLists() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(OAX(app).communityX().user().login("anna@example.org", "glockner").sync()!!.isSuccess)
        RepositoryManager.instance(app).userProfile.sync(SyncTrigger.USER, false)
        val page = open("4001", OoiType.HUT)
        page.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.ooi_menu_bookmark, 0)
        val until = System.currentTimeMillis() + 10_000
        while (page.childFragmentManager.findFragmentByTag("BOOKMARK") == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(page.childFragmentManager.findFragmentByTag("BOOKMARK") is BasketSelector)
    }

    @Test
    fun aLinkToAnObjectThatCannotBeLoadedOpensItsPageWithoutIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("hohetauern://tour/9999"))).setup().get()
        val page = activity.currentPage as ContentRequests
        var answered = false
        ViewModelProvider(page).get(AvailabilityViewModel::class.java).loadOoiDetailed("9999", OoiType.TOUR, null).observeForever { answered = true }
        val until = System.currentTimeMillis() + 15_000
        while (!answered && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(answered)
        assertTrue(activity.currentPage === page && page.detailed == null)
    }
}
