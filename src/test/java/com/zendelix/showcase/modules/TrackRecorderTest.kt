package com.zendelix.showcase.modules

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.zendelix.datacollector.DataCollector.TrackingState
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.SyncUtils
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.verbose.views.OoiQuickFactsAndLabelsView
import com.zendelix.showcase.community.login.LoginBottomSheetDialog
import com.zendelix.showcase.content.details.WaypointEditDialog
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.trackrecorder.TrackRecorder.TemplateMode
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.showcase.trackrecorder.TrackRecorderService.ServiceCommand
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.tap
import com.zendelix.showcase.community.RequestedSyncs
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.sdk.api.sync.SyncAuthority
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import androidx.appcompat.widget.Toolbar
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.zendelix.showcase.shownLines
import com.zendelix.showcase.shownMap
import com.zendelix.showcase.signIn
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import com.zendelix.showcase.texts
import com.zendelix.showcase.views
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
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The track recorder: a signed-in user inside the project area records a track from fed GPS fixes (a line on the map), pauses, stops and
 * finds it saved, its page showing its time; a waypoint set from the menu while recording is on the track, kept through the pause's save and the
 * upload; My page's latest tour shows the day an uploaded track was recorded, and the track's Create route (from My
 * tracks) makes a tour, listed under My tours once saved; signed out or outside the area the
 * recorder refuses to start; navigating the stand-in's tour 2001 announces its right turn and leaving the route (through the host's
 * text-to-speech and in its notification); GPS switched off while recording is announced; the data collector's debug
 * screen (its menu in developer mode only) shows its live values; an object found in the search bar opens its page, a
 * coordinate typed there shows on the map.
 * The host runs the recorder service.
 */
@RunWith(RobolectricTestRunner::class)
class TrackRecorderTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var service: TrackRecorderService
    private var time = System.currentTimeMillis()

    @Before
    fun setUp() {
        startStandIns()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        service = Robolectric.setupService(TrackRecorderService::class.java)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackRecorderService::class.java),
            service.onBind(Intent(app, TrackRecorderService::class.java)))
        signIn("lena@example.org", "krimml")
    }

    /** A walker's GPS fix ([bearing] 90 is east), 8 s after the last one. */
    private fun fix(lon: Double, lat: Double, bearing: Float = 0f) {
        time += 8_000
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; altitude = 2100.0; accuracy = 5f; speed = 1.2f; this.bearing = bearing; this.time = this@TrackRecorderTest.time
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
    }

    /** Opens the recorder page, gives a fix at ([lon], [lat]) and presses start. */
    private fun start(lon: Double, lat: Double, page: TrackRecorderModuleFragment = TrackRecorderModuleFragment.createFragment(app)) {
        startApp().showPage(page, null)
        idleUntil(2_000) { false } // the page binds the recorder service
        time = System.currentTimeMillis() - 8_000
        fix(lon, lat)
        page.onAction(ServiceCommand.START.name)
        idleUntil { service.recordingState == TrackingState.STARTED || ShadowToast.showedToast(app.getString(R.string.alert_trackrecorder_not_in_project_bounds))
            || page.childFragmentManager.findFragmentByTag("login_dialog") != null }
    }

    /** Finish opens the track's editor, whose Save lets the track sync; the sync (the system's sync adapter on a device) uploads it. */
    private fun finishAndUpload(page: TrackRecorderModuleFragment, trackId: String) {
        page.onAction(ServiceCommand.STOP.name)
        val editor = { (page.requireActivity() as MainActivity).currentPage as? EditTrackFragment }
        idleUntil { editor()?.view?.findViewById<View>(R.id.edit_title)?.isShown == true }
        editor()!!.requireView().findViewById<View>(R.id.button_left).performClick()
        val tracks = RepositoryManager.instance(app).tracks
        idleUntil { tracks.load(trackId)?.sync()?.let { SyncUtils.isAllowedToSync(it) } == true }
        tracks.sync(SyncTrigger.USER, false)
    }

    @Test
    fun insideTheProjectAreaATrackIsRecordedPausedStoppedAndSaved() {
        val page = TrackRecorderModuleFragment.createFragment(app)
        start(12.6930, 47.0740, page)
        assertEquals(TrackingState.STARTED, service.recordingState)

        for (i in 1..17) fix(12.6930 + i * 0.0002, 47.0740 + i * 0.0003)
        // the recorded track is a line on the map
        val map = shownMap(page.requireActivity())
        assertTrue(idleUntil(tick = 300) { map.shownLines().any { it.coordinates().size >= 10 } })
        page.onAction(ServiceCommand.PAUSE.name)
        idleUntil { service.recordingState == TrackingState.PAUSED }
        val trackId = service.getTrackingStatus().value!!.track!!.id
        page.onAction(ServiceCommand.STOP.name)
        var saved: Track? = null
        idleUntil { saved = RepositoryManager.instance(app).tracks.load(trackId)?.sync(); saved != null }
        assertEquals(TrackingState.STOPPED, service.recordingState)
        assertTrue(saved!!.path.segments.sumOf { it.asGeoJson().joinedCoordinates().size } >= 5)
        // its page's quick facts show its 2 minutes, as its statistics do (it has no moving time)
        val activity = page.requireActivity() as MainActivity
        idleUntil { activity.currentPage is EditTrackFragment } // Finish opens the track's editor
        val details = ContentRequests.forId(trackId, OoiType.TRACK)
        activity.showPage(details, null)
        val facts = { views(details.view).filterIsInstance<OoiQuickFactsAndLabelsView>().firstOrNull() }
        idleUntil { facts()?.isShown == true }
        assertTrue(texts(facts()).toString(), texts(facts()).contains("2 min"))
    }

    @Test
    fun aWaypointSetWhileRecordingIsOnTheTrack() {
        val page = TrackRecorderModuleFragment.createFragment(app)
        start(12.6930, 47.0740, page)
        for (i in 1..3) fix(12.6930 + i * 0.0002, 47.0740 + i * 0.0003)

        page.toolbar!!.menu.performIdentifierAction(R.id.item_create_waypoint, 0)
        val dialog = page.childFragmentManager.findFragmentByTag("waypoint_bottom_sheet_dialog") as WaypointEditDialog
        val save = dialog.requireView().findViewById<View>(R.id.waypoint_save_button)
        idleUntil { save.isEnabled } // the waypoint icons are loaded
        save.performClick()
        idleUntil { service.getTrackingStatus().value?.track?.waypoints.orEmpty().isNotEmpty() }

        val waypoint = service.getTrackingStatus().value!!.track!!.waypoints.single()
        assertEquals(app.getString(R.string.manually_waypoint), waypoint.title)
        assertEquals(12.6936, waypoint.point.longitude, 1e-4)

        // the track keeps it through Pause and Finish (the page draws the track as their saves read it back) and the upload
        for (i in 4..8) fix(12.6930 + i * 0.0002, 47.0740 + i * 0.0003)
        page.onAction(ServiceCommand.PAUSE.name)
        idleUntil { service.recordingState == TrackingState.PAUSED }
        val trackId = service.getTrackingStatus().value!!.track!!.id
        finishAndUpload(page, trackId)
        assertEquals(waypoint.title, RepositoryManager.instance(app).tracks.load(trackId)!!.sync()!!.waypoints.single()?.title)
        val backendId = RepositoryManager.instance(app).mapLocalIdsToBackendIds(listOf(trackId))[trackId]
        val uploaded = OAX(app).communityX().synchronization().loadTracks(listOf(backendId)).sync()!!.data!!.single()
        assertEquals(waypoint.title, uploaded.waypoints.single()?.title)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun myPagesLatestTourShowsTheUploadedTracksDayAndItsCreateRouteMakesOneOfMyTours() {
        val page = TrackRecorderModuleFragment.createFragment(app)
        start(12.6930, 47.0740, page)
        for (i in 1..5) fix(12.6930 + i * 0.0002, 47.0740 + i * 0.0003)
        page.onAction(ServiceCommand.PAUSE.name)
        idleUntil { service.recordingState == TrackingState.PAUSED }
        val trackId = service.getTrackingStatus().value!!.track!!.id
        finishAndUpload(page, trackId)

        val activity = page.requireActivity() as MainActivity
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.community
        val done = { activity.findViewById<TextView>(R.id.latest_tour_sub)?.text?.toString() }
        val today = "Done on " + DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US).format(LocalDate.now())
        idleUntil { done() == today }
        assertEquals(today, done())
        // Recently viewed still lists the track, viewed in its editor under its local id before the upload (it was lost),
        // and once after its page is opened from there (it was listed twice)
        val recent = { (activity.currentPage as? MyPageFragment)?.childFragmentManager?.findFragmentById(R.id.my_page_recently_viewed_container)
            ?.childFragmentManager?.findFragmentByTag("fragment_top") as? SnippetListFragment }
        val track = listOf(RepositoryManager.instance(app).tracks.load(trackId)!!.sync()!!.title)
        assertTrue(idleUntil { recent()?.snippets?.map { it.title } == track })
        recent()!!.requireView().findViewById<RecyclerView>(R.id.list_recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(idleUntil { (activity.currentPage as? ContentRequests)?.detailed != null })
        activity.onBackPressed()
        idleUntil(3_000) { recent()?.snippets?.size == 2 }
        assertEquals(track, recent()?.snippets?.map { it.title })

        // My tracks, its row, the overflow's Convert to route: CREATE ROUTE makes a tour of the track's path and opens its
        // editor (it did nothing); saved and synced, the tour is among My tours
        val myList = { title: Int ->
            views(activity.currentPage!!.view).first { it.isClickable && app.getString(title) in texts(it) }.performClick()
            idleUntil { (activity.currentPage as? MapListModuleFragment)?.let { it.childFragmentManager.findFragmentByTag("ooi_list_fragment") as? SnippetListFragment }?.snippets?.isNotEmpty() == true }
            (activity.currentPage as MapListModuleFragment).childFragmentManager.findFragmentByTag("ooi_list_fragment") as SnippetListFragment
        }
        myList(R.string.community_myTracks).requireView().findViewById<RecyclerView>(R.id.list_recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.let(::tap)
        idleUntil { (activity.currentPage as? ContentRequests)?.detailed != null }
        val trackPage = activity.currentPage as ContentRequests
        trackPage.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.ooi_menu_convert_track_to_route, 0)
        val dialog = { trackPage.childFragmentManager.findFragmentByTag(VerboseAction.REQUEST_CONVERT_TRACK_TO_ROUTE.name) as? AlertDialogFragment }
        idleUntil { dialog()?.dialog?.isShowing == true }
        tap((dialog()!!.dialog as MaterialDialog).getActionButton(WhichButton.POSITIVE))
        val editorSave = { activity.currentPage?.view?.findViewById<View>(R.id.button_left)?.takeIf { it.isShown && it.isEnabled && activity.currentPage is TourEditFragment } }
        assertTrue(idleUntil { editorSave() != null })
        tap(editorSave()!!)
        val syncs = RequestedSyncs()
        idleUntil(each = syncs::run) { activity.currentPage !is TourEditFragment && !RepositoryManager.instance(app).getSyncStatus(SyncAuthority.COMMUNITY).isRunning }
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.community
        idleUntil { activity.currentPage is MyPageFragment }
        assertEquals(track, myList(R.string.myTours).snippets.map { it.title })
    }

    @Test
    fun outsideTheProjectAreaRecordingIsRefused() {
        start(16.3738, 48.2082)
        assertEquals(TrackingState.STOPPED, service.recordingState)
        assertEquals(app.getString(R.string.alert_trackrecorder_not_in_project_bounds), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun signedOutTheRecorderAsksToLogInInsteadOfRecording() {
        OAX(app).communityX().user().logout().sync()
        RepositoryManager.instance(app).userProfile.sync(SyncTrigger.USER, false)
        val page = TrackRecorderModuleFragment.createFragment(app)
        start(12.6930, 47.0740, page)
        assertEquals(TrackingState.STOPPED, service.recordingState)
        assertTrue(page.childFragmentManager.findFragmentByTag("login_dialog") is LoginBottomSheetDialog)
    }

    @Test
    fun navigationAnnouncesTheTurnAndLeavingTheRoute() {
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        start(12.7524, 47.0773, TrackRecorderModuleFragment.createFragment(app, mode = TemplateMode.NAVIGATION, templateId = "2001"))
        idleUntil { service.getTrackingStatus().value?.template != null }
        assertEquals(TrackingState.STARTED, service.recordingState)

        // along the tour's first leg (163 m to the WSW) to its right turn, then 150 m away from the route
        for (i in 1..16) fix(12.7524 - 0.0018 * i / 16, 47.0773 - 0.0008 * i / 16, 237f)
        for (i in 1..6) fix(12.7506, 47.0765 - 0.00025 * i, 180f)

        val spoken = tts.spokenTextList
        assertTrue(spoken.toString(), "Turn right now" in spoken)
        assertTrue(spoken.toString(), app.getString(R.string.besideTheTrack) in spoken)
        // the navigation notification tells the same
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(10)
        assertEquals(app.getString(R.string.nav_dashboard_notonroute), shadowOf(notification).contentText)
    }

    @Test
    fun gpsSwitchedOffWhileRecordingIsAnnounced() {
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        start(12.6930, 47.0740)
        fix(12.6932, 47.0743)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(tts.spokenTextList.toString(), app.getString(R.string.tracking_gps_deactivated) in tts.spokenTextList)
    }

    @Test
    fun theDebugScreenFromTheRecordersMenuShowsItsLiveValues() {
        val activity = startApp()
        val plain = TrackRecorderModuleFragment.createFragment(app)
        activity.showPage(plain, null)
        idleUntil(2_000) { false }
        assertFalse(plain.toolbar!!.menu.findItem(R.id.item_group_debug_menu).isVisible) // only in developer mode
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_key_app_developer_mode", true).apply()
        val recorder = TrackRecorderModuleFragment.createFragment(app)
        activity.showPage(recorder, null)
        idleUntil(2_000) { false }
        val debugMenu = recorder.toolbar!!.menu.findItem(R.id.item_group_debug_menu)
        assertTrue(debugMenu.isVisible)
        debugMenu.subMenu!!.performIdentifierAction(R.id.item_debug_view, 0)
        idleUntil(2_000) { false }
        val view = activity.supportFragmentManager.fragments.filterIsInstance<DataCollectorFragment>().single().requireView()
        view.findViewById<View>(R.id.start_button).performClick()
        fix(12.6930, 47.0740)
        fix(12.6932, 47.0743)
        assertEquals("STARTED", view.findViewById<TextView>(R.id.is_recording).text.toString())
        assertTrue(view.findViewById<TextView>(R.id.tacho_total_distance).text.toString().toDouble() > 0)
    }

    @Test
    fun anObjectFoundInTheRecordersSearchBarOpensItsPage() {
        val activity = startApp()
        val recorder = TrackRecorderModuleFragment.createFragment(app)
        activity.showPage(recorder, null)
        idleUntil(2_000) { false }
        recorder.requireView().findViewById<EditText>(R.id.search_input).apply { requestFocus(); setText("glockner") }
        val list = { recorder.childFragmentManager.findFragmentByTag("suggest_fragment")!!.requireView() as RecyclerView }
        val row = { (0 until list().childCount).map { list().getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.title)?.text?.toString() == "Glocknerhaus" } }
        idleUntil(tick = 100) { row() != null } // the typed text is sent after a pause
        row()!!.performClick()
        idleUntil { activity.currentPage is ContentRequests }
        assertEquals("4003", activity.currentPage!!.requireArguments().getString(ContentRequests.ARG_ID))
    }

    /** A coordinate typed in the recorder's search bar (in decimal degrees, or in degrees, minutes and seconds) is suggested; picked, the map shows it. */
    @Test
    fun aCoordinateTypedInTheRecordersSearchBarIsShownOnTheMap() {
        val activity = startApp()
        val recorder = TrackRecorderModuleFragment.createFragment(app)
        activity.showPage(recorder, null)
        idleUntil(2_000) { false }
        val input = recorder.requireView().findViewById<EditText>(R.id.search_input).apply { requestFocus() }
        val list = { recorder.childFragmentManager.findFragmentByTag("suggest_fragment")!!.requireView() as RecyclerView }
        val row = { title: String -> (0 until list().childCount).map { list().getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.title)?.text?.toString() == title } }
        input.setText("47.0785, 12.6930")
        idleUntil(tick = 100) { row("47.07850, 12.69300") != null } // the typed text is sent after a pause
        input.setText("47°04'43\"N 12°41'35\"E")
        idleUntil(tick = 100) { row("47.07861, 12.69306") != null }
        row("47.07861, 12.69306")!!.performClick()
        var map: MapboxMap? = null
        views(activity.window.decorView).filterIsInstance<MapView>().first().getMapAsync { map = it }
        val point = LatLng(47.07861, 12.69306)
        idleUntil(tick = 300) { map?.cameraPosition?.target?.distanceTo(point)?.let { it < 50 } == true }
        assertTrue(map!!.cameraPosition.target.distanceTo(point) < 50)
    }

    /** A finished track opened again in the recorder after the app started anew: recording resumes, and its length goes on from the saved one. */
    @Test
    fun aFinishedTrackResumedInTheRecorderGoesOnFromItsLength() {
        val page = TrackRecorderModuleFragment.createFragment(app)
        start(12.6930, 47.0740, page)
        for (i in 1..8) fix(12.6930 + i * 0.0002, 47.0740 + i * 0.0003)
        page.onAction(ServiceCommand.PAUSE.name)
        idleUntil { service.recordingState == TrackingState.PAUSED }
        val trackId = service.getTrackingStatus().value!!.track!!.id
        page.onAction(ServiceCommand.STOP.name)
        idleUntil { service.recordingState == TrackingState.STOPPED }
        idleUntil(2_000) { false } // the stop's save
        val length = RepositoryManager.instance(app).tracks.load(trackId)!!.sync()!!.metrics.length
        service.onDestroy()
        service = Robolectric.setupService(TrackRecorderService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackRecorderService::class.java),
            service.onBind(Intent(app, TrackRecorderService::class.java)))

        val resumedPage = TrackRecorderModuleFragment.createFragment(app, ooiId = trackId)
        startApp().showPage(resumedPage, null)
        idleUntil(2_000) { false } // the page binds the recorder service and loads the track
        fix(12.6946, 47.0764) // the fixes go on after the saved ones
        resumedPage.onAction(ServiceCommand.START.name)
        idleUntil { service.recordingState == TrackingState.STARTED }
        assertEquals(TrackingState.STARTED, service.recordingState)
        for (i in 1..6) fix(12.6946 + i * 0.0002, 47.0764 + i * 0.0003)
        val resumed = service.getTrackingStatus().value!!.track!!
        assertEquals(trackId, resumed.id)
        assertTrue("saved $length, resumed ${resumed.metrics.length}", resumed.metrics.length > length + 100)
    }

    /** Paused from its notification with no recorder page open (as from the watch): a tap on the notification's body does not resume it. */
    @Test
    fun aTapOnThePausedRecordingsNotificationDoesNotResumeIt() {
        fix(12.6930, 47.0740)
        for (command in listOf(ServiceCommand.START, ServiceCommand.PAUSE)) {
            service.onStartCommand(Intent(app, TrackRecorderService::class.java).putExtra("notification_action", command), 0, 1)
            idleUntil { service.recordingState == if (command == ServiceCommand.START) TrackingState.STARTED else TrackingState.PAUSED }
        }
        shadowOf(app).clearStartedServices()
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(10).contentIntent.send()
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        idleUntil(2_000) { false }
        assertEquals(TrackingState.PAUSED, service.recordingState)
    }

    /** The recorder service gone while its track is still watched (as the watch link does): the track no longer follows the repositories. */
    @Test
    fun aGoneRecorderServicesTrackNoLongerFollowsTheRepositories() {
        val seen = mutableListOf<Track?>()
        service.getTrackingStatus().observeForever { seen += it?.track }
        idleUntil { seen.any { it != null } }
        service.onDestroy()
        seen.clear()
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"))
        idleUntil(2_000) { seen.isNotEmpty() }
        assertEquals(emptyList<Track?>(), seen)
    }
}
