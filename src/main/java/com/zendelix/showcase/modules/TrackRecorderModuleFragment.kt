/*
 * Runs the track recording screen around a TrackRecorderService. The fragment starts and binds the
 * service in onStart and unbinds it in onStop; in onResume, applyArguments reads the one-shot
 * arguments and attaches observers for the service's track, edit events, template loading state
 * and follow mode. Track emissions are batched and throttled before onTrackUpdated turns them into
 * map snippets, map features, elevation-profile data and camera-button visibility. Route-course
 * and data-collector updates fan out to the listener lists built in onCreateView. The tools card
 * shows start, pause and finish actions by tracking state, and a start request runs through login,
 * device, permission, bounds, accuracy and power-save checks before the service records.
 */
package com.zendelix.showcase.modules

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.android.material.snackbar.Snackbar
import com.zendelix.datacollector.DataCollector
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.formatting.FormatterFactory
import com.zendelix.framework.PermissionUtils
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.community.image.ImageIntentHelper
import com.zendelix.showcase.content.details.WaypointEditDialog
import com.zendelix.showcase.content.gallery.ImageViewerFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.DialogHelper
import com.zendelix.showcase.framework.HuaweiUtils
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.framework.OoiSnippetFactory
import com.zendelix.showcase.framework.SearchStackListener
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.asApiLocation
import com.zendelix.showcase.framework.extensions.fragmentTransactionAllowed
import com.zendelix.showcase.framework.extensions.observeBatched
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.geo.GeoUtils
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapOptions
import com.zendelix.showcase.map.MapTrackingMode
import com.zendelix.showcase.map.icon.FeatureFactory
import com.zendelix.showcase.map.icon.GeoJsonType
import com.zendelix.showcase.map.icon.MapFeature
import com.zendelix.showcase.navigation.LayoutUtils
import com.zendelix.showcase.routecourse.RouteCourseRenderer as RouteCourseListener
import com.zendelix.showcase.search.SearchBarFragment
import com.zendelix.showcase.search.SuggestFragment
import com.zendelix.showcase.settings.DialogSuppressionStore
import com.zendelix.showcase.trackrecorder.TrackRecorder
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings
import com.zendelix.showcase.trackrecorder.dashboard.RouteCourseView
import com.zendelix.showcase.trackrecorder.dashboard.RouteCourseView.ViewType
import com.zendelix.showcase.trackrecorder.dashboard.ValueBinder
import com.zendelix.showcase.user.UserFeatureGate
import com.zendelix.showcase.viewmodel.MapSnippetViewModel

import java.util.ArrayList
import java.util.Date
import kotlin.math.max

/**
 * Besides the screen logic, the class is the callback target for track observation, data-collector
 * and route-course events, the waypoint edit dialog, alert dialog buttons, the tools card actions,
 * the search bar and the suggestion list.
 */
class TrackRecorderModuleFragment : BaseModuleFragment(), Observer<TrackRecorder.TrackTemplatePair>,
    DataCollector.TrackingListener, RouteCourseManager.Listener, WaypointEditDialog.WaypointEditListener,
    AlertDialogFragment.OnButtonClickListener, ToolsCardView.ActionListener, SearchBarFragment.SearchBarListener,
    SuggestFragment.SuggestListener {

    /**
     * Receivers of every RouteCourse passed to onRouteCourseUpdated: the elevation profile view
     * and both RouteCourseViews. The list is cleared at view creation and destruction, so views
     * from an old view hierarchy never get updates.
     */
    private val routeCourseListeners: MutableList<RouteCourseListener> = ArrayList()
    /**
     * Receivers of every DataCollectorBundle in onDataUpdated; onCreateView fills it with the two
     * RouteCourseViews.
     */
    private val dataCollectorListeners: MutableList<ValueBinder> = ArrayList()

    /**
     * The same connection object is passed to bindService and unbindService; it holds a reference
     * back to this fragment.
     */
    private val serviceConnection = TrackRecorderServiceConnection(this)

    /**
     * Null until the service is connected, and reset to null in unbindTrackRecorderService. Every
     * use in this class checks for null first, so calls made while unbound do nothing.
     */
    internal var trackRecorderService: TrackRecorderService? = null
    /**
     * These two remember the service and the view lifecycle owner that applyArguments last
     * attached observers to. They are compared by identity, so a new service or a recreated view
     * gets fresh observers, while repeated onResume calls add none.
     */
    private var observedService: TrackRecorderService? = null
    private var observedOwner: LifecycleOwner? = null

    /**
     * Created in onCreate and handed to every listener bind or update call, so it must exist
     * before the view gets any data.
     */
    private lateinit var formatter: FormatterFactory
    private var searchFragment: SearchBarFragment? = null
    private var suggestFragment: SuggestFragment? = null

    private var snackbar: Snackbar? = null
    private var snackbarContainer: View? = null
    private var elevationProfileView: OoiElevationProfileView? = null
    private var toolsCardView: ToolsCardView? = null
    private var cameraButton: View? = null
    private var navigationInfoView: RouteCourseView? = null
    private var trackInfoView: RouteCourseView? = null

    /**
     * The file Uri the camera writes into. launchCamera sets it, onSaveInstanceState saves it and
     * onCreate restores it, so onActivityResult can still find the photo after the fragment is
     * recreated.
     */
    private var imageUri: Uri? = null
    /**
     * The last pair that got through the throttle in onTrackUpdated; dropped updates are not
     * stored. Image taps, waypoint edits, the track editor and photo locations all read it.
     */
    private var currentTrack: TrackRecorder.TrackTemplatePair? = null

    /**
     * The id of the track being recorded. It is set only while recording with a track and cleared
     * otherwise; photos are attached only while it is non-null, and it is kept in instance state.
     */
    private var ooiId: String? = null

    /**
     * The latest course from onRouteCourseUpdated. It is cleared on any route change during
     * navigation, and onTrackUpdated reads it to draw the off-route bee line.
     */
    private var routeCourse: RouteCourse? = null

    /**
     * Re-read from the settings on every onTrackUpdated call, before the throttle check;
     * onRouteChanged uses it to tell navigation apart from other recordings.
     */
    private var recordingMode: TrackRecorder.TemplateMode? = null

    /**
     * Images from the current recording.
     */
    internal var images: MutableList<Image> = mutableListOf()
    /**
     * Wall-clock time in milliseconds of the last update that got through. Its start value of 0
     * lets the first update through.
     */
    private var lastTrackUpdateTime: Long = 0
    /**
     * The page index saved with the instance state: -1 if the profile drawer was closed, null if
     * there was no saved state. restorePageIndex reads it once and then clears it.
     */
    private var visibleElevationPageIndex: Int? = null

    /**
     * Created in onCreate. Reading it earlier, including through getTrackingSettings, throws
     * because the property is lateinit.
     */
    private lateinit var trackingSettings: TrackRecorderSettings

    /** The latest route course while navigating (the navigation debug report reads it). */
    fun getRouteCourse(): RouteCourse? = routeCourse

    /**
     * Returns the settings object created in onCreate, so it may only be called after onCreate.
     */
    fun getTrackingSettings(): TrackRecorderSettings = trackingSettings

    /** The device policy may forbid the camera. */
    private fun isCameraRestricted(): Boolean =
        (requireContext().getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager)?.getCameraDisabled(null) == true

    /**
     * Listen to changes in [TrackRecorderSettings] preferences
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "navigation_tts_enabled" -> {
                // Only the TTS key is handled. The menu item's checked state and speaker icon are
                // synced to the new setting, the same way onCreateView sets them; if the toolbar
                // or the item is missing, nothing changes.
                toolbar?.menu?.findItem(R.id.item_enable_navigation_tts)?.let { item ->
                    item.isChecked = trackingSettings.isNavigationTtsEnabled
                    val iconRes =
                        if (item.isChecked) R.drawable.ic_speaker_24dp else R.drawable.ic_speaker_mute_24dp
                    item.icon = ContextCompat.getDrawable(requireContext(), iconRes)
                }
            }
        }
    }

    /**
     * Restores the pending camera Uri, the recorded track id and the profile page from saved
     * state, and creates the formatter and settings that later lifecycle steps depend on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        formatter = FormatterFactory.of(requireContext())
        imageUri = savedInstanceState?.getString(IMAGE_URI)?.let { Uri.parse(it) }
        ooiId = savedInstanceState?.getString(OOI_ID)
        // When a saved bundle exists but lacks the key, getInt returns 0, so the index is null
        // only when there is no saved state at all.
        visibleElevationPageIndex = savedInstanceState?.getInt(STATE_VISIBLE_ELEVATION_PROFILE_PAGER_INDEX)
        trackingSettings = TrackRecorderSettings(requireContext())
    }

    /**
     * Builds the toolbar, the elevation profile with its info pages, the tools card, the camera
     * button and the search fragments, and fills both listener lists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = LayoutHolder.inflate(R.layout.fragment_track_recorder_module, inflater, container)

        // Emptied before adding this view's receivers, so a recreated view never keeps references
        // to the previous view's widgets.
        this.routeCourseListeners.clear()
        this.dataCollectorListeners.clear()

        // The toolbar sits inside the app_bar_start include. Storing it in toolbar lets
        // prefListener and updateMenuForMode find the menu items later.
        val internalToolbar: Toolbar? = rootView.findViewById<View>(R.id.app_bar_start)?.findViewById(R.id.toolbar)
        toolbar = internalToolbar
        setupToolbar(internalToolbar)
        internalToolbar?.inflateMenu(R.menu.track_recorder_menu)

        val appConfig = OAApplication.getAppConfig(context)
        // The debug group is shown only in developer mode; a missing app config counts as not
        // developer mode.
        internalToolbar?.menu?.findItem(R.id.item_group_debug_menu)?.isVisible =
            appConfig?.isDeveloperMode == true

        // Sets the TTS item's starting state from the settings; prefListener keeps it in sync
        // after that.
        internalToolbar?.menu?.findItem(R.id.item_enable_navigation_tts)?.let { item ->
            item.isChecked = trackingSettings.isNavigationTtsEnabled
            val iconRes = if (item.isChecked) R.drawable.ic_speaker_24dp else R.drawable.ic_speaker_mute_24dp
            item.icon = ContextCompat.getDrawable(requireContext(), iconRes)
        }
        internalToolbar?.menu?.findItem(R.id.item_group_debug_menu)?.isVisible =
            appConfig?.isDeveloperMode == true
        internalToolbar?.setOnMenuItemClickListener(ToolbarMenuListener(this))

        elevationProfileView = rootView.findViewById(R.id.elevation_profile_view)
        // The recorded track is drawn without simplification and with times shown to the second.
        // The view also joins routeCourseListeners, so route updates reach it.
        elevationProfileView?.isSimplificationEnabled = false
        elevationProfileView?.setTimeFormatWithSecondsEnabled(true)
        elevationProfileView?.addListener(ElevationProfileListener(this))
        elevationProfileView?.let { routeCourseListeners.add(it) }

        toolsCardView = rootView.findViewById(R.id.tools_card_view)
        // Taps on tool actions come back through onAction, with the ServiceCommand name as the
        // tag.
        toolsCardView?.actionListener = this
        toolsCardView?.isClickable = true

        cameraButton = rootView.findViewById(R.id.fab_camera)
        // Hidden until onTrackUpdated sees a track of positive length while recording.
        cameraButton?.visibility = View.GONE
        cameraButton?.setOnClickListener {
            // Login is checked first. With a user and camera permission the camera opens; with a
            // user but no permission only a toast is shown. Without a user, a dialog appears whose
            // positive button, handled in onButtonClicked, opens the login dialog.
            UserFeatureGate.observeHasUser(this) { hasUser: Boolean ->
                if (hasUser) {
                    if (PermissionUtils.hasCameraPermission(this)) {
                        launchCamera()
                    } else {
                        Toast.makeText(context, R.string.app_no_camera_permission_description, Toast.LENGTH_LONG).show()
                    }
                } else {
                    showIfAbsent(
                        AlertDialogFragment.newBuilder()
                            .title(getString(R.string.alert_tracking_login_before_photo_head))
                            .message(getString(R.string.alert_tracking_login_before_photo_text))
                            .positiveButton(getString(R.string.ok))
                            .negativeButton(getString(R.string.cancel))
                            .build(),
                        "camera_not_logged_in_dialog",
                    )
                }
            }
        }

        // Navigation page: crossing, an empty second slot, remaining distance and remaining time.
        // It gets route and data updates from now on, but it only enters the profile pager when
        // updateTemplateViews sees NAVIGATION mode.
        navigationInfoView = RouteCourseView(
            requireContext(),
            listOf(
                ViewType.CROSSING_VIEW,
                null,
                ViewType.REMAINING_DISTANCE_VIEW,
                ViewType.REMAINING_TIME_VIEW
            )
        ).also {
            routeCourseListeners.add(it)
            dataCollectorListeners.add(it)
        }

        // Recording page: altitude, recording time, current speed and average speed. Unlike the
        // navigation page, it is inserted at page 0 of the elevation profile right away.
        trackInfoView = RouteCourseView(
            requireContext(),
            listOf(
                ViewType.CURRENT_ALTITUDE_VIEW,
                ViewType.RECORDING_TIME_VIEW,
                ViewType.CURRENT_SPEED_VIEW,
                ViewType.AVERAGE_SPEED_VIEW
            )
        ).also {
            routeCourseListeners.add(it)
            dataCollectorListeners.add(it)
            elevationProfileView?.addView(0, it)
        }

        // The search bar and its suggestions (search texts, coordinates, places and objects: all
        // that this page's listeners handle), added as the geometry picker adds them; after a
        // recreation the restored ones are kept.
        searchFragment = childFragmentManager.findFragmentByTag("search_fragment") as? SearchBarFragment
        suggestFragment = childFragmentManager.findFragmentByTag("suggest_fragment") as? SuggestFragment
        // Both fragments are created only when none were restored and a transaction is allowed
        // now. commitNow attaches them before the fields are set, and the suggestions start hidden
        // until the OPEN search action shows them.
        if (searchFragment == null && fragmentTransactionAllowed) {
            val search = SearchBarFragment.newInstance(getString(R.string.search_placeholder), null,
                isHamburgerIcon = true, isOpenable = true, isClosable = false)
            val suggest = SuggestFragment.newInstance(null, isNavigationEnabled = false, isUserLocationEnabled = true, isDownloadEnabled = false)
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container_app_bar_start, search, "search_fragment")
                .add(R.id.fragment_container_suggest, suggest, "suggest_fragment")
                .hide(suggest)
                .commitNow()
            searchFragment = search
            suggestFragment = suggest
        }

        // BackStack
        addViewBackStackListener(
            object : SearchStackListener(this@TrackRecorderModuleFragment) {
                // Runs on every change to the suggestion back stack: the navigation callback is
                // told about it, and when the stack becomes empty the search bar collapses.
                override fun onSearchStackChanged(oldTag: String?, newTag: String?, backStackCount: Int, change: Int) {
                    navigationCallback()?.onNavigationChanged()

                    if (backStackCount == 0) {
                        searchFragment?.collapse()
                    }
                }
            }.forTag("suggest_fragment")
        )

        val searchFragmentContainer = rootView.findViewById<View>(R.id.fragment_container_list)
        setupFragmentContainer(searchFragmentContainer)

        return rootView.root
    }

    /**
     * The lists are cleared so updates that arrive after the view is gone touch no detached views.
     * The snackbar is dismissed and its container removed from the parent.
     */
    override fun onDestroyView() {
        routeCourseListeners.clear()
        dataCollectorListeners.clear()
        dismissSnackbar()
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The camera branch needs the Uri set in launchCamera or restored in onCreate; without it
        // the result is ignored.
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            val imageUri = this.imageUri ?: return

            // Photo
            UserFeatureGate.observeUser(this) { user: User? ->
                val ooiId = this.ooiId
                // The photo is attached only while a recorded track id is known. The media scan at
                // the end of this branch runs regardless, because it sits outside the user
                // observer.
                if (ooiId != null) {
                    // While recording is STARTED, the photo gets the last coordinate of the
                    // recorded path; otherwise it gets the device's last known location, which may
                    // be null.
                    val location: ApiLocation? = if (trackRecorderService?.recordingState == DataCollector.TrackingState.STARTED) {
                        val geoJson = currentTrack?.track?.path?.asGeoJson()
                        geoJson?.joinedCoordinates()?.lastOrNull()
                    } else {
                        PermissionUtils.getLastKnownLocation(context)?.asApiLocation()
                    }

                    // Image
                    val image = RepositoryManager.instance(requireContext())
                        .tracks.newImage(imageUri.toString(), ooiId)
                        .newBuilder()
                        .point(location)
                        .meta(
                            Meta.builder()
                                .author(user?.meta?.author)
                                .source(user?.meta?.source)
                                .build()
                        )
                        .addRelation(ImageSnippet.Relation.IS_GALLERY)
                        .build()

                    // If there is no service, or addImage does not return true, the image is kept
                    // in the local images list instead.
                    trackRecorderService.let {
                        if (it?.addImage(image) != true) images.add(image)
                    }
                    // The success toast is shown on both paths, whether the service took the image
                    // or it was kept locally.
                    Toast.makeText(context, R.string.alert_image_success_text, Toast.LENGTH_SHORT).show()
                }
            }
            ImageIntentHelper.broadcastMediaScan(context, imageUri)
        } else if (requestCode == 2405) {
            // Any result other than CHECK_VOICE_DATA_PASS means the text-to-speech voice data is
            // not ready, so the install dialog is offered.
            if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                Logger.debug("TrackRecorderModuleFragment", "TTS: check voice data fail, resultCode = $resultCode")
                showInstallTtsDialog()
            } else {
                Logger.debug("TrackRecorderModuleFragment", "TTS: check voice data pass")
            }
        }
    }

    /**
     * The Uri is stored before the camera starts, because onActivityResult reads it from the field
     * rather than from the result intent.
     */
    private fun launchCamera() {
        val fileOfDirectory = ImageIntentHelper.createImageUri(this@TrackRecorderModuleFragment)
        imageUri = fileOfDirectory
        ImageIntentHelper.openCamera(this@TrackRecorderModuleFragment, fileOfDirectory, REQUEST_CAMERA)
    }

    internal fun showInstallTtsDialog() {
        AlertDialogFragment.newBuilder()
            .message(getString(R.string.voice_output_missing_package))
            .positiveButton(getString(R.string.yes))
            .negativeButton(getString(R.string.no))
            .build()
            .show(childFragmentManager, "install_tts_data_dialog")
    }

    /**
     * Saves the pending camera Uri, the visible profile page (-1 when the drawer is closed) and
     * the track id, which onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        imageUri?.let { outState.putString(IMAGE_URI, it.toString()) }
        elevationProfileView?.let {
            // A closed drawer saves -1, which restorePageIndex treats as leaving the drawer as it
            // is.
            val index = if (it.isDrawerOpen) it.currentPageIndex else -1
            outState.putInt(STATE_VISIBLE_ELEVATION_PROFILE_PAGER_INDEX, index)
        }
        outState.putString(OOI_ID, ooiId)
    }

    /**
     * Binding here and unbinding in onStop keeps the service connection and the settings listener
     * tied to the visible lifetime.
     */
    override fun onStart() {
        super.onStart()
        bindTrackRecorderService()
        // The listener is registered on the application context and unregistered the same way in
        // onStop.
        context?.let { TrackRecorderSettings.registerListener(it.applicationContext, prefListener) }
    }

    /**
     * applyArguments returns at once while the service is not bound yet, so the arguments stay in
     * place until a call finds the service.
     */
    override fun onResume() {
        super.onResume()
        applyArguments()
    }

    override fun onStop() {
        super.onStop()
        // Unbinding also stops the service when it is not recording; see
        // unbindTrackRecorderService.
        unbindTrackRecorderService()
        context?.let { TrackRecorderSettings.unregisterListener(it.applicationContext, prefListener) }

        val activity = activity
        // The map interaction is reset only when the fragment is removed for good, not during a
        // configuration change or while the activity finishes.
        if (isRemoving && activity != null && !activity.isChangingConfigurations && !activity.isFinishing) {
            withMapInteraction(MapInteractionResetListener)
        }
    }

    override fun onMapTrackingModeChanged(fragment: MapFragment, trackingMode: MapTrackingMode) {
        // NONE is not written to the service, so the stored follow mode keeps its last tracking
        // value.
        if (trackingMode == MapTrackingMode.NONE) return
        // While recording is STARTED, FOLLOW_WITH_BEARING is turned into FOLLOW_WITH_HEADING. The
        // result goes into the service's followMode, whose observer in applyArguments passes it
        // back to the map.
        val mode =
            if (trackingMode == MapTrackingMode.FOLLOW_WITH_BEARING && trackRecorderService?.recordingState == DataCollector.TrackingState.STARTED) MapTrackingMode.FOLLOW_WITH_HEADING else trackingMode
        trackRecorderService?.followMode?.value = mode
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A granted location request restarts the start checks. The camera result is checked
        // separately, so one callback can lead to both.
        if (PermissionUtils.onLocationPermissionsResult(requireContext(), requestCode, permissions, grantResults)) {
            startRecordingWithChecks()
        }
        // Permissions for camera to take photo
        if (PermissionUtils.onCameraPermissionsResult(
                requireContext(),
                requestCode,
                permissions,
                grantResults,
                R.string.app_no_camera_permission_description
            )
            && PermissionUtils.hasCameraPermission(this)
        ) {
            // The camera opens only when the camera result was handled and the permission is
            // actually held now.
            launchCamera()
        }
    }

    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        // Route changes count only with navigation enabled, a bound service that is recording, and
        // NAVIGATION as the current recording mode.
        val context = context ?: return
        if (LayoutUtils.isNavigationEnabled(context)) {
            val service = trackRecorderService
            if (service != null && service.isRecording && recordingMode == TrackRecorder.TemplateMode.NAVIGATION) {
                // Any route change drops the stored course, so no stale off-route line is drawn
                // until the next onRouteCourseUpdated.
                routeCourse = null
                if (oldRoute == null && newRoute != null) {
                    // Route created while tracking
                    if (trackingSettings.isActive) {
                        UserFeatureGate.observeUser(this) { _: User? -> }
                    }
                } else if (oldRoute != null && newRoute == null) {
                    // When a route disappears, reaching the destination only shows a toast;
                    // otherwise the proceed dialog asks whether to keep recording.
                    if (destinationReached) {
                        showRouteEndedToast()
                    } else {
                        // When tracking the user can proceed with recording
                        showProceedDialog()
                    }
                    if (!destinationReached) {
                        UserFeatureGate.observeUser(this) { _: User? -> }
                    }
                } else if (oldRoute != null && newRoute != null) {
                    // New Route
                    if (trackingSettings.isActive) {
                        UserFeatureGate.observeUser(this) { _: User? -> }
                    } else {
                        UserFeatureGate.observeUser(this) { _: User? -> }
                    }
                }
            }
        }
    }

    /**
     * Stores the course for onTrackUpdated and passes it to every route-course listener, using one
     * Glide request manager per call.
     */
    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        this.routeCourse = routeCourse
        val glideRequests = OAGlide.with(this)
        for (listener in routeCourseListeners) {
            listener.update(oax, glideRequests, formatter, routeCourse)
        }
    }

    private fun showProceedDialog() {
        val tag = "proceed_with_tracking_dialog"
        // The tag check and showIfAbsent keep the dialog from stacking. Its negative button stops
        // recording in onButtonClicked; its positive button changes nothing. Touching outside does
        // not cancel it.
        if (childFragmentManager.findFragmentByTag(tag) == null) {
            showIfAbsent(
                AlertDialogFragment.newBuilder()
                    .title(getString(NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID))
                    .message(getString(NavigationUtils.ENDED_NAVIGATION_TEXT_RES_ID))
                    .setCancelableOnTouchOutside(false)
                    .positiveButton(getString(NavigationUtils.PROCEED_TEXT_RES_ID))
                    .negativeButton(getString(NavigationUtils.STOP_TEXT_RES_ID))
                    .build(),
                tag
            )
        }
    }

    private fun showRouteEndedToast() {
        Toast.makeText(requireContext(), getString(NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID), Toast.LENGTH_LONG)
            .show()
    }

    /**
     * Every data bundle is bound to all data-collector listeners, which are the two
     * RouteCourseViews.
     */
    override fun onDataUpdated(data: DataCollectorBundle) {
        val glideRequests = OAGlide.with(this)
        for (listener in dataCollectorListeners) {
            listener.bind(oax, glideRequests, formatter, data)
        }
    }

    /**
     * Only the new state matters; the previous state is not used.
     */
    override fun onStateChanged(previous: DataCollector.TrackingState, current: DataCollector.TrackingState) {
        updateForState(current)
    }

    /**
     * Rebuilds the tools card for a tracking state. mapOnly also clears the profile template.
     */
    internal fun updateForState(state: DataCollector.TrackingState, mapOnly: Boolean = false) {
        // The card is left alone while the fragment is not resumed, is being removed or has saved
        // its state. In that case the proceed dialog is not dismissed either.
        if (!isResumed || isRemoving || isStateSaved) return
        val itemView = toolsCardView ?: return
        val context = itemView.context ?: return

        itemView.clear()
        // Any state change closes a pending proceed dialog, because the tools card now offers the
        // matching choices.
        dismissDialog("proceed_with_tracking_dialog")

        // STARTED offers pause; PAUSED offers continue and finish; STOPPED offers start. Each
        // action tag is a ServiceCommand name that onAction parses back.
        when (state) {
            DataCollector.TrackingState.STARTED -> {
                itemView.addTextAction(
                    context.getString(R.string.tourplanner_pause),
                    TrackRecorderService.ServiceCommand.PAUSE.name
                )
            }

            DataCollector.TrackingState.PAUSED -> {
                itemView.addTextAction(
                    context.getString(R.string.appbuilder_modified_continue),
                    TrackRecorderService.ServiceCommand.START.name
                )
                itemView.addTextAction(
                    context.getString(R.string.finish),
                    TrackRecorderService.ServiceCommand.STOP.name
                )
            }

            DataCollector.TrackingState.STOPPED -> {
                itemView.addTextAction(
                    context.getString(R.string.start),
                    TrackRecorderService.ServiceCommand.START.name
                )
            }

            else -> { /* ignore */
            }
        }

        updateElevationVisibility()

        if (mapOnly) {
            elevationProfileView?.setTemplate(null)
        }
    }

    /**
     * Shows the profile while the service is recording and hides it otherwise, notifying the
     * navigation callback only when the visibility changes. With no profile view, the callback
     * fires on every call.
     */
    private fun updateElevationVisibility() {
        if (trackRecorderService?.isRecording == true) {
            if (elevationProfileView == null || elevationProfileView!!.visibility != View.VISIBLE) {
                elevationProfileView?.visibility = View.VISIBLE
                navigationCallback()?.onNavigationChanged()
            }
        } else {
            if (elevationProfileView == null || elevationProfileView!!.visibility != View.GONE) {
                elevationProfileView?.visibility = View.GONE
                navigationCallback()?.onNavigationChanged()
            }
        }
    }

    /**
     * Called by the batched observer set up in applyArguments.
     */
    override fun onChanged(trackTemplatePair: TrackRecorder.TrackTemplatePair?) {
        onTrackUpdated(trackTemplatePair)
    }

    /**
     * Turns a track/template pair into camera-button state, profile data and map content, after
     * throttling.
     */
    fun onTrackUpdated(trackTemplatePair: TrackRecorder.TrackTemplatePair?) {
        val isActive = trackRecorderService?.isRecording == true
        recordingMode = trackingSettings.activeRecorderMode
        val navigating = LayoutUtils.isNavigationEnabled(requireContext())
                && recordingMode == TrackRecorder.TemplateMode.NAVIGATION
        val deltaTime = System.currentTimeMillis() - lastTrackUpdateTime
        // Limit updates while recording
        val updateInterval = if (isFullscreen) 5000 else 1000
        // Only updates during active recording are throttled; when not recording, nothing is
        // skipped. Example, not fullscreen: last accepted at 10 000 ms, now 10 600 ms, so delta
        // 600 < 1000 and the update is dropped without being stored.
        if (isActive && deltaTime < updateInterval) {
            Logger.debug(TrackRecorderModuleFragment::class.java.name, "Skipping track update, last update was $deltaTime ago")
            return
        }
        lastTrackUpdateTime = System.currentTimeMillis()

        currentTrack = trackTemplatePair

        // Title, menu and profile pages are refreshed from the settings' mode before the track
        // data is used.
        updateTemplateUi()

        val template = trackTemplatePair?.template
        val track = trackTemplatePair?.track
        // The map and profile are only rebuilt while a track exists and the service is recording;
        // otherwise the else branch and the clearAll below apply.
        if (track != null && isActive) {
            ooiId = track.id
            // Show camera button if the length is greater than 0
            val length = track.metrics?.length?.toDouble() ?: 0.0
            if (length > 0) {
                // The camera needs a positive length, a device camera feature and no device-policy
                // restriction. The check runs only while the button is not visible yet, so a
                // restriction that appears later is not picked up here.
                if (cameraButton?.visibility != View.VISIBLE
                    && context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA) == true
                ) {
                    cameraButton?.visibility = if (isCameraRestricted()) View.GONE else View.VISIBLE
                }
            } else {
                // Length is 0 -> no camera button
                cameraButton?.visibility = View.GONE
            }
            elevationProfileView?.bind(oax, OAGlide.with(this), formatter, track)
            // Map snippets start with the track's images as tracking image icons. Waypoints are
            // added next, and in navigation mode crossings are added with a null feature.
            val mapSnippets = mutableMapOf<OoiSnippet, MapFeature?>(
                *track.images.map {
                    (it as OoiSnippet).let { snippet ->
                        snippet to FeatureFactory.createImageFeature(requireContext(), snippet, GeoJsonType.GEOJSON_TRACKING_IMAGE_ICONS)
                    }
                }.toTypedArray()
            )

            mapSnippets.putAll(
                OoiSnippetFactory
                    .fromWaypoints(requireContext(), track.waypoints)
                    .map { it to FeatureFactory.createSnippetFeature(requireContext(), it) }
                    .toMap()
            )

            // When createTrackFeatures returns null, the list starts empty, so the template and
            // the bee line can still be added.
            val mapFeatures = FeatureFactory.createTrackFeatures(requireContext(), track, GeoJsonType.GEOJSON_TRACKING)?.toMutableList()
                ?: mutableListOf()

            if (template != null) {
                // Add template to map
                mapFeatures += FeatureFactory.createTemplate(template)
                // Add crossings, if in navigation mode
                if (navigating) {
                    // Only template features that NavigationUtils sees as crossings become
                    // snippets; they carry no map feature.
                    mapSnippets += OoiSnippetFactory
                        .fromCrossingFeatures(requireContext(), template.features.filter { NavigationUtils.isCrossingFeature(it, null) })
                        .map { it to null }
                        .toMap()
                }

                // Line from the user location to the matched location when off route
                val routeCourse = routeCourse
                // A bee line from the user's raw location to the point matched on the route is
                // drawn only when the last course reports being off route.
                if (routeCourse != null && !routeCourse.onRoute) {
                    mapFeatures += FeatureFactory.createBeeLine(
                        // User location
                        routeCourse.locationMatch.location.asApiLocation(),
                        // Projected location
                        routeCourse.locationMatch.matchedLocation.asApiLocation()
                    )
                }
            }

            // The track is the only detailed object, with null features removed.
            val mapDetailData = mapOf<OoiDetailed, List<MapFeature>?>(track to mapFeatures.filterNotNull())

            // Each snippet gets a one-item feature list; snippets without a feature map to null.
            mapContent.setSnippetData(mapSnippets.mapValues { (_, feature) -> feature?.let { listOf(it) } })
            mapContent.setDetailedData(mapDetailData)
        } else {
            // Template or no tracking recording
            ooiId = null
            cameraButton?.visibility = View.GONE
        }

        updateElevationVisibility()

        // Map content is wiped whenever the service is not recording, even after a track was
        // stored above.
        if (!isActive) {
            mapContent.clearAll()
        }
    }

    /**
     * Adds map padding for the snackbar and moves or fades the tools card and camera button to
     * match the sheet, fullscreen and insets.
     */
    override fun getMapOptions(): MapOptions {
        val builder = super.getMapOptions().toBuilder()
        // A visible snackbar adds the larger of its measured height and 55 dp. Example: height 120
        // px and 55 dp = 110 px at density 2, so bottom padding grows by 120.
        if (snackbar?.view?.visibility == View.VISIBLE) {
            builder.bottomPadding = builder.bottomPadding +
                    max(
                        snackbar?.view?.measuredHeight ?: 0, DisplayUtils.dpToPxInt(
                            requireContext(), 55f
                        )
                    )
        }
        builder.setAttributionVisibility(View.GONE).setCompassEnabled(false)

        var buttonsVisible = true
        var y = 0f
        var x = 0f
        // With no child back stack (suggestions closed) the start padding is zero.
        if (childFragmentManager.backStackEntryCount == 0) {
            builder.setPaddingStart(0)
        }
        // An expanded sheet hides both controls and clears their offsets; otherwise fullscreen
        // hides them, and the offsets follow the padding.
        if (sheetController()?.isSheetExpanded == true) {
            buttonsVisible = false
            y = 0f
            x = y
        } else {
            if (isFullscreen) buttonsVisible = false
            // With a top inset, the default action bar height is added on top of the bottom
            // padding. The controls are then moved up by y and sideways by half the top padding.
            y = if (hasTopInset()) {
                DisplayUtils.getDefaultActionBarHeight(requireContext()).toFloat() + builder.bottomPadding
            } else {
                builder.bottomPadding.toFloat()
            }
            x = builder.topPadding / 2f
        }

        // Hidden controls also stop taking clicks. A running animation is cancelled first, so the
        // newest target wins.
        toolsCardView?.isClickable = buttonsVisible
        toolsCardView?.animate()?.cancel()
        toolsCardView?.animate()
            ?.alpha(if (buttonsVisible) 1f else 0f)?.translationX(x)?.translationY(-y)?.start()

        cameraButton?.isClickable = buttonsVisible
        cameraButton?.animate()?.cancel()
        cameraButton?.animate()
            ?.alpha(if (buttonsVisible) 1f else 0f)?.translationX(x)?.translationY(-y)?.start()

        return builder.build()
    }

    /**
     * Returns what addView reports, or false when either view is missing. updateTemplateViews
     * treats true as the moment to apply the template and restore the page.
     */
    private fun showViewInProfile(view: View?, index: Int? = null): Boolean {
        if (view == null) {
            return false
        }
        return elevationProfileView?.addView(index ?: 0, view) ?: false
    }

    private fun isViewVisibleInProfile(view: View?): Boolean {
        if (view == null) {
            return false
        }
        return elevationProfileView?.containsView(view) ?: false
    }

    /**
     * Reads the saved page once and clears it. With no saved page and a closed drawer, the drawer
     * opens; a page of 0 or more opens the drawer and selects that page; -1 leaves the drawer as
     * it is.
     */
    private fun restorePageIndex() {
        val index = visibleElevationPageIndex
        visibleElevationPageIndex = null
        if (index == null && elevationProfileView?.isDrawerOpen == false) {
            elevationProfileView?.setDrawerOpen(true)
            return
        }
        // Example: a saved index of 2 opens the drawer and shows page 2; later calls see null.
        if (index != null && index >= 0) {
            if (elevationProfileView?.isDrawerOpen == false) {
                elevationProfileView?.setDrawerOpen(true)
            }
            elevationProfileView?.setPageIndex(index)
        }
    }

    /**
     * Create or update the Snackbar.
     *
     * @param snackbarText The text
     * @param keepVisible  Keep the snackbar on screen?
     * @return The (re)created snackbar.
     */
    private fun showSnackbar(snackbarText: String, keepVisible: Boolean): Snackbar? {
        val snackbarAnchorView: View?
        val sheetController = sheetController()
        // The anchor height is the default action bar height, or 0 while the sheet is expanded; it
        // is recomputed on every call.
        val actionBarHeight =
            if (sheetController?.isSheetExpanded == true) 0 else DisplayUtils.getDefaultActionBarHeight(
                requireContext()
            )
        // The first call builds the container and anchor; later calls only update text, duration
        // and offset through DeviceUtils.
        if (snackbar == null) {
            // Create a new snackbar view
            val contentView = view
            // Returns null, with no snackbar built, when the fragment has no view yet.
            if (contentView == null) {
                return null
            }
            // A full-size RelativeLayout is added to the fragment view's parent, with an anchor
            // TextView at its bottom. The snackbar therefore sits above the anchor's height.
            val parent = contentView.parent as ViewGroup
            val container = RelativeLayout(context)
            container.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val anchor = TextView(context)
            anchor.id = View.generateViewId()
            val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, actionBarHeight)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            anchor.layoutParams = layoutParams
            snackbarAnchorView = anchor
            container.addView(snackbarAnchorView)
            parent.addView(container)
            snackbarContainer = container
            // The snackbar is anchored to that view and given no elevation. dismissSnackbar
            // removes the whole container, so the next call builds it again.
            snackbar = DeviceUtils.createSnackbar(requireContext(), snackbarAnchorView, snackbarText, keepVisible, actionBarHeight)
            snackbar?.setAnchorView(snackbarAnchorView)
            snackbar?.view?.elevation = 0f
        } else {
            // Update existing snackbar
            snackbar?.let { DeviceUtils.updateSnackbar(it, snackbarText, keepVisible, actionBarHeight) }
        }
        return snackbar
    }

    /**
     * Unset the [Snackbar] view.
     */
    private fun dismissSnackbar() {
        // Both the snackbar and its container are dropped, so showSnackbar starts fresh next time
        // and no empty overlay stays in the parent.
        snackbar?.dismiss()
        snackbar = null
        snackbarContainer?.let { (it.parent as? ViewGroup)?.removeView(it) }
        snackbarContainer = null
    }

    /**
     * Two tabs, list and map; the map tab's tag is MODE_NAVIGATION_MAP, which tabTag also returns.
     */
    override fun createTabConfig(): ListItemCallback {
        val route = ListItem(
            R.string.list,
            R.drawable.ic_menu_list_group_b_24dp,
            "item_list"
        )

        val map = ListItem(
            R.string.map,
            R.drawable.ic_menu_map_group_b,
            MODE_NAVIGATION_MAP
        )

        val items = ArrayList<ListItem>()
        items.add(route)
        items.add(map)

        return ItemListCallbacks(this, items, items)
    }

    override val tabTag
        get() = MODE_NAVIGATION_MAP

    override fun setFullscreen(isFullscreen: Boolean) {
        super.setFullscreen(isFullscreen)

        // The camera button's tint changes only on large screens: grey in fullscreen, white
        // otherwise.
        if (!DeviceUtils.isLargeScreen(requireContext())) {
            return
        }

        cameraButton?.backgroundTintList = ContextCompat.getColorStateList(
            requireContext(),
            if (isFullscreen) R.color.oa_gray_3f else R.color.oa_white
        )
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        return NavigationActions.handleMenuItem(this, menuItem)
    }

    override fun usesBottomSheet(): Boolean = true

    override fun onAction(tag: String) {
        // Open dialogs are cleared before any command runs.
        DialogHelper.clearDialogs(context)

        // valueOf throws for a tag that is not a ServiceCommand name, so tags must come from
        // updateForState.
        when (TrackRecorderService.ServiceCommand.valueOf(tag)) {
            TrackRecorderService.ServiceCommand.START -> {
                startRecordingWithChecks()
            }

            TrackRecorderService.ServiceCommand.PAUSE -> {
                pauseRecording()
            }

            TrackRecorderService.ServiceCommand.STOP -> {
                stopRecording()
            }

            else -> { /* ignore */
            }
        }
    }

    /**
     * Start and connect to the [TrackRecorderService]
     */
    private fun bindTrackRecorderService() {
        // Starting the service before binding keeps it alive after unbinding until stopService is
        // called. BIND_AUTO_CREATE creates it if needed.
        activity?.let {
            val intent = Intent(it, TrackRecorderService::class.java)
            it.startService(intent)

            // Bind to the service
            it.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Disconnect from the [TrackRecorderService]
     */
    private fun unbindTrackRecorderService() {
        // Unbind
        activity?.unbindService(serviceConnection)

        // Stop the service if not recording
        trackRecorderService?.apply {
            // The listeners are removed before the reference is dropped, so no callbacks come from
            // the service while unbound.
            removeListener(this@TrackRecorderModuleFragment as DataCollector.Listener)
            removeRouteListener(this@TrackRecorderModuleFragment)

            // The service is stopped only when it is not recording, so a recording goes on after
            // the screen stops.
            if (!isRecording) {
                activity?.stopService(Intent(activity, TrackRecorderService::class.java))
            }
        }

        trackRecorderService = null
    }

    private fun updateTemplateUi() {
        // A mode that is not set counts as NONE for the title, the menu and the profile pages.
        val mode = trackingSettings.activeRecorderMode ?: TrackRecorder.TemplateMode.NONE
        updateTitleForMode(mode)
        updateMenuForMode(mode)
        updateTemplateViews(mode, currentTrack)
    }

    private fun updateTitleForMode(mode: TrackRecorder.TemplateMode) {
        setTitle(getString(if (mode == TrackRecorder.TemplateMode.NAVIGATION) R.string.nav_start_short else R.string.notification_channel_tracking))
    }

    /**
     * End or remove-template, report, TTS and waypoint items per mode. In every handled mode, the
     * waypoint item is visible only while recording is STARTED.
     */
    private fun updateMenuForMode(mode: TrackRecorder.TemplateMode) {
        val deleteMenuItem = toolbar?.menu?.findItem(R.id.item_delete_template)
        val reportMenuItem = toolbar?.menu?.findItem(R.id.item_send_report)
        val switchAudioItem = toolbar?.menu?.findItem(R.id.item_enable_navigation_tts)
        val createWaypointItem = toolbar?.menu?.findItem(R.id.item_create_waypoint)
        when (mode) {
            TrackRecorder.TemplateMode.NAVIGATION -> {
                deleteMenuItem?.title = getString(R.string.nav_end)
                deleteMenuItem?.isVisible = true
                reportMenuItem?.isVisible = true
                switchAudioItem?.isVisible = true
                createWaypointItem?.isVisible =
                    trackRecorderService?.recordingState == DataCollector.TrackingState.STARTED
            }

            TrackRecorder.TemplateMode.TEMPLATE -> {
                deleteMenuItem?.title = getString(R.string.remove_template)
                deleteMenuItem?.isVisible = true
                reportMenuItem?.isVisible = false
                switchAudioItem?.isVisible = false
                createWaypointItem?.isVisible =
                    trackRecorderService?.recordingState == DataCollector.TrackingState.STARTED
            }

            TrackRecorder.TemplateMode.NONE -> {
                deleteMenuItem?.isVisible = false
                reportMenuItem?.isVisible = false
                switchAudioItem?.isVisible = false
                createWaypointItem?.isVisible =
                    trackRecorderService?.recordingState == DataCollector.TrackingState.STARTED
            }

            else -> {}
        }
    }

    private fun updateTemplateViews(
        templateMode: TrackRecorder.TemplateMode,
        trackTemplatePair: TrackRecorder.TrackTemplatePair?
    ) {
        // In NAVIGATION mode, the first time the navigation page is added, the template is applied
        // and the saved page restored. Later calls apply the template only when it changed.
        if (templateMode == TrackRecorder.TemplateMode.NAVIGATION) {

            // Show elevation profile pager
            if (showViewInProfile(navigationInfoView)) {
                elevationProfileView?.setTemplate(trackTemplatePair?.template)
                restorePageIndex()
            } else {
                if (elevationProfileView?.template != trackTemplatePair?.template) {
                    elevationProfileView?.setTemplate(trackTemplatePair?.template)
                }
            }
        } else if (isViewVisibleInProfile(navigationInfoView)) {
            // When leaving navigation with the navigation page still in the pager, only the
            // template is cleared here.
            elevationProfileView?.setTemplate(null)
        }
    }

    /**
     * Each check can end the attempt: login, a one-time Huawei help page, location permission or
     * service, GPS provider, project bounds, then power saving or fix accuracy. Only an accurate
     * fix, or a device with no GPS provider, starts recording directly.
     */
    private fun startRecordingWithChecks() {
        UserFeatureGate.observeHasUser(this) { hasUser: Boolean ->
            if (!hasUser) {
                NavigationActions.showCommunityDialog(this, tag = "login_dialog")
                return@observeHasUser
            }

            // The help page is shown once, then suppressed in the store, and this start attempt
            // ends there.
            if (HuaweiUtils.isHuaweiDevice(requireContext())) {
                // Only show a warning if the dialog was not hidden
                val results: DialogSuppressionStore = DialogSuppressionStore(requireContext().applicationContext)
                if (results.shouldShowDialog("help_page_huawei_tracking")) {
                    NavigationActions.showKnowledgeConfig(
                        this,
                        KnowledgePageFragment.Config(
                            NavigationActions.HelpPage.HUAWEI_SETTINGS,
                            KnowledgePageFragment.Action.OPEN_HUAWEI_SETTINGS
                        )
                    )
                    results.suppressDialog("help_page_huawei_tracking")
                    return@observeHasUser
                }
            }
            // Without location permission or with location services off, the attempt ends
            // silently; the permission request comes back through onRequestPermissionsResult.
            if (!PermissionUtils.hasLocationPermission(this) || !PermissionUtils.isLocationEnabled(requireContext())) return@observeHasUser
            // A device without a GPS provider gets a toast and records anyway, skipping the bounds
            // and accuracy checks.
            if (!PermissionUtils.hasGpsProvider(context)) {
                Toast.makeText(context, R.string.no_build_in_GPS, Toast.LENGTH_LONG).show()
                startRecording()
                return@observeHasUser
            }
            val lastLocation = PermissionUtils.getLastKnownLocation(context)
            var accurateLocation = false
            // With no last location, the position counts as inside the bounds but not accurate,
            // which leads to the GPS dialog.
            val insideProjectBounds = if (lastLocation != null) {
                // A fix counts as accurate when it is under 15 000 ms old and its horizontal
                // accuracy is under 45 m; on API 26 and up, any reported vertical accuracy must
                // also be under 60 m. Example: 8 s old, 20 m, vertical 70 m is not accurate, so
                // the GPS dialog appears.
                if (Date().time - lastLocation.time < 15000
                    && lastLocation.hasAccuracy()
                    && lastLocation.accuracy < 45
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                            || !lastLocation.hasVerticalAccuracy()
                            || lastLocation.verticalAccuracyMeters < 60)
                ) {
                    accurateLocation = true
                }
                !GeoUtils.isOutsideMapBounds(context, lastLocation.asApiLocation())
            } else {
                true
            }
            if (!insideProjectBounds) {
                Toast.makeText(context, R.string.alert_trackrecorder_not_in_project_bounds, Toast.LENGTH_LONG).show()
                return@observeHasUser
            }

            val powerManager = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Power saving takes priority over accuracy; its dialog opens the settings, and
            // recording does not start from it.
            if (powerManager.isPowerSaveMode) {
                // Power save mode hinders the recording
                showIfAbsent(
                    AlertDialogFragment.newBuilder()
                        .title(getString(R.string.alert_power_saving_head))
                        .message(getString(R.string.alert_power_saving_text))
                        .positiveButton(getString(R.string.settings))
                        .neutralButton(getString(R.string.cancel))
                        .build(),
                    "power_save_dialog"
                )
            } else if (accurateLocation) {
                startRecording()
            } else {
                // GPS not accurate enough
                showIfAbsent(
                    AlertDialogFragment.newBuilder()
                        .title(getString(R.string.alert_nogps_head))
                        .message(getString(R.string.alert_nogps_text))
                        .positiveButton(getString(R.string.ok))
                        .negativeButton(getString(R.string.cancel))
                        .build(),
                    "gps_not_accurate_dialog"
                )
            }
        }
    }

    /**
     * These three do nothing while the service is unbound.
     */
    private fun startRecording() {
        trackRecorderService?.startRecording()
    }

    private fun pauseRecording() {
        trackRecorderService?.pauseRecording()
    }

    private fun stopRecording() {
        trackRecorderService?.stopRecording()
    }

    /**
     * Removes the template id and delete flag so the next applyArguments does not apply them
     * again, then has the service refresh tracking.
     */
    internal fun clearTemplateArguments() {
        arguments?.remove(EXTRA_TEMPLATE_ID)
        arguments?.remove(EXTRA_DELETE_TEMPLATE)
        trackRecorderService?.refreshTracking()
    }

    /**
     * Reads the one-shot arguments and attaches the service observers. It runs on every onResume,
     * but only after the service is bound.
     */
    internal fun applyArguments() {

        // Until the service is bound, the arguments stay untouched for a later call.
        val service = trackRecorderService ?: return

        // Unwrap arguments
        arguments?.getBundle("intent_data")?.let { nested ->
            arguments?.putAll(nested)
            arguments?.remove("intent_data")
        }

        val ooiId = arguments?.getString(OOI_ID)

        // A missing or non-TemplateMode value counts as NONE.
        val templateMode = arguments?.getSerializable(EXTRA_TEMPLATE_MODE) as? TrackRecorder.TemplateMode
            ?: TrackRecorder.TemplateMode.NONE

        val templateId = arguments?.getString(EXTRA_TEMPLATE_ID)

        // Missing boolean keys read as false.
        val deleteTemplate = arguments?.getBoolean(EXTRA_DELETE_TEMPLATE) ?: false

        val startDirectly = arguments?.getBoolean(EXTRA_START_DIRECTLY) ?: false

        // Use arguments only once
        arguments?.remove(EXTRA_START_DIRECTLY)

        // The template and start flags are removed after reading. OOI_ID stays, so each later call
        // passes the same id to getTrackingStatus.
        arguments?.remove(EXTRA_TEMPLATE_MODE)
        arguments?.remove(EXTRA_TEMPLATE_ID)
        arguments?.remove(EXTRA_DELETE_TEMPLATE)

        // Only used to choose the loading snackbar text.
        val navigationMode = startDirectly && templateMode == TrackRecorder.TemplateMode.NAVIGATION

        // The map applies the service's follow mode once the map interaction is available.
        withMapInteraction(object : ResultListener<MapBoxFragment.MapInteraction> {
            override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
                mapInteraction ?: return
                mapInteraction.applyState(safeViewLifecycleOwner, service.followMode)
            }
        })

        // Requested on every call, but observed only when the service or view owner changed.
        val trackAndTemplate = service.getTrackingStatus(ooiId, startDirectly)
        // Track emissions are batched over 1000 ms before they reach onChanged, on top of the
        // throttle in onTrackUpdated.
        // Observers are added once per service and view lifecycle; later calls reuse them.
        val observe = observedService !== service || observedOwner !== safeViewLifecycleOwner
        // Stored right after the comparison, so later calls with the same pair attach nothing new.
        observedService = service
        observedOwner = safeViewLifecycleOwner
        if (observe) trackAndTemplate.observeBatched(safeViewLifecycleOwner, 1000L, this)

        // Create or remove template
        templateId?.let { service.startFromTemplate(templateMode, it, deleteTemplate) }

        // Despite its name, this stream delivers edit events. EDIT_TRACK opens the track editor
        // for the current track, if one is stored.
        if (observe) service.trackingState.observe(safeViewLifecycleOwner, { editEvent ->
            if (editEvent != null) {
                when (editEvent) {
                    TrackRecorder.EditEvent.EDIT_TRACK -> {
                        currentTrack?.track?.let { track ->
                            // Open the track editor
                            navigator().navigate(
                                EditTrackFragment.newInstance(
                                    track, EditTrackFragment.Origin.TRACK_RECORDER
                                ), null
                            )
                        }
                    }

                    else -> {
                        // ignore
                    }
                }
            }
        })

        // BUSY shows a loading snackbar that stays visible; IDLE removes it; ERROR or a null state
        // shows an error snackbar whose reload action dismisses it and clears the tracking.
        if (observe) service.locationStatus.observe(safeViewLifecycleOwner, { loadState ->
            if (loadState != null) {
                when (loadState) {
                    MapSnippetViewModel.LoadState.BUSY -> {
                        showSnackbar(
                            if (navigationMode) getString(R.string.nav_loading_navigation_template)
                            else getString(R.string.nav_loading_template), true
                        )
                        navigationCallback()?.onNavigationChanged()
                    }

                    MapSnippetViewModel.LoadState.IDLE -> {
                        dismissSnackbar()
                        navigationCallback()?.onNavigationChanged()
                    }

                    MapSnippetViewModel.LoadState.ERROR -> {
                        showSnackbar(getString(R.string.nav_loading_error), false)
                        navigationCallback()?.onNavigationChanged()
                        snackbar?.setAction(R.string.action_try_reload) { view: View? ->
                            dismissSnackbar()
                            service.clearTracking()
                        }
                    }

                    else -> {
                        // ignore
                    }
                }
            } else {
                showSnackbar(getString(R.string.nav_loading_error), false)
                navigationCallback()?.onNavigationChanged()
                snackbar?.setAction(R.string.action_try_reload) { view: View? ->
                    dismissSnackbar()
                    service.clearTracking()
                }
            }
        })

        // Every follow mode change from the service is passed to the map once the map interaction
        // is available.
        if (observe) service.followMode.observe(safeViewLifecycleOwner, { trackingMode ->
            withMapInteraction(object : ResultListener<MapBoxFragment.MapInteraction> {
                override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
                    mapInteraction ?: return
                    mapInteraction.setTrackingMode(trackingMode)
                }
            })
        })
    }

    /**
     * An image snippet that belongs to the current track opens the image viewer at that image. Any
     * other snippet falls through to the base behavior.
     */
    override fun onMapSnippetSelected(fragment: MapFragment, snippet: OoiSnippet) {
        // Special behavior
        val track = currentTrack?.track
        val images = track?.images
        if (track != null && images?.isNotEmpty() == true) {
            // A track has been selected, do we have an image selected?
            if (snippet.type == OoiType.IMAGE) {
                // Matches by id; -1 means the image is not in this track.
                val index = track.images.indexOfFirst { it.id == snippet.id }
                if (index != -1) {
                    // Open image viewer
                    navigator().navigate(ImageViewerFragment.newInstance(track.images, index), null)
                    return
                }
            }
        }
        // Default behavior
        super.onMapSnippetSelected(fragment, snippet)
    }

    /**
     * Waypoint snippets get an edit action instead of the default view; all other snippets use the
     * base view.
     */
    override fun getMapSnippetView(fragment: MapFragment, snippet: OoiSnippet): View? {
        if (snippet.type == OoiType.OTHER && (snippet as? OtherSnippet)?.data?.type == OtherSnippetData.Type.WAYPOINT) {
            val layout = DeviceUtils.createListLayout(requireContext())
            val action = DeviceUtils.createActionView(
                requireContext(), R.string.edit
            )
            // Tapping the action clears the map snippet and opens the edit dialog for the path
            // segment whose point is closest to the waypoint. The dialog's results come back
            // through onSave or onDelete.
            action.setOnClickListener(View.OnClickListener {
                mapContent.clearSnippet()
                val segments = currentTrack?.track?.path?.segments
                val waypoint = (snippet as? OtherSnippet)?.data?.let {
                    (it as? WaypointSnippetData)?.waypoint
                }
                if (waypoint != null && segments != null) {
                    // Segment closest to the waypoint
                    val nearestSegment = segments.minByOrNull { node -> node.point.distanceTo(waypoint.point) }
                    // With no path segments, or an empty list, no dialog opens.
                    nearestSegment?.id?.let {
                        showIfAbsent(
                            WaypointEditDialog.newInstance(
                                WaypointEditDialog.Origin.TRACKRECORDER,
                                it,
                                waypoint.title,
                                waypoint.description,
                                waypoint.icon.name
                            ), "waypoint_bottom_sheet_dialog"
                        )
                    }
                }
            })
            layout.addView(action)
            return layout
        }

        return super.getMapSnippetView(fragment, snippet)
    }

    /**
     * The search bar shows loading only while the suggestions are visible and their fragment is
     * not hidden.
     */
    override fun onSuggestVisibilityChanged(fragment: SuggestFragment, visible: Boolean) {
        searchFragment?.setLoading(visible && !fragment.isHidden)
    }

    fun isMapSheetCollapsible(): Boolean {
        return false
    }

    /**
     * Called by the waypoint dialog. A null segment id means a new waypoint on the service's
     * current segment; if there is none, nothing is saved.
     */
    override fun onSave(
        fragment: WaypointEditDialog,
        segmentId: String?,
        title: String,
        icon: WaypointIcon,
        description: String?
    ) {
        val targetSegmentId = segmentId ?: trackRecorderService?.getCurrentSegment()?.id
        if (targetSegmentId != null) {
            trackRecorderService?.addWaypoint(
                targetSegmentId,
                title,
                icon,
                description
            )
        }
    }

    /**
     * Removes the waypoint on the given segment through the service; nothing happens while
     * unbound.
     */
    override fun onDelete(fragment: WaypointEditDialog, segmentId: String) {
        trackRecorderService?.removeWaypoint(segmentId)
    }

    override fun onSearchBarAction(fragment: SearchBarFragment?, action: SearchBarFragment.SearchAction?) {
        // No child transactions run once the state is saved.
        if (!fragmentTransactionAllowed) return
        when (action) {
            SearchBarFragment.SearchAction.MENU -> {
                // With no suggestions open, the menu button asks for the app menu; otherwise it
                // pops the whole child back stack.
                if (0 == childFragmentManager.backStackEntryCount) {
                    // Show menu
                    navigationCallback()?.onMenuRequested()
                } else {
                    // Close
                    childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }

            SearchBarFragment.SearchAction.OPEN -> {
                // Show suggest fragment
                suggestFragment?.let { f ->
                    if (0 == childFragmentManager.backStackEntryCount) {
                        // The results are cleared only when opening from an empty stack, so
                        // re-opening keeps the earlier results.
                        f.clearResults()
                    }

                    // The suggestions are shown and pushed as "suggest_fragment", so back or CLOSE
                    // hides them again.
                    childFragmentManager
                        .beginTransaction()
                        .show(f)
                        .addToBackStack("suggest_fragment")
                        .commit()
                }
            }

            // Pops up to and including the suggestion entry.
            SearchBarFragment.SearchAction.CLOSE -> {
                childFragmentManager.popBackStack("suggest_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }

            else -> { /* ignore */
            }
        }
    }

    /**
     * The base handler runs first; then the dialog tag picks the branch. Tags with no branch here
     * get only the base behavior.
     */
    override fun onButtonClicked(fragment: AlertDialogFragment, which: Int) {
        super.onButtonClicked(fragment, which)
        if ("camera_not_logged_in_dialog" == fragment.tag) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                NavigationActions.showCommunityDialog(this, tag = "login_dialog")
            }
        } else if ("gps_not_accurate_dialog" == fragment.tag) {
            // Confirming the inaccurate-GPS dialog starts recording despite the fix quality.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                trackRecorderService?.startRecording()
            }
        } else if ("power_save_dialog" == fragment.tag) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Open settings
                if (HuaweiUtils.isHuaweiManufacturer()) {
                    // Huawei devices get their own settings screen, or general settings when no
                    // such intent exists; other devices get the battery saver settings.
                    val intent = HuaweiUtils.getHuaweiSettingsIntent(requireContext())
                    startActivity(intent ?: Intent(Settings.ACTION_SETTINGS))
                } else {
                    // Open power saving settings
                    startActivity(Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS))
                }
            }
        } else if ("proceed_with_tracking_dialog" == fragment.tag) {
            // The negative button of the proceed dialog stops recording; the positive button keeps
            // it running.
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                stopRecording()
            }
        }
    }

    /**
     * Forwards to onQueryChanged, which passes the text to the suggestion list.
     */
    fun onSearchTextChanged(fragment: SearchBarFragment?, query: String) {
        onQueryChanged(fragment, query)
    }

    /**
     * A null query is passed to the suggestion list as is.
     */
    override fun onQueryChanged(fragment: SearchBarFragment?, query: String?) {
        suggestFragment?.search(query)
    }

    /**
     * Coordinate and place suggestions collapse the search, switch to the map tab and hand the
     * suggestion to a map-interaction listener.
     */
    override fun onCoordinateSuggested(fragment: SuggestFragment?, suggestion: CoordinateSuggestion) {
        searchFragment?.collapse()
        navigationView.select(MODE_NAVIGATION_MAP, true)
        withMapInteraction(CoordinateSuggestionListener(suggestion))
    }

    override fun onLocationSuggested(fragment: SuggestFragment?, suggestion: LocationSuggestion) {
        searchFragment?.collapse()
        navigationView.select(MODE_NAVIGATION_MAP, true)
        withMapInteraction(LocationSuggestionListener(suggestion))
    }

    /**
     * Choosing a text suggestion searches again with its title.
     */
    override fun onSearchSuggested(fragment: SuggestFragment?, suggestion: SearchSuggestion) {
        onSearchTextChanged(searchFragment, suggestion.title)
    }

    /**
     * An object suggestion navigates to the content built from it.
     */
    override fun onOoiSuggested(fragment: SuggestFragment?, suggestion: OoiSuggestion) {
        val content = ContentRequests.fromSuggestion(suggestion)
        navigator().navigate(content, null)
    }

    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
        // not used
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        // not used
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        // not used
    }

    /**
     * Fades the tools card and the camera button in or out when the elevation profile changes.
     */
    class ElevationProfileListener(private val fragment: TrackRecorderModuleFragment) :
        OoiElevationProfileView.DefaultProfileListener(fragment) {

        /**
         * The controls fade out when the profile opens and fade back in when it closes, before the
         * default handling.
         */
        override fun onProfileOpened() {
            animateControls(false)
            super.onProfileOpened()
        }

        override fun onProfileClosed() {
            animateControls(true)
            super.onProfileClosed()
        }

        /**
         * Only in landscape and outside multi-window; in other layouts the controls are left
         * alone.
         */
        private fun animateControls(visible: Boolean) {
            val context = fragment.requireContext()
            if (DeviceUtils.isLandscape(context)) {
                val activity = fragment.requireActivity()
                if (!DeviceUtils.isInMultiWindow(activity)) {
                    // requireNoNulls throws if either view is null, so both the tools card and the
                    // camera button must exist when the profile opens or closes in landscape.
                    val views = arrayOf<View?>(fragment.toolsCardView, fragment.cameraButton).requireNoNulls()
                    for (view in views) {
                        // The views are made visible first, so a fade-in is actually seen; the
                        // animation listener handles the end of the fade.
                        view.visibility = View.VISIBLE
                        view.animate().setDuration(200L).alpha(if (visible) 1f else 0f)
                            .setListener(HideOnAnimationEndListener(view, visible))
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Tag of the map tab; tabTag and the suggestion handlers use it to select the map.
         */
        const val MODE_NAVIGATION_MAP = "navigation_item_map"

        /**
         * Argument keys read by applyArguments; the template and start keys are removed after use.
         */
        const val EXTRA_TEMPLATE_MODE = "template_mode"
        const val EXTRA_TEMPLATE_ID = "template_id"
        const val EXTRA_DELETE_TEMPLATE = "delete_template"
        const val EXTRA_START_DIRECTLY = "start_directly"

        /**
         * Camera
         */
        private const val REQUEST_CAMERA = 1

        /**
         * Instance state
         */
        private const val IMAGE_URI = "image_uri"
        /**
         * Stores -1 for a closed drawer, otherwise the page index.
         */
        private const val STATE_VISIBLE_ELEVATION_PROFILE_PAGER_INDEX = "state_visible_elevation_profile_page_index"
        /**
         * Used both as an argument key and as an instance-state key.
         */
        private const val OOI_ID = "ooi_id"

        /**
         * Builds the arguments. Without a template id, the mode is NONE; with a template id and a
         * null mode, it is NAVIGATION; otherwise the given mode is used. NAVIGATION falls back to
         * TEMPLATE when navigation is disabled. Example: template id "t", mode null, navigation
         * disabled gives NAVIGATION, then TEMPLATE.
         */
        @JvmStatic
        fun createFragment(
            context: Context, ooiId: String? = null,
            mode: TrackRecorder.TemplateMode? = TrackRecorder.TemplateMode.NONE,
            templateId: String? = null, deleteTemplate: Boolean = false, startDirectly: Boolean = false
        ): TrackRecorderModuleFragment {
            val templateMode = mode ?: TrackRecorder.TemplateMode.NONE
            val recorderMode = when {
                templateId == null -> TrackRecorder.TemplateMode.NONE
                mode == null -> TrackRecorder.TemplateMode.NAVIGATION
                else -> templateMode
            }
            // Fall back to TemplateMode.TEMPLATE when navigation is not available
            val tempMode = if (LayoutUtils.isNavigationEnabled(context) || recorderMode !== TrackRecorder.TemplateMode.NAVIGATION) recorderMode else TrackRecorder.TemplateMode.TEMPLATE
            val args = Bundle()
            // The delete flag below is stored as true only when a template id is present, so a
            // delete never runs without a target.
            args.putString(OOI_ID, ooiId)
            args.putSerializable(EXTRA_TEMPLATE_MODE, tempMode)
            args.putString(EXTRA_TEMPLATE_ID, templateId)
            // Use only for deleteTemplate = true and valid templateId
            args.putBoolean(EXTRA_DELETE_TEMPLATE, deleteTemplate && templateId != null)
            args.putBoolean(EXTRA_START_DIRECTLY, startDirectly)
            return TrackRecorderModuleFragment().apply {
                arguments = args
            }
        }

        /**
         * All defaults apply: no track id, NONE mode, no template, no delete and no direct start.
         */
        @JvmStatic
        fun newInstance(context: Context): TrackRecorderModuleFragment {
            return createFragment(context)
        }

    } // companion

} // class TrackRecorderModuleFragment
