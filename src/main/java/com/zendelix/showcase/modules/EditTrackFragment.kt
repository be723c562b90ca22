/*
 * Provides the edit screen for a recorded or imported track. It handles the short description,
 * category, publish state, crop undo and conversion into a route. Field edits go through
 * viewModel.edit, and each loaded track comes back through onOoiLoaded, which refreshes the views
 * and stores it in track. Conversion runs in a fixed order: confirm the dialog, save with a
 * CUSTOM_ACTION event, import through convertTrackToRouteViewModel, then observe the import state
 * and open TourEditFragment when a tour arrives. Dialog results return through onClick2, which
 * matches on the tags passed to showIfAbsent.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.viewmodel.TourImportViewModel as ConvertTrackToRouteViewModel
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.viewmodel.TrackViewModel
import com.zendelix.showcase.content.category.FavoriteActivitiesFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.EditableTextWatcher
import com.zendelix.showcase.framework.RecordingFinishedDialog
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.animation.TransitionUtils
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.computeMetrics
import com.zendelix.showcase.framework.membership.toBuilder
import com.zendelix.showcase.framework.extensions.withCategory
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import kotlin.jvm.JvmStatic

class EditTrackFragment : BaseEditOoiFragment<Track, Track.Builder>(), FavoriteActivitiesFragment.TreePickerListener {
    /**
     * The resource getters below only supply the track-specific strings and layout used by the
     * shared edit screen.
     */
    override fun getEditButtonLabelRes(): Int {
        return R.string.crop_track
    }

    override fun getResetMessageRes(): Int {
        return R.string.alert_reset_generic
    }

    override fun getDeleteMessageRes(): Int {
        return R.string.delete_track_alert
    }

    override fun getSaveMessageRes(): Int {
        return R.string.alert_save_text
    }

    override fun getDeleteLabelRes(): Int {
        return R.string.delete_track
    }

    override fun getLayoutRes(): Int {
        return R.layout.layout_edit_track
    }

    private var scrollContainer: NestedScrollView? = null

    private var elevationProfileView: OoiElevationProfileView? = null

    private var shortDescriptionEdit: EditText? = null

    private var categoryButton: SelectionButton? = null

    private var undoCropButton: StandardButton? = null

    private var publishSwitch: Switch? = null

    /**
     * Decides whether saving also leads to the recording-finished flow; it comes from ARG_ORIGIN
     * and falls back to EDIT_TRACK.
     */
    private var origin: Origin = Origin.EDIT_TRACK

    /**
     * Holds the last track passed to onOoiLoaded, including null, so that onEditGeometry and
     * onPreview do nothing until one has loaded.
     */
    private var track: Track? = null

    /**
     * Holds the same instance that createViewModel returns, kept with its concrete type so the
     * undo-crop confirmation can call applyEdits.
     */
    private lateinit var editTrackViewModel: TrackViewModel
    private lateinit var convertTrackToRouteViewModel: ConvertTrackToRouteViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The "ooi_id" argument is required, and the Factory methods always set it; a fragment
        // created any other way without it fails here at once.
        if (arguments?.getString("ooi_id") == null) {
            throw RuntimeException("Cant be started without id argument")
        }

        this.origin = (arguments?.getSerializable(ARG_ORIGIN) as Origin?) ?: Origin.EDIT_TRACK

        // Scoped to this fragment through ViewModelProvider(this), so the import state survives
        // configuration changes along with the fragment.
        convertTrackToRouteViewModel = ViewModelProvider(this).get(ConvertTrackToRouteViewModel::class.java)
    }

    override fun createViewModel(): EditOoiViewModel<Track, Track.Builder> {
        editTrackViewModel = ViewModelProvider(this).get(TrackViewModel::class.java)
        return editTrackViewModel
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder(
            super.onCreateView(inflater, container, savedInstanceState)
        )

        // The right button starts route conversion. The tag passed below must equal
        // CONVERT_TO_ROUTE_DIALOG_TAG, or onClick2 will not recognise the result.
        rightButton?.let {
            it.visibility = View.VISIBLE
            it.setText(R.string.complete_tour)
            it.setOnClickListener {
                val alertDialogFrag = AlertDialogFragment.builder()
                    .message(getString(R.string.createRoute_text))
                    .positiveButton(getString(R.string.complete_tour))
                    .negativeButton(getString(R.string.cancel)).build()

                showIfAbsent(alertDialogFrag, "convert_to_route_dialog")
            }
        }

        (holder.view as? CoordinatorLayout)?.let { root ->
            scrollContainer = root.findViewById(R.id.scroll_container)

            scrollContainer?.let { view ->
                val params = (view.layoutParams as? ViewGroup.MarginLayoutParams)
                if (params != null) {
                    // Pushes the scroll content 22dp down; this only applies when the container
                    // uses margin layout params.
                    params.topMargin = DisplayUtils.dpToPxInt(requireContext(), 22f)
                    view.layoutParams = params
                }
            }

            elevationProfileView = OoiElevationProfileView(requireContext()).also {
                DeviceUtils.applyWindowInsets(requireActivity(), it)
                // Inserting at the sub-module container's index places the profile just before it
                // in the child order; if that view is missing, indexOfChild returns -1 and addView
                // appends at the end.
                val index = root.indexOfChild(root.findViewById(R.id.fragment_container_sub_module))
                val params = CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT,
                    CoordinatorLayout.LayoutParams.WRAP_CONTENT
                )
                // ScrollingViewBehavior lays the profile out below the AppBarLayout in the
                // coordinator.
                params.behavior = AppBarLayout.ScrollingViewBehavior()
                root.addView(it, index, params)
            }
        }

        shortDescriptionEdit = holder.findEditText(R.id.edit_track_short_description)
        registerTextWatcher(shortDescriptionEdit, object : EditableTextWatcher() {
            override fun onTextEdited(text: Editable) {
                // Each keystroke rebuilds the texts object from the previous state and replaces
                // only its short text, so other text fields are kept.
                viewModel.edit { builder, old ->
                    val edits = old.texts.toBuilder().shortText(text.toString()).build()
                    builder.texts(edits)
                }
            }
        })

        categoryButton = holder.findView(R.id.selection_button_category) as SelectionButton?
        categoryButton?.let { button ->
            button.setOnClickListener {
                // The current category id, if any, is preselected so the single-select picker
                // opens on it; the result comes back in onTreesSelected.
                val keys = hashSetOf<String>()
                viewModel.asLiveData().value?.category?.id?.let {
                    keys.add(it)
                }

                val categoryFragment = FavoriteActivitiesFragment.builder()
                    .treeSource(CategoryTreeLiveData.CategoryTreeType.ROUTING_TOUR_TREE)
                    .moduleTitle(resources.getString(R.string.category))
                    .preselectedIds(keys)
                    .setSingleSelect(true, true)
                    .build()

                categoryFragment.enterTransition = TransitionUtils.createSlideTransition(categoryFragment.context, Gravity.END)
                categoryFragment.exitTransition = TransitionUtils.createSlideTransition(categoryFragment.context, Gravity.END)

                showSubmoduleFragment(categoryFragment)
            }
        }

        // The button is built in code with a link-text theme and a borderless style. Its tag must
        // equal UNDO_CROPPING_DIALOG_TAG for onClick2 to handle the answer.
        val undoCrop = StandardButton(
            ContextThemeWrapper(context, R.style.AppTheme_Base_LinkTextButton),
            null,
            com.zendelix.skyline.R.style.Widget_AppCompat_Button_Borderless
        ).also {
            it.setText(getString(R.string.undo_crop))
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.CENTER
            it.layoutParams = params
            it.setOnClickListener {
                val dialog = AlertDialogFragment.builder()
                    .title(getString(R.string.undo_crop))
                    .message(getString(R.string.undo_crop_alert))
                    .positiveButton(getString(R.string.button_yes))
                    .negativeButton(getString(R.string.button_no))
                    .build()

                showIfAbsent(dialog, "undo_cropping_dialog")
            }
        }
        undoCropButton = undoCrop

        val container = holder.findView(R.id.content_container) as LinearLayout?
        container?.let {
            // Index 1 makes the button the second child of the content container; it stays hidden
            // or shown according to onOoiLoaded.
            it.addView(undoCrop, 1)
        }

        publishSwitch = holder.findView(R.id.switch_publish) as Switch?
        registerCheckedListener(publishSwitch, createPublishSwitchListener {
            // The lambda returns an alert text when the track has no usable short description, for
            // example null or "  ", and returns null when one is present.
            val shortDescription = viewModel.asLiveData().value?.texts?.short
            if (shortDescription.isNullOrBlank()) {
                getString(R.string.make_public_alert_text)
            } else {
                null
            }
        })

        // With community features disabled, both the publish switch and its section header are
        // removed from the layout.
        if (!resources.getBoolean(R.bool.community__enabled)) {
            publishSwitch?.visibility = View.GONE
            holder.findView<View>(R.id.header_community)?.visibility = View.GONE
        }

        return holder.view
    }

    public override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val tourImportLiveDataListener = Observer<ConvertTrackToRouteViewModel.ImportState?> { tourImportState ->
            if (tourImportState == null) return@Observer
            // BUSY shows the loading view. DONE clears it and, only if a tour was produced, leaves
            // this screen before opening the tour editor in IMPORT mode. Other statuses are
            // ignored.
            when (tourImportState.status) {
                ConvertTrackToRouteViewModel.ImportStatus.BUSY -> {
                    setLoadingState(LoadingStateView.LoadingState.BUSY)
                }
                ConvertTrackToRouteViewModel.ImportStatus.DONE -> {
                    setLoadingState(LoadingStateView.LoadingState.IDLE)
                    val tour = tourImportState.tour
                    if (tour != null) {
                        navigateBack()
                        navigationDelegate.navigate(TourEditFragment.newInstance(tour, TourEditFragment.Origin.IMPORT), null)
                    }
                }
                else -> Unit
            }
        }
        convertTrackToRouteViewModel.getTrackImportState().observe(lifecycleOwner(), tourImportLiveDataListener)
    }

    override fun onNavigationEvent(navigationEvent: EditOoiViewModel.NavigationEvent) {
        // CUSTOM_ACTION is the event requested after the user confirms route conversion; the
        // current track id then starts the import, whose result the observer above handles.
        if (navigationEvent == EditOoiViewModel.NavigationEvent.CUSTOM_ACTION) {
            viewModel.asLiveData().value?.id?.let {
                convertTrackToRouteViewModel.importTrack(it)
            }
        } else {
            super.onNavigationEvent(navigationEvent)
        }
    }

    override fun onSaved() {
        super.onSaved()

        // Only for tracks coming from the recorder: opens MyPageFragment unless "community" is
        // already showing, then shows the recording-finished dialog keyed by its class name.
        if (origin === Origin.TRACK_RECORDER) {
            if (!navigationDelegate.isShowing("community")) {
                navigationDelegate.navigate(MyPageFragment.newInstance(), null)
            }
            showIfAbsent(RecordingFinishedDialog.newInstance(), RecordingFinishedDialog::class.java.name)
        }
    }

    /** A track's geometry is edited by cropping it. */
    override fun onEditGeometry() {
        track?.id?.let { navigationDelegate.navigate(TrackCropFragment.newInstance(it), null) }
    }

    override fun onPreview() {
        track?.id?.let {
            navigationDelegate.navigate(ContentRequests.createOoiRequest(it, OoiType.TRACK), null)
        }
    }

    override fun onOoiLoaded(data: Track?) {
        if (data != null) {
            leftButton?.setText(R.string.save)

            // Leaves the field alone while it has focus, so a reload does not overwrite what the
            // user is typing.
            TextViewUtils.setTextIfNotFocused(shortDescriptionEdit, data.texts?.short)

            categoryButton?.subText = data.category?.title

            elevationProfileView?.bind(oa, OAGlide.with(this), formatter, data)

            publishSwitch?.let { switch ->
                switch.isChecked = data.meta?.workflow == Meta.WorkflowState.PUBLISHED
            }

            // Undo is only offered for a valid crop range when the original path is still available
            data.path?.meta?.summary?.let { summary ->
                val start = summary.cutStartTime
                val end = summary.cutEndTime
                val cropped = if (start != null && end != null) {
                    start >= 0 && end >= 0 && start < end && data.path?.original != null
                } else {
                    false
                }
                undoCropButton?.visibility = if (cropped) View.VISIBLE else View.GONE
            }

            // For content the user does not own, with DMS enabled, publishing is allowed only with
            // the PUBLISH permission; null meta or permissions yield false through == true.
            if (resources.getBoolean(R.bool.dms__enabled) && !RepositoryManager.instance(
                    requireContext()
                ).utils().isOwnedContent(data)
            ) {
                publishSwitch?.let {
                    it.isEnabled = data.meta?.permissions?.contains(Permission.PUBLISH) == true
                }
            }
        }

        track = data
    }

    override fun applyPermissions(permissions: Set<Permission>) {
        super.applyPermissions(permissions)

        // This also writes the switch's enabled state, so whichever of this and onOoiLoaded runs
        // last decides it.
        publishSwitch?.let { switch ->
            switch.isEnabled = permissions.contains(Permission.PUBLISH)
        }
    }

    override fun onTreesSelected(selectedCategories: List<CategoryTree>) {
        // Only the first selected tree is used; an empty selection changes nothing.
        val category = selectedCategories.firstOrNull()
            ?: return

        viewModel.edit { track, oldTrack ->
            track.category(category)

            // GPX and recorded paths keep their geometry. Any other input type has its path
            // re-derived for the new category and its metrics recomputed from that path, so a
            // planned track matches the chosen activity.
            if (oldTrack.path.meta.inputType != InputType.GPX &&
                oldTrack.path.meta.inputType != InputType.RECORDED) {

                val tour = oldTrack.path.withCategory(category)
                track.path(tour)
                track.metrics(tour.computeMetrics())
            }
        }
    }

    override fun onClick2(fragment: AlertDialogFragment, which: Int) {
        super.onClick2(fragment, which)

        // The fragment tag tells the two confirmation dialogs apart; both are dismissed whatever
        // the answer, and only BUTTON_POSITIVE acts.
        when (fragment.tag) {
            CONVERT_TO_ROUTE_DIALOG_TAG -> {
                fragment.dismiss()

                // confirmed routes conversion!
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Saving first and converting through the CUSTOM_ACTION event means the import
                    // works from the stored track.
                    viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CUSTOM_ACTION)
                }
            }
            UNDO_CROPPING_DIALOG_TAG -> {
                fragment.dismiss()

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    editTrackViewModel.applyEdits()
                }
            }
        }
    }

    /**
     * TRACK_RECORDER enables the post-save flow in onSaved; EDIT_TRACK is the default.
     */
    enum class Origin {
        TRACK_RECORDER,
        EDIT_TRACK
    }

    companion object Factory {
        private const val ARG_ORIGIN = "arg_origin"

        private const val CONVERT_TO_ROUTE_DIALOG_TAG = "convert_to_route_dialog"
        private const val UNDO_CROPPING_DIALOG_TAG = "undo_cropping_dialog"

        @JvmStatic
        fun newInstance(track: Track, origin: Origin): EditTrackFragment {
            // Only the track's id is passed on; the fragment loads the data itself.
            return newInstance(track.id, origin)
        }

        @JvmStatic
        fun newInstance(trackId: String, origin: Origin): EditTrackFragment {
            val args = Bundle()
            args.putString("ooi_id", trackId)
            // Origin is stored as a Serializable and read back in onCreate under the same key.
            args.putSerializable(ARG_ORIGIN, origin)

            val fragment = EditTrackFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
