package com.zendelix.showcase.modules

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.zendelix.hohetauern.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.showcase.content.snippet.SnippetListFragment
import org.robolectric.Robolectric
import androidx.appcompat.app.AlertDialog
import com.zendelix.sdk.OAX
import com.zendelix.showcase.community.RequestedSyncs
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.community.login.LoginBottomSheetDialog
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.content.verbose.BasketSelector
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.detail.AccommodationDetailsFragment
import com.zendelix.showcase.content.verbose.detail.StatisticsFragment
import com.zendelix.showcase.content.verbose.views.AvalancheDangerLevelView
import com.zendelix.showcase.content.verbose.views.AvalancheRegionView
import com.zendelix.showcase.content.verbose.views.OoiQuickFactsAndLabelsView
import com.zendelix.showcase.content.verbose.views.StaticMapView
import com.zendelix.showcase.content.verbose.views.TitleView
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileDialogFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.content.verbose.views.elevationprofile.ElevationProfileView
import com.zendelix.showcase.content.verbose.views.PremiumView
import com.zendelix.showcase.framework.views.ThreeColumnTeaserView
import com.zendelix.showcase.content.verbose.views.weather.TemperatureWeatherGraph
import com.zendelix.sdk.objects.weather.Day
import android.widget.ImageView
import org.robolectric.annotation.GraphicsMode
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.core.graphics.drawable.toBitmap
import com.zendelix.showcase.content.verbose.views.OoiPrimaryImageView
import com.zendelix.showcase.goOnline
import com.zendelix.showcase.idle
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.signIn
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import com.zendelix.showcase.texts
import com.zendelix.showcase.views
import com.zendelix.showcase.viewmodel.AvailabilityViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.tap
import com.zendelix.sdk.api.sync.SyncAuthority
import org.robolectric.annotation.Config

/**
 * The detail page of a tour and of a hut of the stand-in's data, opened in the app (with the tour's forecast teaser and
 * its weather page); the bookmark's login check and lists; the objects opened listed as recently viewed; an avalanche
 * report's link opens its report page; the page's static map shows the object on the map; a premium tour's offer.
 */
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
        // the tour's 120 minutes, in its quick facts and its elevation profile
        assertTrue(texts(page.module<OoiQuickFactsAndLabelsView>()).contains("2 h"))
        assertTrue(texts(page.module<OoiElevationProfileView>()).contains("2 h"))
        // the rating counts the stand-in's two reviews of the tour
        assertTrue(texts(page.module<OoiQuickFactsAndLabelsView>()).contains("(2)"))
        assertTrue(page.shownActions().contains(VerboseAction.BOOKMARK))
        // its header shows its photo and the photo's credit (an empty grey box before)
        val header = views(page.view).single { it is OoiPrimaryImageView }
        assertEquals("Photo: Lena Moser", header.findViewById<TextView>(R.id.primary_image_text_author).text.toString())
        assertTrue(idleUntil { (views(header).first { it.id == R.id.ooi_image_slider_page_image } as ImageView).drawable?.intrinsicWidth ?: 0 > header.width / 2 })
        // the forecast teaser of the tour's point, with today's temperatures.
        val weather = page.requireView().findViewById<View>(R.id.ooi_detail_weather)
        idleUntil { texts(weather).contains(page.getString(R.string.today)) }
        assertTrue(texts(weather).contains(page.getString(R.string.today)))
        // and its three days' icons from the stand-in (empty before: it answered their request 401)
        val icons = views(weather).filterIsInstance<ThreeColumnTeaserView>().single().run { listOf(firstIcon, secondIcon, thirdIcon) }
        assertTrue(idleUntil { icons.all { it.drawable != null } })
    }

    @Test
    fun hutShowsTitleFactsDescriptionAndActions() {
        val page = open("4001", OoiType.HUT)
        assertTrue(texts(page.module<TitleView>()).contains("Erzherzog-Johann-Hütte"))
        assertEquals(View.VISIBLE, page.module<OoiQuickFactsAndLabelsView>().visibility)
        // its beds and altitude (3454 m)
        assertEquals(listOf("120", "Beds", "11,332 ft", "Altitude"), texts(page.module<OoiQuickFactsAndLabelsView>()).take(4))
        assertTrue(texts(page.requireView()).any { it.startsWith("Austria's highest hut") })
        assertTrue(page.shownActions().contains(VerboseAction.BOOKMARK))
        // the Glocknerhaus its own too (2132 m; it read 0 Beds, Altitude –)
        assertEquals(listOf("60", "Beds", "6,995 ft", "Altitude"), texts(open("4003", OoiType.HUT).module<OoiQuickFactsAndLabelsView>()).take(4))
    }

    @Test
    fun hutDetailsOpenAsASubPageOfTheSameHut() {
        val page = open("4001", OoiType.HUT)
        page.onAction(VerboseAction.OPEN_DETAILS)
        idle()
        val details = page.childFragmentManager.fragments.filterIsInstance<AccommodationDetailsFragment>().single()
        assertEquals("4001", details.detailed?.id)
    }

    @Test
    fun tourStatisticsShowTheDuration() {
        val page = open("2001", OoiType.TOUR)
        page.onAction(VerboseAction.OPEN_STATISTICS)
        val statistics = { page.childFragmentManager.fragments.filterIsInstance<StatisticsFragment>().singleOrNull()?.view.let { texts(it) } }
        idleUntil { statistics().contains("2 h") }
        assertTrue(statistics().contains(page.getString(R.string.duration)))
        assertTrue(statistics().contains("2 h"))
    }

    @Test
    fun theToursElevationProfileOpensAcrossTheScreen() {
        val page = open("2001", OoiType.TOUR)
        views(page.view).last { it.hasOnClickListeners() && page.getString(R.string.elevation_profile_and_way_types) in texts(it) }.performClick()
        val dialog = { page.childFragmentManager.fragments.filterIsInstance<ElevationProfileDialogFragment>().firstOrNull()?.dialog }
        assertTrue(idleUntil { dialog()?.isShowing == true })
        idle()
        // the window was 64 px wide, the profile in it 0 px
        val profile = dialog()!!.window!!.decorView.let { views(it) }.single { it is OoiElevationProfileView }
        assertEquals(page.resources.displayMetrics.widthPixels, dialog()!!.window!!.decorView.width)
        assertTrue(profile.width > page.resources.displayMetrics.widthPixels / 2 && profile.height > 0)
        // the chart itself, in the dialog and on the page (0 px wide: the left spacer took the whole width)
        for (root in listOf(profile, page.module<OoiElevationProfileView>())) {
            assertTrue(views(root).single { it is ElevationProfileView }.width > page.resources.displayMetrics.widthPixels / 2)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theTourPagesStaticMapShowsTheStandInsMapNotThePlaceholder() {
        val page = open("2001", OoiType.TOUR)
        // while they load, the header's photo and the static map show their placeholder across their place, to its
        // corners (a grey disc lay across the top and the bottom of the page, the corners blank)
        for (loading in listOf(page.module<OoiPrimaryImageView>(), page.module<StaticMapView>()).map { it.findViewById<ImageView>(R.id.primary_image_image) }) {
            val drawn = Bitmap.createBitmap(loading.width, loading.height, Bitmap.Config.ARGB_8888).also { loading.draw(Canvas(it)) }
            assertTrue(Color.alpha(drawn.getPixel(1, 1)) > 0)
        }
        val image = page.module<StaticMapView>().findViewById<ImageView>(R.id.primary_image_image)
        // the placeholder (a 24 dp disc, drawn screen-wide) stood there: the stand-in served no static map
        assertTrue(idleUntil(tick = 100) { (image.drawable?.intrinsicWidth ?: 0) > page.resources.displayMetrics.widthPixels / 2 })
        assertEquals(image.height, page.module<StaticMapView>().height)
    }

    @Test
    fun thePremiumToursOfferShowsItsTextsAndButtonWhole() {
        val page = open("2004", OoiType.TOUR)
        val premium = page.module<PremiumView>()
        // its checkmark measured 16,777,215 px, and the texts were empty
        assertTrue(premium.isShown && premium.height in 1 until page.resources.displayMetrics.heightPixels)
        assertTrue(texts(premium).containsAll(listOf(page.getString(R.string.premium_tour_text), page.getString(R.string.premium_bulletpoint_1),
            page.getString(R.string.error_price))))
    }

    @Test
    fun theHutsWeatherTeaserOpensItsWeatherPageAndADay() {
        val page = open("4002", OoiType.HUT)
        val activity = page.requireActivity() as MainActivity
        val forecast = { views(page.requireView().findViewById<View>(R.id.ooi_detail_weather)).firstOrNull { it is TextView && it.text == page.getString(R.string.forecast) } }
        idleUntil { forecast() != null }
        forecast()!!.performClick()
        val days = { (activity.currentPage as? WeatherModuleFragment)?.view?.findViewById<android.view.ViewGroup>(R.id.weather_module_day_container) }
        idleUntil { days()?.childCount == 10 }
        assertEquals(10, days()?.childCount)
        assertTrue((activity.currentPage as WeatherModuleFragment).requireView().findViewById<TextView>(R.id.weather_module_current_temperature).text.isNotEmpty())
        // the precipitation legend names snow and rain beside their units (it read "in" and "in")
        val legend = texts((activity.currentPage as WeatherModuleFragment).requireView().findViewById(R.id.weather_precipitation_snowfall_hint)) +
            texts((activity.currentPage as WeatherModuleFragment).requireView().findViewById(R.id.weather_precipitation_rainfall_hint))
        assertEquals(listOf(page.getString(R.string.weather_snowfall_legend), "in", page.getString(R.string.weather_rainfall_legend), "in"), legend)
        days()!!.getChildAt(2).performClick()
        val day = { (activity.currentPage as? WeatherDayModuleFragment)?.childFragmentManager?.fragments?.filterIsInstance<WeatherDayFragment>()?.firstOrNull { it.isResumed } }
        idleUntil { texts(day()?.view).contains("Afternoon") }
        assertTrue(texts(day()!!.requireView()).containsAll(listOf("Morning", "Afternoon", "Evening")))
        // its temperature graph runs on from the day before's last period into the next day's first one
        val graph = views(day()!!.requireView()).filterIsInstance<TemperatureWeatherGraph>().single()
        val graphed = TemperatureWeatherGraph::class.java.getDeclaredField("currentDay").apply { isAccessible = true }.get(graph) as Day
        assertEquals(listOf("Evening", "Morning", "Afternoon", "Evening", "Morning"), graphed.periods.map { it.title })
    }

    /** A weather page made without the object's type (newInstance takes a null one) opens, and so does a day of it;
     *  today, with neither snow nor rain, shows no precipitation legend. */
    @Test
    fun aWeatherPageWithoutTheObjectsTypeOpensAndItsDryDayShowsNoLegend() {
        val activity = startApp()
        activity.showPage(WeatherModuleFragment.newInstance("4002", null), null)
        val days = { (activity.currentPage as? WeatherModuleFragment)?.view?.findViewById<android.view.ViewGroup>(R.id.weather_module_day_container) }
        assertTrue(idleUntil { days()?.childCount == 10 })
        days()!!.getChildAt(0).performClick()
        val day = { (activity.currentPage as? WeatherDayModuleFragment)?.childFragmentManager?.fragments?.filterIsInstance<WeatherDayFragment>()?.firstOrNull { it.isResumed } }
        assertTrue(idleUntil { texts(day()?.view).contains("Afternoon") })
        assertEquals(View.GONE, day()!!.requireView().findViewById<View>(R.id.weather_precipitation_snowfall_hint).visibility)
        assertEquals(View.GONE, day()!!.requireView().findViewById<View>(R.id.weather_precipitation_rainfall_hint).visibility)
    }

    /** A point of interest's Getting there (in its quick facts) offers the apps that plan a route to it. */
    @Test
    fun aPlacesGettingThereOffersTheAppsThatPlanARouteThere() {
        val page = open("3001", OoiType.POI)
        val button = { views(page.requireView()).firstOrNull { it is TextView && it.text == page.getString(R.string.gettingThere) && it.isShown && it.width > 0 } }
        idleUntil { button() != null }
        tap(button()!!)
        idle()
        val chooser = shadowOf(page.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser?.action)
        assertEquals("Plan a route", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertEquals("geo:0,0?q=47.0742,12.6945", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data.toString())
    }

    @Test
    fun anAvalancheReportLinkOpensTheReportWithItsDaysAndLegend() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("hohetauern://avalancheReport/8201"))
        val activity = startApp(link)
        val region = { (activity.currentPage as? AvalancheReportFragment)?.view.let { views(it) }.filterIsInstance<AvalancheRegionView>().firstOrNull() }
        idleUntil { texts(region()).contains("Avalanche report Hohe Tauern") }
        assertTrue(texts(region()).contains("Wind slabs on shady slopes above the tree line can be released by a single person."))
        val report = activity.currentPage as AvalancheReportFragment
        region()!!.findViewById<View>(R.id.avalanche_region_legend_btn).performClick()
        idleUntil { report.childFragmentManager.findFragmentByTag("legend_fragment") != null }
        assertTrue(report.childFragmentManager.findFragmentByTag("legend_fragment") != null)
        // the last five days, today last: yesterday's opens yesterday's report (an all-day danger)
        val days = views(region()).filterIsInstance<AvalancheDangerLevelView>()
        assertEquals(5, days.size)
        days[3].performClick()
        idleUntil { activity.currentPage !== report && texts(activity.currentPage?.view).contains(activity.getString(R.string.fullTime)) }
        assertTrue(activity.currentPage is AvalancheReportFragment && activity.currentPage !== report)
        // that day's page (a CoordinatorLayout) draws its toolbar below the window's action bar (behind it, at y 0, before)
        idle()
        val top = { view: View -> IntArray(2).also { view.getLocationOnScreen(it) }[1] }
        val actionBar = activity.findViewById<View>(androidx.appcompat.R.id.action_bar_container)
        assertTrue(top(activity.currentPage!!.requireView().findViewById(R.id.toolbar)) >= top(actionBar) + actionBar.height)
        // the day's report has no texts: no heading "Trend" stands over nothing
        assertTrue(views(activity.currentPage!!.view).none { it.id == R.id.avalanche_region_text_trend_label && it.isShown })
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
    fun myMapShowsAUserWithoutMembershipItsKnowledgePage() {
        signIn("max@example.org", "venediger")
        val page = open("2002", OoiType.TOUR)
        assertTrue(page.shownActions().contains(VerboseAction.TOGGLE_ON_MY_MAP))
        page.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.ooi_menu_add_to_my_map, 0)
        // the page loads from the stand-in (it showed only "Try again")
        val shown = { texts(page.childFragmentManager.findFragmentByTag(NavigationActions.HelpPage.MY_MAP.value)?.view) }
        assertTrue(idleUntil { "My map" in shown() })
    }

    /** Picks [row] of the page's bookmark dialog (New list, then the user's lists) and waits until the dialog is done. */
    private fun ContentRequests.addToList(row: Int) {
        requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.ooi_menu_bookmark, 0)
        idleUntil { childFragmentManager.findFragmentByTag("BOOKMARK") != null }
        val selector = childFragmentManager.findFragmentByTag("BOOKMARK") as BasketSelector
        val rows = (selector.dialog as AlertDialog).listView
        idleUntil { rows.adapter.count == 5 } // New list, My list, Planned, Done, My map
        rows.performItemClick(null, row, row.toLong())
        idleUntil { !selector.isAdded }
    }

    private fun MainActivity.myPage(): MyPageFragment {
        findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.community
        idleUntil { currentPage is MyPageFragment }
        return currentPage as MyPageFragment
    }

    /** A list of My page's section in [container] (a snippet block: its top list, or its bottom one). */
    private fun MyPageFragment.list(container: Int, part: String = "fragment_top") = childFragmentManager.findFragmentById(container)
        ?.childFragmentManager?.findFragmentByTag(part) as? SnippetListFragment

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aSignedInUserAddsAHutToMyListAndATourToANewListWhichSyncNowUploads() {
        goOnline()
        signIn("anna@example.org", "glockner")
        val hut = open("4002", OoiType.HUT)
        val bookmark = { hut.requireView().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.ooi_menu_bookmark) }
        val unmarked = bookmark().icon!!.toBitmap()
        hut.addToList(1) // My list
        assertEquals(hut.getString(R.string.button_title_bookmarked), bookmark().title)
        // the bookmark draws its new state (before and after it was the same grey disc)
        assertFalse(unmarked.sameAs(bookmark().icon!!.toBitmap()))
        val activity = hut.requireActivity() as MainActivity
        val tour = ContentRequests.forId("2001", OoiType.TOUR)
        activity.showPage(tour, null)
        idleUntil { tour.detailed != null }
        tour.addToList(0) // New list
        activity.myPage().requireView().findViewById<View>(R.id.button_synchronize).performClick()
        val syncs = RequestedSyncs()
        val sync = OAX(activity).communityX().synchronization()
        val onServer = { sync.loadBasketIds().sync()?.data?.contents?.map { it.id }?.takeIf { it.isNotEmpty() }
            ?.let { sync.loadBaskets(it).sync()?.data }.orEmpty().map { it.title to it.items.map { item -> item.id } } }
        val added = listOf(activity.getString(R.string.basket_title_default) to listOf("4002"), activity.getString(R.string.new_list) to listOf("2001"))
        idleUntil(each = syncs::run) { onServer().containsAll(added) }
        assertTrue(onServer().toString(), onServer().containsAll(added))
        // My page: My list (the first of My collections) holds the hut, the new list is among the user's lists
        val page = activity.myPage()
        val myList = { (page.list(R.id.my_page_system_lists_container)?.snippets?.firstOrNull() as? BasketSnippet)?.items?.map { it.id } }
        val lists = { page.list(R.id.my_page_own_lists_container, "fragment_bottom")?.snippets?.map { it.title } }
        idleUntil { myList() == listOf("4002") && lists()?.contains(activity.getString(R.string.new_list)) == true }
        assertEquals(listOf("4002"), myList())
        assertTrue("${lists()}", lists()!!.contains(activity.getString(R.string.new_list)))
    }

    @Test
    fun theObjectsOpenedShowUnderRecentlyViewedOnMyPage() {
        signIn("anna@example.org", "glockner")
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("hohetauern://tour/2001"))).setup()
        val activity = controller.get()
        idleUntil { (activity.currentPage as? ContentRequests)?.detailed != null }
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("hohetauern://hut/4002")))
        idleUntil { (activity.currentPage as? ContentRequests)?.detailed?.id == "4002" }
        val recent = { activity.myPage().list(R.id.my_page_recently_viewed_container)?.snippets?.map { it.title } }
        idleUntil { recent()?.size == 2 }
        assertEquals(listOf("Kürsingerhütte", "Pasterze Glacier Trail"), recent())
        // the hut's row opens it again; only viewed, it is not bookmarked
        val row = { activity.myPage().list(R.id.my_page_recently_viewed_container)?.view?.findViewById<RecyclerView>(R.id.list_recycler_view)
            ?.findViewHolderForAdapterPosition(0)?.itemView }
        idleUntil { row() != null }
        row()!!.performClick()
        idleUntil { (activity.currentPage as? ContentRequests)?.detailed?.id == "4002" }
        assertEquals(activity.getString(R.string.button_title_bookmark), (activity.currentPage as ContentRequests).requireView()
            .findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.ooi_menu_bookmark).title)
    }

    @Test
    fun theStaticMapShowsTheTourOnTheMapToUseAndBackThePageAgain() {
        val activity = startApp(Intent(Intent.ACTION_VIEW, Uri.parse("hohetauern://tour/2001")))
        val page = activity.currentPage as ContentRequests
        idleUntil { page.detailed != null }
        var map: MapboxMap? = null
        views(activity.window.decorView).filterIsInstance<MapView>().first().getMapAsync { map = it }
        views(page.view).filterIsInstance<StaticMapView>().single().performClick()
        // the page steps aside for the map, which draws the tour's line (found at its end) and moves to the tour's point
        val (end, point) = LatLng(47.081, 12.738) to LatLng(47.0765, 12.7506)
        assertTrue(idleUntil(tick = 300) { map!!.queryRenderedFeatures(map!!.projection.toScreenLocation(end)).isNotEmpty()
            && map!!.cameraPosition.target.distanceTo(point) < 100 })
        assertFalse(page.requireView().isShown)
        // a drag across the screen moves the map
        val target = map!!.cameraPosition.target
        val (decor, time) = activity.window.decorView to SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
            decor.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50L, action, decor.width / 4f + i * 40, decor.height / 4f + i * 40, 0))
        }
        idle()
        assertTrue(map!!.cameraPosition.target.distanceTo(target) > 100)
        activity.onBackPressed()
        idle()
        assertTrue(activity.currentPage === page && page.requireView().isShown)
    }

    @Test
    fun aLinkToAnObjectThatCannotBeLoadedOpensItsPageWithoutIt() {
        val activity = startApp(Intent(Intent.ACTION_VIEW, Uri.parse("hohetauern://tour/9999")))
        val page = activity.currentPage as ContentRequests
        var answered = false
        ViewModelProvider(page).get(AvailabilityViewModel::class.java).loadOoiDetailed("9999", OoiType.TOUR, null).observeForever { answered = true }
        assertTrue(idleUntil { answered })
        idle()
        assertTrue(activity.currentPage === page && page.detailed == null)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun completeTourTakesThePlansLabelOffOnTheDeviceAndTheStandInAndOpensItsEditor() {
        goOnline()
        signIn("anna@example.org", "glockner")
        // My page, My plans (its knowledge page's button the first time), its Create: the planner
        val activity = startApp()
        val openPlans = {
            val myPage = activity.myPage()
            views(myPage.view).first { it.isClickable && activity.getString(R.string.myPlans) in texts(it) }.performClick()
            val button = { views(myPage.childFragmentManager.findFragmentByTag("plans")?.view).firstOrNull { it.id == R.id.knowledge_page_custom_action_button && it.isShown } }
            idleUntil { button() != null || activity.currentPage is MapListModuleFragment }
            button()?.performClick()
            idleUntil { activity.currentPage is MapListModuleFragment }
            activity.currentPage as MapListModuleFragment
        }
        openPlans().toolbar!!.menu.performIdentifierAction(R.id.item_create_plan, 0)
        idleUntil(tick = 300) { (activity.currentPage as? TourPlannerFragment)?.view != null }
        // two taps in the planner's map window, its Save, the editor's Save; the syncs the app requests upload the plan
        val planner = activity.currentPage as TourPlannerFragment
        val segments = { planner.viewModel.loadTour(null, true).value?.path?.segments.orEmpty() }
        val window = planner.requireView().findViewById<View>(R.id.way_point_list_map_dummy)
        for (fx in listOf(0.25f, 0.75f)) {
            val count = segments().size
            tap(window, window.width * fx)
            idleUntil(tick = 300) { segments().size == count + 1 }
        }
        val save = planner.requireView().findViewById<View>(R.id.button_save)
        idleUntil(tick = 300) { save.isEnabled }
        tap(save)
        val editorSave = { activity.currentPage?.view?.findViewById<View>(R.id.button_left)?.takeIf { it.isShown && it.isEnabled && activity.currentPage is TourEditFragment } }
        idleUntil { editorSave() != null }
        tap(editorSave()!!)
        val syncs = RequestedSyncs()
        idleUntil(each = syncs::run) { activity.currentPage !is TourEditFragment && !RepositoryManager.instance(activity).getSyncStatus(SyncAuthority.COMMUNITY).isRunning }
        // My plans again: the plan's row, by its server id
        val plans = openPlans()
        val row = { (plans.childFragmentManager.findFragmentByTag("ooi_list_fragment") as? SnippetListFragment)?.let { list ->
            list.view?.findViewById<RecyclerView>(R.id.list_recycler_view)?.findViewHolderForAdapterPosition(0)?.itemView?.takeIf { list.snippets?.firstOrNull()?.id?.all(Char::isDigit) == true } } }
        assertTrue(idleUntil(tick = 300) { row() != null })
        // its row opens its page (by its server id); the toolbar's Convert to route asks first
        tap(row()!!)
        idleUntil { (activity.currentPage as? ContentRequests)?.detailed != null }
        val page = activity.currentPage as ContentRequests
        val plan = page.detailed!!
        page.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.ooi_menu_convert_plan_to_route, 0)
        val dialog = { page.childFragmentManager.findFragmentByTag(VerboseAction.REQUEST_CONVERT_PLAN_TO_ROUTE.name) as? AlertDialogFragment }
        idleUntil { dialog()?.dialog?.isShowing == true }
        // Complete tour (it did nothing): the editor opens, and the tour is no plan, on the device and on the stand-in
        tap((dialog()!!.dialog as MaterialDialog).getActionButton(WhichButton.POSITIVE))
        assertTrue(idleUntil { activity.currentPage is TourEditFragment })
        val tours = RepositoryManager.instance(activity).tours
        val completed = tours.load(plan.id)!!.sync()!!
        assertFalse(completed.hasLabel(Label.PLAN))
        idleUntil(each = syncs::run) { !RepositoryManager.instance(activity).getSyncStatus(SyncAuthority.COMMUNITY).isRunning }
        assertFalse(onStandIn(tours, completed).path("labels").toString().contains("plan"))
    }

    @Test
    fun exportGpxHandsTheStandInsFileOfTheToursPointsToTheSharingChooser() {
        goOnline()
        signIn("sepp@example.org", "kaprun")
        val page = startApp(Intent(Intent.ACTION_VIEW, Uri.parse("hohetauern://tour/2001"))).currentPage as ContentRequests
        idleUntil { page.detailed != null }
        page.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.ooi_menu_export_gpx, 0)
        // the chooser gets the file (the toast "The GPX file could not be exported." before)
        val chooser = { shadowOf(page.requireActivity()).peekNextStartedActivity()?.takeIf { it.action == Intent.ACTION_CHOOSER } }
        assertTrue(idleUntil { chooser() != null })
        val file = chooser()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single()
        val gpx = page.requireContext().contentResolver.openInputStream(file)!!.reader().readText()
        // the tour's first point, from its line as the stand-in keeps it
        assertTrue(gpx, "<trkpt lat=\"47.0773\" lon=\"12.7524\"/>" in gpx)
    }
}
