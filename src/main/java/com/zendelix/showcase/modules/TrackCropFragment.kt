/*
 * Lets the user shorten a track by dragging the two thumbs of a range bar. Each thumb index is
 * turned into a fraction from 0 to 1 of the view model's samples, and those fractions go to both
 * the elevation profile and the view model. The view model's track LiveData drives showTrack,
 * which fills in the distance and time labels and the map features. Its cropState drives the
 * loading view, which in turn shows or hides the controls. Back, finish and menu actions open
 * dialogs tagged with the TAG_* constants, and onClick routes the chosen button by that tag.
 * onCreate must run before onCreateView, because the range bar's tick count is read from the view
 * model.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.map.icon.MapFeature
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.formatting.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.rangebar.RangeBar
import com.zendelix.framework.views.rangebar.RangeBarListener
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.membership.colorized
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapOptions
import com.zendelix.showcase.map.icon.FeatureFactory
import com.zendelix.showcase.map.icon.GeoJsonType
import com.zendelix.showcase.settings.DialogSuppressionStore
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.viewmodel.TrackCropViewModel

/**
 * Tool to crop/shorten a recorded track. Supports interactive cropping on an elevation
 * profile and on a map.
 *
 * The ooiId must point to a track.
 */
class TrackCropFragment : BaseModuleFragment(), Toolbar.OnMenuItemClickListener, Observer<Track?>, RangeBarListener, AlertDialogFragment.OnButtonClickListener {

    /**
     * Created and initialized in onCreate. Every later callback reads the sample count, cut times,
     * track and pending-crop state from it.
     */
    private lateinit var viewModel: TrackCropViewModel

    /**
     * Comes from the "ooi_id" argument, which newInstance always sets.
     */
    private lateinit var trackId: String

    private lateinit var formatter: FormatterFactory

    /**
     * Created in onCreateView. It records whether the first-launch dialog has been turned off,
     * using the same key that onClick passes to suppressDialog.
     */
    private var settings: DialogSuppressionStore? = null

    private var distanceView: TextView? = null

    private var startTimeView: TextView? = null

    private var endTimeView: TextView? = null

    private var loadingStateView: LoadingStateView? = null

    private var elevationProfileView: OoiElevationProfileView? = null

    private var rangeBar: RangeBar? = null

    private var distanceLayout: LinearLayout? = null

    private var distanceContainer: RelativeLayout? = null

    private var timeRangeContainer: RelativeLayout? = null

    /**
     * Starts disabled and is enabled only while at least one thumb is away from its end of the
     * bar.
     */
    private var cropButton: StandardButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        // Fails fast if the fragment was built without newInstance, or without the "ooi_id"
        // argument.
        trackId = args?.getString("ooi_id")
            ?: throw IllegalArgumentException("Must not be started without OOI_ID parameter")

        formatter = FormatterFactory.of(requireContext())

        viewModel = ViewModelProvider(this).get(TrackCropViewModel::class.java)
        viewModel.initialize(trackId, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Controls stay hidden until the first cropState value arrives.
        setLoadingState(LoadingStateView.LoadingState.BUSY)

        // This fragment is the Observer for the track, so each new value reaches onChanged and
        // then showTrack.
        viewModel.asLiveData().observe(viewLifecycleOwner, this)

        viewModel.cropState.observe(viewLifecycleOwner, object : Observer<TrackCropViewModel.CropState?> {
            override fun onChanged(cropStatus: TrackCropViewModel.CropState?) {
                // A null crop state counts as a failure and shows the error state with the reload
                // action. Any non-null state returns to IDLE and shows the controls.
                if (cropStatus == null) {
                    setLoadingState(LoadingStateView.LoadingState.ERRONEOUS)
                } else {
                    setLoadingState(LoadingStateView.LoadingState.IDLE)
                }
            }
        })

        viewModel.getNavigationEvents().observe(viewLifecycleOwner, object : Observer<EditOoiViewModel.NavigationEvent?> {
            override fun onChanged(navigationEvent: EditOoiViewModel.NavigationEvent?) {
                when (navigationEvent) {
                    // finish() checks isCropPending again, so if the view model still reports a
                    // pending crop, the exit dialog appears instead of leaving.
                    EditOoiViewModel.NavigationEvent.CLOSE_SAVED -> {
                        finish()
                    }
                    // A null event is ignored. Any event other than CLOSE_SAVED is only logged.
                    null -> {}
                    else -> {
                        Logger.debug(this@TrackCropFragment::class.java.name, "Skip navigation event $navigationEvent")
                    }
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_track_cropping_module, inflater, container)
        // The toolbar is also kept in this.toolbar, because onIndexChangeListener later inflates
        // or clears its menu.
        setToolbar(layoutHolder.findView<View>(R.id.app_bar_start)?.findViewById<Toolbar>(R.id.toolbar)
            .also { this.toolbar = it })

        distanceView = layoutHolder.findView(R.id.crop_distance)
        distanceLayout = layoutHolder.findView(R.id.llDistance)

        startTimeView = layoutHolder.findView(R.id.crop_time_start)
        endTimeView = layoutHolder.findView(R.id.crop_time_end)

        loadingStateView = layoutHolder.findView(R.id.loading_state)

        elevationProfileView = layoutHolder.findView<OoiElevationProfileView>(R.id.elevation_profile_view)
            ?.apply {
                setSimplificationEnabled(false)
            }

        cropButton = layoutHolder.findView(R.id.crop_track_button)
        distanceContainer = layoutHolder.findView(R.id.container_distance)
        timeRangeContainer = layoutHolder.findView(R.id.container_timerange)
        rangeBar = layoutHolder.findView<RangeBar>(R.id.crop_track_range)
            .also { rangeBar ->
                rangeBar?.run {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // On Android 10 and later, this stops the system's force-dark mode from
                        // recoloring the custom colors set below.
                        isForceDarkAllowed = false
                    }

                    setOnRangeBarChangeListener(this@TrackCropFragment)

                    connectingLineColor = ContextCompat.getColor(context, R.color.oa_map_position_color)

                    barColor = ContextCompat.getColor(context, R.color.oa_gray_6f)

                    // There is one tick per sample, so thumb indices run from 0 to sampleCount -
                    // 1. This matches the divisor in onIndexChangeListener and the range in
                    // resetCropRange.
                    tickCount = viewModel.sampleCount

                    // A height of zero hides the tick marks while keeping the thumbs snapping to
                    // sample indices.
                    tickHeight = 0.0f

                    connectingLineWeight = DisplayUtils.dpToPx(context, 1.0f)
                    barWeight = DisplayUtils.dpToPx(context, 1.5f)

                    val thumbColor: Int
                    val labelColor: Int
                    // The thumb and its label use contrasting colors. In dark mode the thumb is
                    // light gray with black text; otherwise it is dark gray with light text.
                    if (DeviceUtils.isDarkModeEnabled(requireContext())) {
                        thumbColor = ContextCompat.getColor(context, R.color.oa_gray_e7)
                        labelColor = ContextCompat.getColor(context, R.color.oa_black)
                    } else {
                        thumbColor = ContextCompat.getColor(context, R.color.oa_gray_27)
                        labelColor = ContextCompat.getColor(context, R.color.oa_gray_e7)
                    }
                    thumbColorNormal = thumbColor
                    thumbColorPressed = thumbColor

                    thumbRadius = DisplayUtils.dpToPx(context, 4f)
                    // The left thumb shows the text "S". The right thumb shows the finish icon
                    // tinted with the same label color.
                    setThumbText("S", labelColor)
                    rightThumb = BitmapFactory.decodeResource(resources, R.drawable.ic_sign_finish).colorized(labelColor)

                    isLabelsVisible = false
                }
            }

        settings = DialogSuppressionStore(requireActivity().applicationContext)

        // Reload only switches to BUSY and stops the view model. A new cropState value is needed
        // to leave BUSY again.
        loadingStateView?.setOnReloadClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setLoadingState(LoadingStateView.LoadingState.BUSY)
                viewModel.stop()
            }
        })

        cropButton?.isEnabled = false
        cropButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                saveCrop()
            }
        })

        // TouchBlocker consumes every touch on the distance layout, so touches are not passed to
        // views behind it.
        distanceLayout?.setOnTouchListener(TouchBlocker)

        // The hint is shown only on first creation. After a state restore the dialog is not added
        // a second time.
        if (savedInstanceState == null) {
            if (settings?.shouldShowDialog("crop_track_first_launch_dialog") == true) {
                val builder = AlertDialogFragment.newBuilder()
                    .setTitle(resources.getString(R.string.track_crop))
                    .setMessage(resources.getString(R.string.alert_cropping_firstlaunch_text))
                    .setPositiveButton(getString(R.string.ok))
                    .setCheckbox(true)
                    .setCheckboxText(resources.getString(R.string.notShowAnymore))
                    .setCancelable(true)
                    .setCancelableOnTouchOutside(true)
                showDialog(builder.build(), TAG_ALERT_DIALOG_CROP_TRACK_FIRST_LAUNCH)
            }
        }

        setFragmentContainer(layoutHolder.findView(R.id.fragment_container_list))

        return layoutHolder.containerView
    }

    override fun getMapOptions(): MapOptions {
        val mapOptionsBuilder = super.getMapOptions().toBuilder()

        // This call has a side effect: it also adjusts the elevation profile's top inset for the
        // activity.
        elevationProfileView?.let { DeviceUtils.adjustTopInset(requireActivity(), it) }

        // Rotation, tilt and the compass are turned off and zoom is limited to 4–8. The bottom
        // padding grows by the distance bar's height, which is 0 before layout. For example, a 120
        // px bar plus 40 px of base padding gives 160.
        return mapOptionsBuilder
            .setCompassEnabled(false)
            .setRotateEnabled(false)
            .setTiltEnabled(false)
            .setMinZoom(4)
            .setMaxZoom(8)
            .setBottomPadding((distanceLayout?.height ?: 0) + mapOptionsBuilder.bottomPadding)
            .build()
    }

    private fun saveCrop() {
        viewModel.saveCrop()
    }

    // region OnMenuItemClickListener

    override fun onMenuItemClick(item: MenuItem): Boolean =
        when (item.itemId) {
            // This only asks for confirmation. The reset itself happens in onClick when the
            // positive button is pressed.
            R.id.crop_track_reset -> {
                showDialog(
                    AlertDialogFragment.newBuilder()
                        .setMessage(getString(R.string.undo_crop_alert))
                        .setPositiveButton(getString(R.string.yes))
                        .setNegativeButton(getString(R.string.no))
                        .build(),
                    TAG_ALERT_DIALOG_RESET_CROP
                )
                true
            }
            else -> {
                // Returning false lets other handlers process menu items that this fragment does
                // not know.
                false
            }
        }

    // endregion

    //region private loading states

    private fun setLoadingState(state: LoadingStateView.LoadingState) {
        // BUSY and ERRONEOUS hide the controls with INVISIBLE rather than GONE, so they keep their
        // space. Only the IDLE states show them.
        loadingStateView?.setState(state)

        when (state) {
            LoadingStateView.LoadingState.IDLE, LoadingStateView.LoadingState.IDLE_MESSAGE -> {
                setControlsVisibility(View.VISIBLE)
            }
            LoadingStateView.LoadingState.BUSY, LoadingStateView.LoadingState.BUSY_MESSAGE -> {
                setControlsVisibility(View.INVISIBLE)
            }
            LoadingStateView.LoadingState.ERRONEOUS, LoadingStateView.LoadingState.ERRONEOUS_MESSAGE -> {
                setControlsVisibility(View.INVISIBLE)
            }
            else -> {}
        }
    }

    private fun setControlsVisibility(visibility: Int) {
        cropButton?.visibility = visibility
        distanceContainer?.visibility = visibility
        timeRangeContainer?.visibility = visibility
        rangeBar?.visibility = visibility
    }

    // endregion

    // region AlertDialogFragment.OnButtonClickListener

    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        // The dialog is dismissed first. The button is then dispatched according to the tag the
        // dialog was shown with.
        fragment.dismiss()

        when (fragment.tag) {
            TAG_ALERT_DIALOG_RESET_CROP -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    resetCropRange()
                }
            }
            TAG_ALERT_DIALOG_EXIT -> {
                when (which) {
                    // Yes saves and No discards by leaving. Cancel is the neutral button, so it
                    // only closes the dialog.
                    DialogInterface.BUTTON_POSITIVE -> saveCrop()
                    DialogInterface.BUTTON_NEGATIVE -> navigateBack()
                }
            }
            TAG_ALERT_DIALOG_CROP_TRACK_FIRST_LAUNCH -> {
                // Only a checked "do not show again" box stores the suppression. Plain dismissal
                // keeps the hint for next time.
                if (fragment.checkboxChecked) {
                    settings?.suppressDialog("crop_track_first_launch_dialog")
                }
            }
        }
    }

    // endregion

    private fun resetCropRange() {
        // Both thumbs go back to the ends of the bar before the view model drops its crop range.
        rangeBar?.setIndexRange(0, viewModel.sampleCount - 1)
        viewModel.reset()
    }

    // region BaseFragment

    override fun onBackPressed(): Boolean {
        // Returns true when back is handled. If the base class does not handle it but a crop is
        // pending, the exit dialog is shown and the back press is consumed.
        return super.onBackPressed() || hasUnsavedChanges()
    }

    private fun hasUnsavedChanges(): Boolean {
        // This check has a side effect: when a crop is pending it also shows the exit dialog. A
        // true result tells callers to stay on screen.
        val hasChanges = viewModel.isCropPending()
        if (hasChanges) {
            showDialog(
                AlertDialogFragment.newBuilder()
                    .setMessage(getString(R.string.alert_discard_changes))
                    .setPositiveButton(getString(R.string.yes))
                    .setNegativeButton(getString(R.string.no))
                    .setNeutralButton(getString(R.string.cancel))
                    .build(),
                TAG_ALERT_DIALOG_EXIT
            )
        }
        return hasChanges
    }

    // endregion

    // region BaseDetailFragment

    fun isMapDragEnabled(): Boolean {
        return false
    }

    override fun onMapClick(fragment: MapFragment, point: LatLng): Boolean {
        // Always returns true, so every map click is reported as handled.
        return true
    }

    // endregion

    // region BaseModuleFragment

    override fun createNavigationView(): NavigationAdapter {
        val navigationItems = ArrayList<NavigationItem>()

        navigationItems.add(
            NavigationItem(
                R.string.list,
                R.drawable.ic_menu_list_group_b_24dp,
                NAVIGATION_ITEM_MAP
            )
        )

        navigationItems.add(
            NavigationItem(
                R.string.map,
                R.drawable.ic_menu_map_group_b,
                NAVIGATION_ITEM_MAP
            )
        )

        // Selecting an item in this adapter does nothing.
        return TrackCropNavigation(navigationItems, navigationItems)
    }

    /**
     * The tab tag is always the map item's tag.
     */
    override val tabTag: String?
        get() = NAVIGATION_ITEM_MAP

    // endregion

    // region NavigationItemListener

    private inner class TrackCropNavigation(list: ArrayList<NavigationItem>, list2: List<NavigationItem>) : NavigationAdapter(list2) {
        override fun onItemSelected(item: NavigationItem) {}
    }

    // endregion

    // region BaseFragment

    fun finish() {
        // Leaves directly only when nothing is pending. Otherwise the exit dialog decides between
        // saving and discarding.
        if (!hasUnsavedChanges()) {
            navigateBack()
        }
    }

    // endregion

    fun showTrack(track: Track?) {
        if (track != null) {
            // The profile is bound to the view model's track rather than the argument, and is
            // skipped while that track is null.
            viewModel.track?.let { elevationProfileView?.bind(oa, OAGlide.with(this), formatter, it) }
            // The length is truncated to an Int, and 0 is shown when the metrics or the length are
            // missing.
            distanceView?.text = formatter.createDistanceFormatter().formatValue(track.metrics?.length?.toInt() ?: 0)
            // The cut times are milliseconds (differences of the recorded points' location times); the formatter takes seconds.
            startTimeView?.text = formatter.createValueFormatter().format(viewModel.cutStartTime / 1000L).format()
            endTimeView?.text = formatter.createValueFormatter().format(viewModel.cutEndTime / 1000L).format()

            // A null feature list becomes an empty mutable list, so the path template can still be
            // appended to it.
            val trackFeatures = FeatureFactory.create(
                requireContext(),
                track,
                GeoJsonType.GEOJSON_TRACKING,
                true
            )?.toMutableList() ?: mutableListOf()

            // Features built from the view model track's path are drawn in addition to the track's
            // own features.
            viewModel.track?.path?.let {
                trackFeatures.addAll(FeatureFactory.createTemplate(it.asGeoJson()))
            }

            // A single entry maps the track to all of its features. The track's bounding box is
            // passed along with it.
            val featureMap = mapOf<OoiDetailed, List<MapFeature>?>(track to trackFeatures.toList())
            getMapController().setDetailedData(featureMap, track.bbox)

        } else {
            // A null track switches to the error state, which also hides the controls.
            setLoadingState(LoadingStateView.LoadingState.ERRONEOUS)
        }
    }

    // region RangeBarListener

    override fun onChanged(track: Track?) {
        showTrack(track)
    }

    override fun onIndexChangeListener(rangeBar: RangeBar, leftThumbIndex: Int, rightThumbIndex: Int) {
        // Indices are scaled by sampleCount - 1. For example, with 101 samples, thumbs at 25 and
        // 80 give 0.25 and 0.80.
        val newMin = leftThumbIndex.toDouble() / (viewModel.sampleCount.toDouble() - 1)
        val newMax = rightThumbIndex.toDouble() / (viewModel.sampleCount.toDouble() - 1)
        // With 101 samples, thumbs at 0 and 100 count as uncropped: the button is disabled and the
        // reset menu is removed. Any other position enables both.
        if (leftThumbIndex > 0 || rightThumbIndex < viewModel.sampleCount - 1) {
            cropButton?.isEnabled = true
            toolbar?.run {
                // The menu is inflated only while it is empty, so repeated thumb moves do not add
                // duplicate items.
                if (menu?.size() == 0) {
                    toolbar?.inflateMenu(R.menu.crop_track_menu)
                    toolbar?.setOnMenuItemClickListener(this@TrackCropFragment::onMenuItemClick)
                }
            }
        } else {
            cropButton?.isEnabled = false
            toolbar?.menu?.clear()
        }
        // The profile and the view model receive the same fractions, so the highlighted range
        // matches the range that will be saved.
        elevationProfileView?.setDistanceRange(newMin, newMax)
        viewModel.setCropRange(newMin, newMax)
    }

    // endregion

    private object TouchBlocker : View.OnTouchListener {
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            // Always consumes the event, so the touched view passes nothing on.
            return true
        }
    }

    companion object {
        /**
         * The TAG_* values are the tags given to showDialog and compared against fragment.tag in
         * onClick. Each one must stay distinct.
         */
        private const val NAVIGATION_ITEM_MAP = "navigation_item_map"
        private const val TAG_ALERT_DIALOG_EXIT = "TAG_ALERT_DIALOG_EXIT"
        /**
         * This dialog tag is separate from the "crop_track_first_launch_dialog" key used in the
         * settings store.
         */
        private const val TAG_ALERT_DIALOG_CROP_TRACK_FIRST_LAUNCH = "TAG_ALERT_DIALOG_CROP_TRACK"
        private const val TAG_ALERT_DIALOG_RESET_CROP = "TAG_ALERT_DIALOG_RESET"

        /**
         * This is the factory method to be used to instantiate this fragment properly.
         *
         * @param tourId The id of the track that should be cropped.
         * @return The new fragment ready to use.
         */
        fun newInstance(tourId: String): TrackCropFragment =
            TrackCropFragment().apply {
                arguments = Bundle().apply {
                    // The module title is passed as a string resource id. The track id goes under
                    // "ooi_id", which onCreate requires.
                    putInt("module_title_id", R.string.track_crop)
                    putString("ooi_id", tourId)
                }
            }
    }
}
