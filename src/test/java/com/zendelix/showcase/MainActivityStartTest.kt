/*
 * Starts MainActivity through startApp after setUp has readied the servers and singletons, then
 * checks what the user sees: the first tab with its bar and drawer, each navigation entry opening
 * its page, intents and links routing to pages, page backgrounds, and the first-start splash and
 * tutorial. Pages that bind a service need hostService first, because Robolectric answers no bind
 * by itself. The idle helpers move the main looper's clock, and checks that need results from
 * other threads poll with idleUntil.
 */
package com.zendelix.showcase

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import androidx.core.view.children
import java.time.Duration
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.zendelix.hohetauern.R
import com.zendelix.showcase.modules.ContentRequests
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.detail.StatisticsFragment
import com.zendelix.showcase.splash.SplashScreenDialog
import com.zendelix.showcase.content.audioguide.player.AudioGuideService
import com.zendelix.showcase.framework.navigation.MenuLayout
import com.zendelix.showcase.modules.AdditionalMapDataModule
import com.zendelix.showcase.modules.AudioGuideFragment
import com.zendelix.showcase.modules.ChallengesLandingFragment
import com.zendelix.showcase.modules.DiscoverPageFragment
import com.zendelix.showcase.modules.ListsModuleFragment
import com.zendelix.showcase.modules.MapModuleFragment
import com.zendelix.showcase.modules.MyPageFragment
import com.zendelix.showcase.modules.OoiPickerFragment
import com.zendelix.showcase.modules.SnippetListModuleFragment
import com.zendelix.showcase.modules.TrackRecorderModuleFragment
import com.zendelix.showcase.settings.SettingsModuleFragment
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * The app starts on the map tab with its bottom bar and drawer; menu items, module intents and links open their pages;
 * a first start records the installed version and shows the splash, then the tutorial (once).
 */
@RunWith(RobolectricTestRunner::class)
// the map under the pages runs the Mapbox SDK with the stand-in of its native renderer (stubs/mapbox)
@Config(instrumentedPackages = ["com.mapbox.mapboxsdk"], shadows = [
    com.zendelix.standin.mapbox.ShadowNativeMapView::class,
    com.zendelix.standin.mapbox.ShadowGLSurfaceViewMapRenderer::class,
    com.zendelix.standin.mapbox.StyleObjectShadows.ShadowLayer::class,
    com.zendelix.standin.mapbox.StyleObjectShadows.ShadowSymbolLayer::class,
    com.zendelix.standin.mapbox.StyleObjectShadows.ShadowLineLayer::class,
    com.zendelix.standin.mapbox.StyleObjectShadows.ShadowCircleLayer::class,
    com.zendelix.standin.mapbox.StyleObjectShadows.ShadowFillLayer::class,
    com.zendelix.standin.mapbox.StyleObjectShadows.ShadowRasterLayer::class,
    com.zendelix.standin.mapbox.StyleObjectShadows.ShadowSource::class,
    com.zendelix.standin.mapbox.StyleObjectShadows.ShadowRasterSource::class,
    com.zendelix.standin.mapbox.StyleObjectShadows.ShadowVectorSource::class,
    com.zendelix.standin.mapbox.StyleObjectShadows.ShadowGeoJsonSource::class])
class MainActivityStartTest {

    @Before
    fun setUp() {
        // Runs before each test: it remakes the app's singletons for this test's Application and
        // starts the server and map renderer. Without it a test would see objects tied to an
        // earlier test's Application.
        startStandIns()
    }

    @Test
    fun startShowsTheMapTabWithBottomBarAndDrawer() {
        val activity = startApp()
        val bottomBar = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)
        assertTrue(activity.currentPage is MapModuleFragment)
        assertEquals(R.id.map, bottomBar.selectedItemId)
        // The bottom bar has five items, and the map item is selected after the start.
        assertEquals(5, bottomBar.menu.size())

        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        activity.openDrawer()
        // Robolectric draws no frames: the drawer's slide runs where a frame would run it.
        repeat(60) {
            // Sixty rounds of 16 ms give about one second of frames, so the slide finishes before
            // isDrawerOpen is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            drawer.computeScroll()
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        assertTrue(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.lists).isVisible)
    }

    /** The platform's part: the service of a page answers the page's bind. */
    private fun hostService(type: Class<out Service>) {
        // The intent built here must match the one the page binds with, since Robolectric looks up
        // the bound service by that intent. The binder comes from a service that Robolectric sets
        // up.
        val app = RuntimeEnvironment.getApplication()
        val service = Intent(app, type)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.component,
            Robolectric.setupService(type).onBind(service))
    }

    @Test
    fun everyMenuItemOpensItsPageAndBackReturnsToTheFirstTab() {
        hostService(TrackRecorderService::class.java)
        hostService(AudioGuideService::class.java)
        val activity = startApp()
        val bottomBar = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)
        val drawer = activity.findViewById<NavigationView>(R.id.nav_view)
        val activities = drawer.getHeaderView(0).findViewById<MenuLayout>(R.id.header_layout_activities_menu)
        // Each menu id maps to the page class it must open. The tours, huts and pois ids share one
        // class, so only the class of the current page is checked.
        val pages = mapOf(R.id.map to MapModuleFragment::class, R.id.discover_page to DiscoverPageFragment::class,
            R.id.search to OoiPickerFragment::class, R.id.track_recorder to TrackRecorderModuleFragment::class,
            R.id.community to MyPageFragment::class, R.id.lists to ListsModuleFragment::class,
            R.id.my_map to AdditionalMapDataModule::class, R.id.challenges to ChallengesLandingFragment::class,
            R.id.audio_guide to AudioGuideFragment::class, R.id.settings to SettingsModuleFragment::class,
            R.id.tours to SnippetListModuleFragment::class, R.id.huts to SnippetListModuleFragment::class,
            R.id.pois to SnippetListModuleFragment::class,
            // the drawer's map item forwards to the map tab
            R.id.drawer__map to MapModuleFragment::class)
        val opened = mutableSetOf<Int>()
        // Runs what the selection posted, records the id and checks the current page. The failure
        // message names the id's resource entry and the page that was shown.
        fun opens(id: Int) {
            idle()
            opened += id
            assertTrue("${activity.resources.getResourceEntryName(id)}: ${activity.currentPage}",
                pages.getValue(id).isInstance(activity.currentPage))
        }

        // Setting selectedItemId selects the tab the way a tap would.
        for (item in bottomBar.menu.children) { bottomBar.selectedItemId = item.itemId; opens(item.itemId) }
        // drawer items open on top
        for (item in drawer.menu.children) { drawer.menu.performIdentifierAction(item.itemId, 0); opens(item.itemId) }
        // the drawer header's activities menu
        for (item in activities.menu.children) { activities.findViewById<View>(item.itemId).performClick(); opens(item.itemId) }
        // getValue throws for an id missing from the map, so a menu item without an entry fails
        // above. This equality then fails if a mapped id was offered by no menu.
        assertEquals(pages.keys, opened)

        // Back from the community tab must return to the map tab, the first one.
        bottomBar.selectedItemId = R.id.community
        idle()
        activity.onBackPressed()
        idle()
        assertEquals(R.id.map, bottomBar.selectedItemId)
    }

    @Test
    fun moduleIntentAndObjectLinkOpenTheirPages() {
        hostService(TrackRecorderService::class.java)
        // The intent carries the module id. The recorder page binds the service hosted just above.
        val recorder = startApp(IntentFactory.createModuleIntent(RuntimeEnvironment.getApplication(), "track_recorder"))
        assertTrue(recorder.currentPage is TrackRecorderModuleFragment)

        // A link in the app's own scheme opens the detail page, and the tour id from the path
        // lands in its arguments under ARG_ID.
        val detail = startApp(Intent(Intent.ACTION_VIEW, Uri.parse("hohetauern://tour/2001")))
        val page = detail.supportFragmentManager.findFragmentById(R.id.main_fragment_container)
        assertTrue(page is ContentRequests)
        assertEquals("2001", page!!.requireArguments().getString(ContentRequests.ARG_ID))
    }

    @Test
    fun everyPageButTheMapCoversTheMapAndASubPageThePageUnderIt() {
        // A view counts as covering only with a fully opaque colour background. The map page has
        // no background, so nothing hides the map.
        fun opaque(view: View?) = (view?.background as? ColorDrawable)?.alpha == 255
        val activity = startApp()
        assertNull(activity.currentPage!!.requireView().background)
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.settings, 0)
        idle()
        assertTrue(opaque(activity.currentPage!!.view))

        val detail = startApp(Intent(Intent.ACTION_VIEW, Uri.parse("hohetauern://tour/2001"))).currentPage as ContentRequests
        // Waits until the detail page holds its detailed object before checking its background.
        idleUntil { detail.detailed != null }
        assertTrue(opaque(detail.view))
        // Opening the statistics adds a child fragment over the detail page, and that fragment
        // must be opaque too.
        detail.onAction(VerboseAction.OPEN_STATISTICS)
        idle()
        assertTrue(opaque(detail.childFragmentManager.fragments.single { it is StatisticsFragment }.view))
    }

    @Test
    fun firstStartShowsTheSplashThenTheTutorialOnce() {
        val first = startApp()
        // Each test starts with no stored version, so this start is a first start and shows the
        // splash dialog.
        assertNotNull(first.supportFragmentManager.findFragmentByTag("tag_splash_screen_dialog"))
        // the start recorded this version as installed
        assertEquals(2300297, first.getSharedPreferences("version_info_preferences", 0).getInt("app_version_code", -1))
        // Once the splash's duration has passed on the looper clock, the dialog is gone. The
        // tutorial is then looked up among the current page's child fragments.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScreenDialog.DURATION_MS))
        assertNull(first.supportFragmentManager.findFragmentByTag("tag_splash_screen_dialog"))
        val tutorial = first.currentPage!!.childFragmentManager.findFragmentByTag("tag_tutorial_wizard_dialog")
        // its first page shows its title, text and button (a plain view took all the page's height before), and its image
        // across the card, half as high (it was 0 x 0)
        val shown = { id: Int -> views(tutorial?.view).firstOrNull { it.id == id && it.isShown && it.height > 0 } }
        // Each of the three views must be found, shown and laid out with a height above 0.
        // idleUntil retries until layout and loading have finished.
        assertTrue(idleUntil { listOf(R.id.knowledge_page_title_text, R.id.knowledge_page_teaser_text, R.id.knowledge_page_next_button).all { shown(it) != null } })
        val image = { shown(R.id.knowledge_page_image) as ImageView? }
        assertTrue(idleUntil { image()?.drawable != null })
        // The image must be as wide as the title, and its height must be half its width.
        assertEquals(shown(R.id.knowledge_page_title_text)!!.width, image()!!.width)
        assertEquals(image()!!.width / 2, image()!!.height)
        // the card fills the pager down to its margin (a dark band lay between the card and the dots)
        val bottom = { view: View -> IntArray(2).also { view.getLocationOnScreen(it) }[1] + view.height }
        val pager = tutorial!!.requireView().findViewById<View>(R.id.knowledge_page_view_pager)
        // 16 dp are turned into pixels with the display density. The card's bottom must sit
        // exactly that far above the pager's bottom.
        assertEquals(bottom(pager) - (16 * pager.resources.displayMetrics.density).toInt(), bottom(shown(R.id.knowledge_page_dialog_container)!!))

        // A second start within the same test shows no tutorial once the splash time has passed,
        // since the tutorial appears only once.
        val second = startApp()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScreenDialog.DURATION_MS))
        assertNull(second.currentPage!!.childFragmentManager.findFragmentByTag("tag_tutorial_wizard_dialog"))
    }
}
