/*
 * Edits one tour: it builds the edit form on top of the base edit layout, inserts an elevation
 * profile into the coordinator, and wires buttons that open sub-module fragments. Those
 * sub-fragments report changes back through the listener interfaces, and each callback goes
 * through viewModel.edit, which gives the lambda a builder and the current tour. onOoiLoaded
 * refreshes the views on every load and keeps the previous tour, so a plan turning into a route
 * can be detected and highlighted. The origin argument decides where saving, cancelling or closing
 * navigates next.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.appbar.AppBarLayout
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.WinterInfo
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.viewmodel.CategoryTagsViewModel
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.viewmodel.TourViewModel
import com.zendelix.showcase.content.category.FavoriteActivitiesFragment
import com.zendelix.showcase.content.details.ContentKind
import com.zendelix.showcase.content.details.EditDescriptionFragment
import com.zendelix.showcase.content.details.EditDetailsFragment
import com.zendelix.showcase.content.details.EditExpositionFragment
import com.zendelix.showcase.content.details.GettingThereFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.CommunityInfoDialogFragment
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.EditableTextWatcher
import com.zendelix.showcase.framework.SelectionOption
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.animation.TransitionUtils
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.membership.computeMetrics
import com.zendelix.showcase.framework.membership.toBuilder
import com.zendelix.showcase.framework.membership.withCategory

/**
 * Fragment for editing tours.
 */
class TourEditFragment : BaseEditOoiFragment<Tour, Tour.Builder>(),
    FavoriteActivitiesFragment.TreePickerListener,
    EditDetailsFragment.EditDetailsListener,
    GettingThereFragment.Listener,
    EditExpositionFragment.ExpositionListener,
    EditDescriptionFragment.TextChangeListener {

    /**
     * onCreate reads this from the "arg_origin" argument and defaults to EDIT_TOUR. onSaved,
     * onCancelled and onClose check it; EDIT_TOUR and IMPORT trigger no extra navigation there.
     */
    enum class Origin {
        CONVERT_TRACK,
        EDIT_TOUR,
        IMPORT,
        TOUR_PLANNER
    }

    /**
     * Created in onCreate, so it already exists when onOoiLoaded asks it for the resolvable views
     * of the tour's category.
     */
    private lateinit var editDetailsViewModel: CategoryTagsViewModel

    private var origin: Origin? = null
    private var scrollContainer: NestedScrollView? = null
    private var elevationProfileView: OoiElevationProfileView? = null
    private var descriptionEdit: EditText? = null
    private var categoryButton: SelectionButton? = null
    private var routeDataLayout: ViewGroup? = null
    private var gettingThereButton: SelectionButton? = null
    private var detailsButton: SelectionButton? = null
    private var specificDetailsButton: SelectionButton? = null
    private var descriptionButton: SelectionButton? = null
    private var publishSwitch: Switch? = null

    /**
     * Holds the tour from the previous onOoiLoaded call. It is compared with the next load to spot
     * a plan becoming a route, and it drives the delete texts. It stays null until the first load,
     * which selects the tour wording.
     */
    private var tour: Tour? = null

    /**
     * Reads the last loaded tour, not the view model; a null tour or null labels falls through to
     * the tour strings.
     */
    override fun getDeleteLabelRes(): Int {
        return if (tour?.labels?.contains(Label.PLAN) == true) {
            R.string.alert_delete_plan_head
        } else {
            R.string.alert_delete_tour_head
        }
    }

    override fun getDeleteMessageRes(): Int {
        return if (tour?.labels?.contains(Label.PLAN) == true) {
            R.string.alert_delete_plan_text
        } else {
            R.string.alert_delete_tour_text
        }
    }

    override fun getResetMessageRes(): Int = R.string.alert_reset_tour

    /**
     * Reads the view model's current value, so a PLAN label removed but not yet saved already
     * switches to the tour text.
     */
    override fun getSaveMessageRes(): Int =
        if (viewModel.ooi.value?.hasLabel(Label.PLAN) == true)
            R.string.tourplanner_saveDialog_title_plan else R.string.alert_save_tour_text

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // newInstance always sets "ooi_id"; the fragment refuses to start without it.
        if (arguments?.getString("ooi_id") == null) {
            throw RuntimeException("Cant be started without id argument")
        }

        // The cast yields null when the argument is absent, and the elvis operator then falls back
        // to EDIT_TOUR.
        origin = arguments?.getSerializable("arg_origin") as Origin? ?: Origin.EDIT_TOUR

        editDetailsViewModel =
            ViewModelProvider(this)[CategoryTagsViewModel::class.java]
    }

    override fun createViewModel() = ViewModelProvider(this)[TourViewModel::class.java]

    override fun getLayoutRes(): Int = R.layout.layout_edit_tour

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Wraps the base layout so the typed find helpers below can look up this form's views.
        val baseLayout = LayoutHolder(super.onCreateView(inflater, container, savedInstanceState))

        // Hidden until onOoiLoaded shows it with either the complete-tour or the preview action.
        rightButton?.visibility = View.GONE

        (baseLayout.containerView as? CoordinatorLayout)?.run {
            // The scroll container gets a 22dp top margin, converted to pixels for the current
            // density, on top of its layout params.
            scrollContainer = findViewById(R.id.scroll_container)
            (scrollContainer?.layoutParams as? ViewGroup.MarginLayoutParams)?.also {
                scrollContainer?.layoutParams = it.apply {
                    topMargin = DisplayUtils.dpToPxInt(requireContext(), 22f)
                }
            }

            // The profile is added before the sub-module container, so sub-module fragments draw
            // above it. ScrollingViewBehavior lays it out below the app bar.
            elevationProfileView = OoiElevationProfileView(requireContext()).also {
                DeviceUtils.setTopInset(requireActivity(), it)

                val index = indexOfChild(findViewById(R.id.fragment_container_sub_module))

                val scrollingViewBehaviour = CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT,
                    CoordinatorLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    behavior = AppBarLayout.ScrollingViewBehavior()
                }

                addView(it, index, scrollingViewBehaviour)
            }
        }

        // Every edit of the short description field replaces only the short text in a copy of the
        // current texts.
        descriptionEdit = baseLayout.findEditText(R.id.edit_tour_short_description)
        registerTextWatcher(descriptionEdit, object : EditableTextWatcher() {
            override fun onTextEdited(editable: Editable) {
                viewModel.edit { builder, current ->
                    builder.texts(current.texts.toBuilder().shortText(editable.toString()).build())
                }
            }
        })
        // Hidden until a loaded tour without the PLAN label makes it visible.
        routeDataLayout = baseLayout.findView(R.id.layout_edit_route_data) as ViewGroup?
        routeDataLayout?.visibility = View.GONE

        categoryButton =
            baseLayout.findView(R.id.selection_button_category) as SelectionButton?
        categoryButton?.setOnClickListener {
            // Holds the current category id, if any, so the picker opens with it selected; it is
            // empty when no category is set.
            val selectedIds: MutableSet<String> = HashSet()
            viewModel.ooi.value?.category?.id?.also { selectedIds.add(it) }

            // The choice comes back through onTreesSelected, which uses only the first selected
            // tree.
            val treePickerFragment = FavoriteActivitiesFragment.builder()
                .treeSource(CategoryTreeLiveData.CategoryTreeType.ROUTING_TOUR_TREE)
                .moduleTitle(resources.getString(R.string.category))
                .preselectedIds(selectedIds)
                .setSingleSelect(true, true)
                .build()

            treePickerFragment.enterTransition =
                TransitionUtils.createSlideTransition(treePickerFragment.context, Gravity.END)
            treePickerFragment.exitTransition =
                TransitionUtils.createSlideTransition(treePickerFragment.context, Gravity.END)

            showSubmoduleFragment(treePickerFragment)
        }

        gettingThereButton =
            baseLayout.findView(R.id.selection_button_getting_there) as SelectionButton?
        gettingThereButton?.setOnClickListener {
            // Does nothing while no tour is loaded; the same applies to the details and
            // description buttons.
            viewModel.ooi.value?.also {
                showSubmoduleFragment(GettingThereFragment.fromOoi(it))
            }
        }

        // onOoiLoaded shows it only when the category's resolvable views include an exposition or
        // belay editor.
        specificDetailsButton =
            baseLayout.findView(R.id.selection_button_specific_details) as SelectionButton?
        specificDetailsButton?.visibility = View.GONE

        detailsButton = baseLayout.findView(R.id.selection_button_details) as SelectionButton?
        detailsButton?.setOnClickListener {
            viewModel.ooi.value?.also { tour ->
                showSubmoduleFragment(EditDetailsFragment.newInstance(tour))
            }
        }

        descriptionButton =
            baseLayout.findView(R.id.selection_button_description) as SelectionButton?
        descriptionButton?.setOnClickListener {
            viewModel.ooi.value?.also {
                showSubmoduleFragment(EditDescriptionFragment.newInstance(it))
            }
        }

        publishSwitch = baseLayout.findView(R.id.switch_publish) as Switch?
        registerCheckedListener(publishSwitch, createPublishSwitchListener {
            val shortDescription = viewModel.ooi.value?.texts?.short
            if (shortDescription.isNullOrBlank()) {
                getString(R.string.make_public_alert_text)
            } else {
                null
            }
        })

        // With community features off, both the publish switch and its section header are hidden.
        if (!resources.getBoolean(R.bool.community__enabled)) {
            publishSwitch?.visibility = View.GONE
            baseLayout.findView<View>(R.id.header_community)?.visibility =
                View.GONE
        }

        return baseLayout.containerView
    }

    override fun onSaved() {
        super.onSaved()

        // After saving from the planner or from a track conversion, the user goes to
        // MyPageFragment unless "community" is already showing. The info dialog is then shown
        // once, keyed by its class name.
        if (origin === Origin.TOUR_PLANNER || origin === Origin.CONVERT_TRACK) {
            if (!navigationDelegate.isShowing("community")) {
                navigationDelegate.navigate(MyPageFragment.newInstance(), null)
            }
            showIfAbsent(
                CommunityInfoDialogFragment.newInstance(),
                CommunityInfoDialogFragment::class.java.name
            )
        }
    }

    override fun onCancelled() {
        super.onCancelled()

        // Cancelling a planner-originated edit reopens the planner for the same tour id with
        // autoStart set to false.
        if (origin === Origin.TOUR_PLANNER) {
            viewModel.ooi.value?.also {
                val tourPlannerFragment =
                    TourPlannerFragment.createInstance(it.id, autoStart = false)

                navigationDelegate.navigate(tourPlannerFragment, null)
            }
        }
    }

    override fun onClose() {
        super.onClose()

        // Same return to the planner as onCancelled, without auto start.
        if (origin === Origin.TOUR_PLANNER) {
            viewModel.ooi.value?.also {
                val tourPlannerFragment =
                    TourPlannerFragment.createInstance(it.id, autoStart = false)

                navigationDelegate.navigate(tourPlannerFragment, null)
            }
        }
    }

    /**
     * Opens the planner for the current tour with its default autoStart.
     */
    override fun onEditGeometry() {
        viewModel.ooi.value?.also { tour ->
            val tourPlannerFragment =
                TourPlannerFragment.createInstance(tour.id)

            navigationDelegate.navigate(tourPlannerFragment, null)
        }
    }

    override fun onOoiLoaded(tourData: Tour?) {
        if (tourData != null) {
            // A PLAN-labelled tour offers "complete tour" on the right button; any other tour
            // shows route data and a preview action.
            if (tourData.hasLabel(Label.PLAN)) {
                // Editing a tour plan

                routeDataLayout?.visibility = View.GONE

                leftButton?.setText(R.string.save)
                rightButton?.visibility = View.VISIBLE
                rightButton?.setText(R.string.complete_tour)

                // The dialog is tagged CONVERT_TO_ROUTE_DIALOG, and onClick2 reacts to its
                // positive button.
                rightButton?.setOnClickListener {
                    showIfAbsent(
                        AlertDialogFragment.newBuilder()
                            .title(getString(R.string.complete_tour_text))
                            .positiveButton(getString(R.string.complete_tour))
                            .neutralButton(getString(R.string.cancel))
                            .build(),
                        CONVERT_TO_ROUTE_DIALOG
                    )
                }
            } else {
                // Editing a tour route

                routeDataLayout?.visibility = View.VISIBLE

                leftButton?.setText(R.string.save)

                rightButton?.visibility = View.VISIBLE
                rightButton?.setText(R.string.preview)
                rightButton?.setOnClickListener {
                    // Pending watcher edits are flushed before saving, so text typed just before
                    // the tap is included in the saved tour.
                    flushPendingWatchers()
                    viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.PREVIEW)
                }
            }

            // Leaves the field alone while it has focus, so a reload does not overwrite what the
            // user is typing.
            TextViewUtils.setTextIfNotFocused(descriptionEdit, tourData.texts?.short)
            categoryButton?.subText = tourData.category?.title
            elevationProfileView?.bind(oa, OAGlide.with(this), formatter, tourData)
            // Checked only when the workflow state is PUBLISHED; a null meta leaves it unchecked.
            publishSwitch?.isChecked = tourData.meta?.workflow === Meta.WorkflowState.PUBLISHED

            // With DMS on and content not owned by the user, the switch is enabled only if the
            // permissions contain PUBLISH. Null permissions disable it.
            if (resources.getBoolean(R.bool.dms__enabled)) {
                if (!RepositoryManager.instance(requireContext()).utils()
                        .isOwnedContent(tourData)
                ) {
                    publishSwitch?.isEnabled =
                        tourData.meta?.permissions?.contains(Permission.PUBLISH) ?: false
                }
            }

            val category = tourData.category

            // Each load observes the views for the current category. With no category nothing is
            // observed, and the specific-details button keeps its previous visibility. The click
            // handler captures this load's tourData and list.
            category?.let { editDetailsViewModel.loadResolvableViews(it.id) }
                ?.observe(viewLifecycleOwner, { list ->
                    if (list != null && (list.contains(ResolvableView.EXPOSITION_AND_RISK_POTENTIAL_EDIT)
                                || list.contains(ResolvableView.BELAY_BLOCK_EDIT))
                    ) {
                        specificDetailsButton?.visibility = View.VISIBLE
                        specificDetailsButton?.setOnClickListener {
                            showSubmoduleFragment(EditExpositionFragment.newInstance(tourData, list))
                        }
                    } else {
                        specificDetailsButton?.visibility = View.GONE
                    }
                })

            // PLAN present on the previous load but absent now means the plan was just converted,
            // for example through onClick2.
            tour?.also { oldData ->
                // A tour was converted from a plan to a route
                if (oldData.hasLabel(Label.PLAN) && !tourData.hasLabel(Label.PLAN)) {
                    // Runs 200ms later; the check inside skips the work if the fragment was
                    // detached or its state saved in the meantime.
                    handler.postDelayed(
                        {
                            if (isDetached || isStateSaved) return@postDelayed
                            // Scrolls to the top of the route data block, or to 0 if the block is
                            // missing.
                            scrollContainer?.smoothScrollTo(0, routeDataLayout?.top ?: 0)
                            // The cast requires the blink drawable to be a TransitionDrawable; the
                            // transition then runs over 1000ms.
                            val drawable =
                                ContextCompat.getDrawable(
                                    requireContext(),
                                    R.drawable.background_blink_transition
                                ) as TransitionDrawable
                            routeDataLayout?.background = drawable
                            drawable.startTransition(1000)
                        }, 200
                    )
                }
            }
        }

        // Stored even when null, so the next load compares against exactly this value.
        this.tour = tourData
    }

    override fun onClick2(fragment: AlertDialogFragment, which: Int) {
        super.onClick2(fragment, which)
        // Other dialogs are left to the base class, which handles them first.
        if (CONVERT_TO_ROUTE_DIALOG == fragment.tag) {
            fragment.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Copies the current labels, or starts empty, and removes PLAN. For example {PLAN,
                // X} becomes {X}; the next onOoiLoaded then sees the conversion.
                val newLabels =
                    viewModel.ooi.value?.labels?.toMutableSet() ?: mutableSetOf()
                newLabels.remove(Label.PLAN)
                viewModel.edit { builder, _ -> builder.labels(newLabels) }
            }
        }
    }

    override fun applyPermissions(permissions: Set<Permission>) {
        super.applyPermissions(permissions)
        // Runs after the base class, so the publish switch follows the PUBLISH permission.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    override fun onTreesSelected(selectedCategories: List<CategoryTree>) {
        // Only the first selected tree is used; an empty list changes nothing.
        selectedCategories.getOrNull(0)?.also { treePickerCategory ->
            viewModel.edit { builder, currentData ->
                builder.category(treePickerCategory)

                // Paths whose input type is neither GPX nor RECORDED are re-derived for the new
                // category. Metrics are then recomputed from that path and written both to the
                // tour and to its clientEdit. GPX and recorded paths keep their path and metrics.
                if (currentData.path.meta.inputType !== InputType.GPX && currentData.path.meta.inputType !== InputType.RECORDED) {
                    val updatedPath = currentData.path.withCategory(treePickerCategory)

                    builder.path(updatedPath)

                    val metrics = updatedPath.computeMetrics()

                    builder.metrics(metrics)
                    builder.clientEdit(currentData.clientEdit.toBuilder().metrics(metrics).build())
                }
            }
        }
    }

    /**
     * Each case rebuilds the texts from the current ones with one field replaced, so the other
     * text fields are kept.
     */
    override fun onTextChanged(key: GettingThereFragment.TextType, text: String) {
        viewModel.edit { builder, currentData ->
            when (key) {
                GettingThereFragment.TextType.PUBLIC_TRANSIT -> {
                    builder.texts(
                        currentData.texts.toBuilder().publicTransit(text).build()
                    )
                }
                GettingThereFragment.TextType.GETTING_THERE -> {
                    builder.texts(
                        currentData.texts.toBuilder().gettingThere(text).build()
                    )
                }
                GettingThereFragment.TextType.PARKING -> {
                    builder.texts(
                        currentData.texts.toBuilder().parking(text).build()
                    )
                }
            }
        }
    }

    /**
     * Adds or removes the public-transport-friendly label according to the switch state.
     */
    override fun onPublicTransportFriendlyChanged(isChecked: Boolean) {
        viewModel.edit { builder, _ ->
            if (isChecked) {
                builder.addLabel(Label.PUBLIC_TRANSPORT_FRIENDLY)
            } else {
                builder.removeLabel(Label.PUBLIC_TRANSPORT_FRIENDLY)
            }
        }
    }

    /**
     * Maps each content kind to its texts field and rebuilds texts from the current ones; the when
     * covers every kind in the listing.
     */
    override fun onTextChanged(key: ContentKind, text: String) {
        viewModel.edit { builder, currentData ->
            when (key) {
                ContentKind.SHORT -> {
                    builder.texts(currentData.texts.toBuilder().shortText(text).build())
                }
                ContentKind.LONG -> {
                    builder.texts(currentData.texts.toBuilder().longText(text).build())
                }
                ContentKind.DIRECTIONS -> {
                    builder.texts(currentData.texts.toBuilder().directions(text).build())
                }
                ContentKind.STARTING_POINT -> {
                    builder.texts(currentData.texts.toBuilder().startingPoint(text).build())
                }
                ContentKind.DESTINATION -> {
                    builder.texts(currentData.texts.toBuilder().destination(text).build())
                }
                ContentKind.TERMS -> {
                    builder.texts(currentData.texts.toBuilder().terms(text).build())
                }
                ContentKind.TIP -> {
                    builder.texts(currentData.texts.toBuilder().tip(text).build())
                }
                ContentKind.SAFETY_GUIDELINES -> {
                    builder.texts(currentData.texts.toBuilder().safetyGuidelines(text).build())
                }
                ContentKind.EQUIPMENT -> {
                    builder.texts(currentData.texts.toBuilder().equipment(text).build())
                }
                ContentKind.ADDITIONAL_INFO -> {
                    builder.texts(currentData.texts.toBuilder().additionalInformation(text).build())
                }
            }
        }
    }

    /**
     * Changes one rating and copies the others from the current rating info.
     */
    override fun onRatingChanged(key: EditDetailsFragment.RatingType, value: Int) {
        viewModel.edit { builder, currentData ->
            when (key) {
                EditDetailsFragment.RatingType.EXPERIENCE -> {
                    builder.ratingInfo(
                        currentData.ratingInfo.toBuilder().experience(value).build()
                    )
                }
                EditDetailsFragment.RatingType.LANDSCAPE -> {
                    builder.ratingInfo(currentData.ratingInfo.toBuilder().landscape(value).build())
                }
                EditDetailsFragment.RatingType.STAMINA -> {
                    builder.ratingInfo(currentData.ratingInfo.toBuilder().stamina(value).build())
                }
                EditDetailsFragment.RatingType.TECHNIQUE -> {
                    builder.ratingInfo(currentData.ratingInfo.toBuilder().technique(value).build())
                }
            }
        }
    }

    override fun onSeasonChanged(season: Season) {
        viewModel.edit { builder, _ -> builder.season(season) }
    }

    /**
     * Removes any property with the item's name, then, when selected, appends a new Tag. For
     * example, selecting b in [a, b] gives [a, b'] with the new b' at the end. Deselecting b gives
     * [a].
     */
    override fun onSelectionChanged(item: SelectionOption.SelectionItem?, selected: Boolean) {
        viewModel.edit { builder, currentData ->
            val properties = currentData.properties
            val newProperties = when (selected) {
                true -> properties.filter { it.name != item?.name } +
                    (Tag.builder().name(item?.name).title(item?.title).build() as Tag)
                else -> properties.filter { it.name != item?.name }
            }

            builder.properties(newProperties)
        }
    }

    override fun onWinterInfoChanged(winterInfo: WinterInfo) {
        viewModel.edit { builder, _ -> builder.winterInfo(winterInfo) }
    }

    override fun onExpositionsChanged(expositions: Set<Exposition>) {
        viewModel.edit { builder, _ -> builder.exposition(expositions) }
    }

    companion object {
        /**
         * Tag passed to showIfAbsent and matched against fragment.tag in onClick2.
         */
        private const val CONVERT_TO_ROUTE_DIALOG = "convert_to_route_dialog"

        @JvmStatic
        fun newInstance(tourId: String, origin: Origin): TourEditFragment {
            val args = Bundle().apply {
                putString("ooi_id", tourId)
                putSerializable("arg_origin", origin)
            }

            return TourEditFragment().apply { arguments = args }
        }

        @JvmStatic
        fun newInstance(tour: Tour, origin: Origin): TourEditFragment = newInstance(tour.id, origin)
    }
}
