package com.zendelix.showcase.modules

import android.view.View
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import androidx.appcompat.widget.Toolbar
import com.zendelix.showcase.community.login.LoginBottomSheetDialog
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.content.verbose.BasketSelector
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.detail.OoiDetailFragment2
import com.zendelix.showcase.content.verbose.views.OoiQuickFactsAndLabelsView
import com.zendelix.showcase.content.verbose.views.TitleView
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.idle
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.signIn
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import com.zendelix.showcase.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The detail page of a tour and of a hut of the stand-in's data, opened in the app (with the tour's forecast teaser); the bookmark's login check. */
@RunWith(RobolectricTestRunner::class)
class ContentRequestsTest {

    @Before
    fun setUp() {
        startStandIns()
    }

    private fun open(id: String, type: OoiType): ContentRequests {
        val page = ContentRequests.forId(id, type)
        startApp().showPage(page, null)
        idleUntil { page.detailed != null }
        idle()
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

    @Test
    fun tourShowsTitleFactsDescriptionElevationProfileAndActions() {
        val page = open("2001", OoiType.TOUR)
        assertEquals("Pasterze Glacier Trail", page.detailed?.title)
        assertTrue(texts(page.module<TitleView>()).contains("Pasterze Glacier Trail"))
        assertEquals(View.VISIBLE, page.module<OoiQuickFactsAndLabelsView>().visibility)
        assertTrue(texts(page.requireView()).any { it.startsWith("A loop from the Kaiser-Franz-Josefs") })
        assertEquals(View.VISIBLE, page.module<OoiElevationProfileView>().visibility)
        assertTrue(page.shownActions().contains(VerboseAction.BOOKMARK))
        // the forecast teaser of the tour's point, with today's temperatures.
        val weather = page.requireView().findViewById<View>(R.id.ooi_detail_weather)
        idleUntil { texts(weather).contains(page.getString(R.string.today)) }
        assertTrue(texts(weather).contains(page.getString(R.string.today)))
    }

    @Test
    fun hutShowsTitleFactsDescriptionAndActions() {
        val page = open("4001", OoiType.HUT)
        assertTrue(texts(page.module<TitleView>()).contains("Erzherzog-Johann-Hütte"))
        assertEquals(View.VISIBLE, page.module<OoiQuickFactsAndLabelsView>().visibility)
        assertTrue(texts(page.requireView()).any { it.startsWith("Austria's highest hut") })
        assertTrue(page.shownActions().contains(VerboseAction.BOOKMARK))
    }

    @Test
    fun hutDetailsOpenAsASubPageOfTheSameHut() {
        val page = open("4001", OoiType.HUT)
        page.onAction(VerboseAction.OPEN_DETAILS)
        idle()
        val details = page.childFragmentManager.fragments.filterIsInstance<OoiDetailFragment2>().single()
        assertEquals("4001", details.detailed?.id)
    }

    @Test
    fun bookmarkWithoutLoginShowsTheLoginSheet() {
        val page = open("4001", OoiType.HUT)
        page.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.ooi_menu_bookmark, 0)
        idleUntil { page.childFragmentManager.findFragmentByTag(NavigationActions.TAG_LOGIN) != null }
        assertTrue(page.childFragmentManager.findFragmentByTag(NavigationActions.TAG_LOGIN) is LoginBottomSheetDialog)
        assertTrue(page.childFragmentManager.findFragmentByTag("BOOKMARK") == null)
    }

    @Test
    fun bookmarkOffersASignedInUserTheLists() {
        signIn("anna@example.org", "glockner")
        val page = open("4001", OoiType.HUT)
        page.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.ooi_menu_bookmark, 0)
        idleUntil { page.childFragmentManager.findFragmentByTag("BOOKMARK") != null }
        assertTrue(page.childFragmentManager.findFragmentByTag("BOOKMARK") is BasketSelector)
    }
}
