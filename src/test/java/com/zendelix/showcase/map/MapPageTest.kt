package com.zendelix.showcase.map

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.buddybeacon.BuddyBeaconService
import com.zendelix.showcase.buddybeacon.picker.BeaconSharingFragment
import com.zendelix.showcase.community.mypage.views.MyPageLibraryAdditionalButtonsView
import com.zendelix.showcase.community.mypage.views.MyPageNavigationTeaserView
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.views.OoiSnippetView
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.showcase.modules.MapModuleFragment
import com.zendelix.showcase.modules.MyPageFragment
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.tap
import com.zendelix.showcase.signIn
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import com.zendelix.showcase.texts
import com.zendelix.showcase.views
import com.zendelix.hohetauern.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The map tab shows markers of the stand-in's content in view; a tap on one shows its snippet and its actions,
 * which leave the map with the page; the page's map options reach the map, whose attribution opens the map data's dialog.
 * On a phone's screen (the start's), where the snippet carousel leaves the map's middle free; one case on a tablet's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
class MapPageTest {

    private val summit = LatLng(47.0742, 12.6945)

    /** The app starts on the map tab (after [before]); gives the activity and the map once it shows the project's area. */
    private fun startOnTheMap(before: () -> Unit = {}): Pair<MainActivity, MapboxMap> {
        startStandIns()
        before()
        val activity = startApp()
        idleUntil(tick = 300) { views(activity.window.decorView).any { it is MapView } }
        var map: MapboxMap? = null
        views(activity.window.decorView).filterIsInstance<MapView>().first().getMapAsync { map = it }
        // after the splash the map shows the project's area, around the Großglockner (an audio guide of the stand-in's
        // content): a marker of the map's live content
        idleUntil(tick = 300) { map?.let { it.cameraPosition.target.distanceTo(summit) < 1000 && it.queryRenderedFeatures(it.projection.toScreenLocation(summit)).isNotEmpty() } == true }
        return activity to map!!
    }

    /** The user taps the summit's marker (or the map [at]) on the screen; gives the texts of the map's info window then shown. */
    private fun tapTheSummit(activity: MainActivity, map: MapboxMap, at: LatLng = summit): () -> List<TextView> {
        val view = views(activity.window.decorView).filterIsInstance<MapView>().first()
        val point = map.projection.toScreenLocation(at)
        tap(view, point.x, point.y)
        return { views(view).filterIsInstance<TextView>().filter { it.text == "Create point of interest" }.toList() }
    }

    @Test
    fun markerInViewShowsAndItsTapShowsTheSnippet() {
        val (activity, map) = startOnTheMap()
        val page = activity.currentPage as MapModuleFragment
        val window = tapTheSummit(activity, map)
        idleUntil(tick = 300) { page.childFragmentManager.fragments.filterIsInstance<MapSnippetFragment>().firstOrNull()?.selectedItem != null }
        val snippets = page.childFragmentManager.fragments.filterIsInstance<MapSnippetFragment>().first()
        assertEquals("Großglockner", snippets.selectedItem?.title)
        // the selected snippet's info window on the map offers its actions, on screen
        idleUntil(tick = 300) { window().any { it.isShown } }
        assertTrue(window().any { it.isShown })
        // the map's scale shows above the snippet's card and the bottom bar (it lay under the bar, then over the card)
        val scale = activity.findViewById<View>(R.id.map_scale_view)
        val top = { view: View -> IntArray(2).also { view.getLocationOnScreen(it) }[1] }
        assertTrue(scale.isShown && top(scale) + scale.height <= minOf(top(snippets.requireView()), top(activity.findViewById(R.id.bottom_navigation_view))))
    }

    /**
     * On a tablet's screen the start shows the map page; signed in, My page shows the tablets' navigation teaser, whose close hides it,
     * and its My POIs shows the list as a side panel at the start with the map beside it, and no list/map switch.
     */
    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-port-xhdpi")
    fun aTabletStartShowsTheMapPageAndMyPagesNavigationTeaser() {
        val (activity, map) = startOnTheMap()
        assertTrue(activity.currentPage is MapModuleFragment && map.cameraPosition.target.distanceTo(summit) < 1000)
        signIn("anna@example.org", "glockner")
        tap(activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).findViewById(R.id.community))
        val teaser = { views(activity.window.decorView).filterIsInstance<MyPageNavigationTeaserView>().firstOrNull() }
        idleUntil(tick = 300) { activity.currentPage is MyPageFragment && teaser()?.isShown == true }
        assertTrue(teaser()!!.isShown)
        tap(teaser()!!.findViewById(R.id.navigation_teaser_close_view))
        idleUntil(tick = 300) { !teaser()!!.isShown }
        assertFalse(teaser()!!.isShown)
        val pois = RepositoryManager.instance(activity).pois
        pois.create(pois.newItem(null).newBuilder().title("Bench above the Pasterze").point(ApiLocation(47.0765, 12.7506)).build())!!.sync()
        views(activity.window.decorView).filterIsInstance<MyPageLibraryAdditionalButtonsView>().first().let(::views)
            .first { it.hasOnClickListeners() && activity.getString(R.string.community_myPois) in texts(it) }.performClick()
        val list = { (activity.currentPage as? MapListModuleFragment)?.childFragmentManager?.findFragmentByTag("ooi_list_fragment") as? SnippetListFragment }
        idleUntil(tick = 300) { list()?.snippets?.isNotEmpty() == true }
        val box = { view: View -> IntArray(2).also { view.getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + view.width, it[1] + view.height) } }
        val panel = box(list()!!.requireView())
        val screen = activity.window.decorView.width
        assertTrue(list()!!.requireView().isShown && panel.left == 0 && panel.right < screen / 2)
        // to its right the map, under no view of the page with a background
        val besideX = (panel.right + screen) / 2
        assertTrue(views(activity.window.decorView).filterIsInstance<MapView>().first().let { it.isShown && box(it).contains(besideX, panel.centerY()) })
        val page = activity.currentPage as MapListModuleFragment
        assertTrue(views(page.requireView()).none { it.isShown && it.background != null && box(it).contains(besideX, panel.centerY()) })
        assertFalse(page.requireView().findViewById<View>(R.id.map_list_switch).isShown)
    }

    /**
     * A place's card shows in the carousel, and its Next, on a marker and on a plain spot (after Back closed the marker),
     * asks how to get there; its Plan a route offers the apps for that place's point.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPlacesNextPlansARouteToItsPoint() {
        val (activity, map) = startOnTheMap()
        val snippets = (activity.currentPage as MapModuleFragment).childFragmentManager.fragments.filterIsInstance<MapSnippetFragment>().first()
        for (place in listOf(summit, LatLng(47.066, 12.685))) {
            // the page settles: a tap while its batched content update is pending opens an empty window (no Start here)
            idleUntil(millis = 2000, tick = 300) { false }
            val next = { views(activity.window.decorView).firstOrNull { it is TextView && it.text == "Next" && it.isShown && it.isEnabled && it.width > 0 } }
            tapTheSummit(activity, map, place)
            idleUntil(tick = 300) { next() != null && snippets.selectedItem!!.point.let { LatLng(it.latitude, it.longitude) }.distanceTo(place) < 30 }
            // the carousel below shows the place's card as its window shows (a plain spot's is added to the list as it
            // opens; after Back closed the summit, the carousel kept the summit's list and card)
            val card = { cardsOnScreen(activity, snippets).flatMap(::texts) }
            assertTrue(snippets.selectedItem!!.title in card())
            next()!!.performClick()
            idleUntil(tick = 300) { "Getting there" in texts(shown()) && button(shown(), "Plan a route") != null }
            button(shown(), "Plan a route")!!.performClick()
            val chooser = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
            assertEquals("Plan a route", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
            val (lat, lon) = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data.toString().substringAfter("q=").split(",").map { it.toDouble() }
            assertTrue(LatLng(lat, lon).distanceTo(place) < 30)
            assertTrue(shown() == null)
            // back from the route planner, Back closes the place
            activity.onBackPressed()
            idleUntil(tick = 300) { snippets.selectedItem == null }
        }
    }

    /** The summit is an audio guide: a finger's tap on its marker shows its card with the player, whose Play plays the guide's file. */
    @Test
    fun anAudioGuidesCardPlaysItsFile() {
        val (activity, map) = startOnTheMap()
        val snippets = (activity.currentPage as MapModuleFragment).childFragmentManager.fragments.filterIsInstance<MapSnippetFragment>().first()
        tapTheSummit(activity, map)
        val card = { cardsOnScreen(activity, snippets).firstOrNull { "Großglockner" in texts(it) } }
        val play = { card()?.findViewById<View>(R.id.exo_play)?.takeIf { it.isShown && it.isEnabled && Rect().let { r -> it.getGlobalVisibleRect(r) && r.height() == it.height } } }
        idleUntil(tick = 300) { play() != null }
        // the map moves to the summit and loads its content there, which makes the carousel anew
        idleUntil(millis = 2000, tick = 300) { false }
        idleUntil(tick = 300) { play() != null }
        tap(play()!!)
        val player = card()!!.findViewById<PlayerControlView>(R.id.audio_player_control_view).player!!
        assertEquals("https://localhost:8443/audio/8111.mp3", player.currentMediaItem?.localConfiguration?.uri.toString())
        // the stand-in's file loads: the player is ready and plays (a second of silence)
        idleUntil(tick = 100) { player.playbackState == Player.STATE_READY }
        assertTrue(player.playbackState == Player.STATE_READY && player.isPlaying)
    }

    /** The dialog on top; [draw] draws it as the screen does (its pages scroll while drawn). */
    /** The carousel's cards that stand on the screen (the others wait beside it). */
    private fun cardsOnScreen(activity: MainActivity, snippets: MapSnippetFragment) =
        views(snippets.view).filter { it is OoiSnippetView && it.isShown && IntArray(2).also(it::getLocationOnScreen)[0] in 0 until activity.window.decorView.width }

    private val shown = { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView }
    private val draw = { shown()?.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }; Unit }

    /** The control with [text] under [root] that a finger can reach: shown, enabled, sized and on the screen (a pager's other pages lie beside it). */
    private fun button(root: View?, text: String) = views(root).firstOrNull { it is TextView && it.text == text && it.isShown && it.isEnabled && it.width > 0
        && IntArray(2).also(it::getLocationOnScreen)[0] in 0 until it.rootView.width }

    /**
     * [email] signed in, with a fix near the Großglockner, closes the first start's tutorial and (after [before]) taps the location
     * marker, or with [buddy] the beacon that Lena sent from that point ([email] follows her by her share link).
     */
    private fun tapTheOwnPosition(email: String, password: String, buddy: LatLng? = null, before: () -> Unit = {}): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val (activity, map) = startOnTheMap {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BuddyBeaconService::class.java),
                Robolectric.setupService(BuddyBeaconService::class.java).onBind(Intent(app, BuddyBeaconService::class.java)))
            val link = buddy?.let {
                OAX(app).communityX().user().login("lena@example.org", "krimml").sync()
                OAX(app).buddyBeacon().send(listOf(BuddyBeaconMessage.builder().point(ApiLocation(it.latitude, it.longitude))
                    .messageDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis())).build())).sync()
                OAX(app).buddyBeacon().requestShareLink().sync()!!.data!!.also { OAX(app).communityX().user().logout().sync() }
            }
            signIn(email, password)
            // the followed beacons come with the community sync
            link?.let { OAX(app).buddyBeacon().followUsingShareLink(it).sync(); RepositoryManager.instance(app).buddyBeacon.sync(SyncTrigger.USER, false) }
        }
        val fix = LatLng(47.08, 12.71)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = fix.latitude; longitude = fix.longitude; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
        val close = { views(shown()).firstOrNull { it.id == R.id.knowledge_page_close && it.isShown && it.width > 0 && IntArray(2).also(it::getLocationOnScreen)[0] in 0 until it.rootView.width } }
        idleUntil(tick = 300, each = draw) { close() != null }
        tap(close()!!)
        idleUntil(tick = 300) { shown() == null }
        idleUntil(tick = 300) { map.queryRenderedFeatures(map.projection.toScreenLocation(fix), "mapbox-location-foreground-layer").isNotEmpty() }
        idleUntil(millis = 2000, tick = 300) { false } // the page settles (see aPlacesNextPlansARouteToItsPoint)
        before()
        tapTheSummit(activity, map, buddy ?: fix)
        return activity
    }

    /**
     * Sepp (Pro) with a fix: a finger's tap on the location marker shows the own position's "Send my beacon"; its help pages'
     * Start opens the sharing page, and a second "Send my beacon" goes straight there.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theOwnPositionsSendMyBeaconOpensTheSharingPage() {
        val activity = tapTheOwnPosition("sepp@example.org", "kaprun")
        for (round in 1..2) {
            // the own position's snippet offers the beacon (back from the sharing page, it is still open)
            idleUntil(tick = 300) { button(activity.window.decorView, "Send my beacon") != null }
            tap(button(activity.window.decorView, "Send my beacon")!!)
            // the help pages show the first time only
            if (round == 1) for (text in listOf("Next", "Start")) {
                idleUntil(tick = 300, each = draw) { button(shown(), text) != null }
                tap(button(shown(), text)!!)
            }
            idleUntil(tick = 300) { activity.currentPage is BeaconSharingFragment }
            assertTrue(activity.currentPage is BeaconSharingFragment && shown() == null)
            activity.onBackPressed()
            idleUntil(tick = 300) { activity.currentPage is MapModuleFragment }
        }
    }

    /** Sepp's tap on the beacon of Lena, whom he follows, shows her snippet, which offers him to send his own beacon too. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aFollowedBuddysBeaconOffersSendMyBeacon() {
        val activity = tapTheOwnPosition("sepp@example.org", "kaprun", buddy = LatLng(47.083, 12.715))
        idleUntil(tick = 300) { button(activity.window.decorView, "Send my beacon") != null }
        assertTrue("Lena Moser" in texts(activity.window.decorView))
        tap(button(activity.window.decorView, "Send my beacon")!!)
        for (text in listOf("Next", "Start")) {
            idleUntil(tick = 300, each = draw) { button(shown(), text) != null }
            tap(button(shown(), text)!!)
        }
        idleUntil(tick = 300) { activity.currentPage is BeaconSharingFragment }
        assertTrue(activity.currentPage is BeaconSharingFragment)
        OAX(activity).buddyBeacon().unfollow(listOf("5103")).sync() // the stand-in serves the other tests: Sepp follows no one
    }

    /**
     * Max (no Pro) gets the beacon's help pages, which end in the Pro offer and not in sharing. The stand-in's project sells
     * no Pro (then the action is not offered to him): here its settings, as the app stored them at the start, name Pro's sale.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sendMyBeaconOffersProToAUserWithoutIt() {
        val activity = tapTheOwnPosition("max@example.org", "venediger") {
            val settings = RuntimeEnvironment.getApplication().getSharedPreferences("purchase_settings", 0)
            idleUntil { settings.contains("pro_account_upgrades_activated") }
            settings.edit().putBoolean("pro_account_upgrades_activated", true).commit()
        }
        idleUntil(tick = 300) { button(activity.window.decorView, "Send my beacon") != null }
        tap(button(activity.window.decorView, "Send my beacon")!!)
        idleUntil(tick = 300, each = draw) { button(shown(), "Next") != null }
        tap(button(shown(), "Next")!!)
        idleUntil(tick = 300, each = draw) { button(shown(), "Become a Pro member") != null }
        assertTrue(button(shown(), "Start") == null)
        tap(button(shown(), "Become a Pro member")!!)
        // the Pro offer shows over the map
        idleUntil(tick = 300) { "See all benefits" in texts(shown()) }
        assertTrue(activity.currentPage is MapModuleFragment && "See all benefits" in texts(shown()))
    }

    /** A webcam 30 m from a POI: a tap there lists both in a sheet; a row's tap selects its snippet with its window and closes the sheet. */
    @Test
    fun aClusterSheetRowSelectsItsSnippet() {
        val (activity, map) = startOnTheMap()
        val poi = LatLng(47.0773, 12.7524)
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(poi, 13.0))
        idleUntil(tick = 300) { map.queryRenderedFeatures(map.projection.toScreenLocation(poi)).isNotEmpty() }
        val window = tapTheSummit(activity, map, poi)
        val snippets = (activity.currentPage as MapModuleFragment).childFragmentManager.fragments.filterIsInstance<MapSnippetFragment>().first()
        val sheet = { snippets.childFragmentManager.fragments.filterIsInstance<ClusterSnippetDialog>().firstOrNull() }
        val row = { sheet()?.dialog?.window?.decorView?.let(::views)?.firstOrNull { it is OoiSnippetView && "Kaiser-Franz-Josefs-Höhe webcam" in texts(it) } }
        idleUntil(tick = 300) { row() != null }
        row()!!.performClick()
        idleUntil(tick = 300) { window().any { it.isShown } }
        assertEquals("Kaiser-Franz-Josefs-Höhe webcam", snippets.selectedItem?.title)
        assertTrue(window().any { it.isShown } && sheet() == null)
    }

    @Test
    fun theInfoWindowGoesWithThePage() {
        val (activity, map) = startOnTheMap()
        val window = tapTheSummit(activity, map)
        idleUntil(tick = 300) { window().any { it.isShown } }
        assertTrue(window().any { it.isShown })
        // My page replaces the map page: its info window leaves the shared map
        activity.findViewById<View>(R.id.community).performClick()
        idleUntil(tick = 300) { activity.currentPage !is MapModuleFragment && window().isEmpty() }
        assertTrue(window().isEmpty())
    }

    /** Back closes a marker's snippet: its selection goes, and its window on the map with it. */
    @Test
    fun backClosesTheSnippetAndItsWindow() {
        val (activity, map) = startOnTheMap()
        val window = tapTheSummit(activity, map)
        idleUntil(tick = 300) { window().any { it.isShown } }
        activity.onBackPressed()
        idleUntil(tick = 300) { window().isEmpty() }
        assertTrue(window().isEmpty())
    }

    @Test
    fun thePageOptionsReachTheMap() {
        val (activity, map) = startOnTheMap()
        // the map page asks for the compass and the zoom buttons
        val zoomIn = views(activity.window.decorView).first { it.contentDescription == "Zoom in" }
        idleUntil(tick = 300) { zoomIn.isShown }
        assertTrue(map.uiSettings.isCompassEnabled && zoomIn.isShown)
        val zoom = map.cameraPosition.zoom
        zoomIn.performClick()
        idleUntil(tick = 300) { map.cameraPosition.zoom == zoom + 1 }
        assertEquals(zoom + 1, map.cameraPosition.zoom, 0.01)
        // the map style's attribution shows at the map's corner, and a finger's tap on it opens the map data's dialog
        val copyright = activity.findViewById<TextView>(R.id.map_copyright_view)
        assertTrue(copyright.isShown && copyright.text.toString() == "Sample data: stand-in server" && copyright.width > copyright.totalPaddingLeft + copyright.totalPaddingRight)
        tap(copyright)
        idleUntil(tick = 300) { "Map data" in texts(shown()) }
        assertEquals(listOf("Map data", "Sample data: stand-in server", "Report a map error"), texts(shown()).filter { it.isNotEmpty() })
        // the tours page (from the drawer's header) asks for none
        activity.findViewById<View>(R.id.tours).performClick()
        idleUntil(tick = 300) { !zoomIn.isShown }
        assertFalse(zoomIn.isShown)
    }
}
