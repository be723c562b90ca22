/*
 * Edits a condition (texts, day of inspection, activity, category and a map point) by turning each
 * input into a change on the view model's builder through viewModel.edit. Data coming back from
 * the view model arrives in onOoiLoaded, which fills the fields and button subtexts and, for a new
 * condition without a point, opens the point picker once. The date, tree and geometry pickers
 * report back through the listener methods implemented here, each of which makes one more edit.
 * The forwardToGeometryPicker flag is shared by onCreate, onSaveInstanceState and onOoiLoaded so
 * the automatic picker opening survives recreation but happens only once.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.text.format.DateUtils
import android.transition.ChangeBounds
import android.transition.ChangeTransform
import android.transition.Fade
import android.transition.TransitionSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.formatting.FormatterFactory
import com.zendelix.formatting.Labels
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.extensions.findCategory
import com.zendelix.showcase.content.category.FavoriteActivitiesFragment
import com.zendelix.showcase.framework.EditableTextWatcher
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.DatePickerFragment
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.framework.membership.toBuilder
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.livedata.CategoryTreeLiveData.CategoryTreeType
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.icon.MapPointFactory
import com.zendelix.showcase.viewmodel.ConditionViewModel
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import java.util.concurrent.TimeUnit

/**
 * Implements the three picker listener interfaces so the date, tree and geometry pickers it opens
 * can hand their results back to this fragment.
 */
class EditConditionFragment :
    BaseEditOoiFragment<Condition, Condition.Builder>(),
    FavoriteActivitiesFragment.TreePickerListener,
    DatePickerFragment.DatePickerListener,
    GeometryPickerFragment.PickResultListener {

    /**
     * Each view reference is nullable because the layout lookup may return null; all are assigned
     * in onCreateView and read in onOoiLoaded.
     */
    private var conditionText: EditText? = null
    private var riskDescriptionEdit: EditText? = null
    private var weatherDescriptionEdit: EditText? = null

    /**
     * The selection buttons show the current value as subText, set in onOoiLoaded; their clicks
     * open the matching picker.
     */
    private var dayOfInspectionButton: SelectionButton? = null
    private var activityButton: SelectionButton? = null
    private var conditionTypeButton: SelectionButton? = null
    private var conditionTypeHelpText: TextView? = null

    /**
     * Filled by the details observer in onOoiLoaded; stays null until then, so onEditGeometry
     * passes a null id before details arrive.
     */
    private var detailedOoi: OoiDetailed? = null

    /**
     * Whether the geometry picker is opened on its own while no point is set.
     * Cleared once the picker was opened, so it is not opened again
     * after it was closed without picking a point.
     */
    private var forwardToGeometryPicker = true

    /**
     * Both shared element directions use the same 250 ms set, so bounds and transform animate
     * together on enter and return.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val transitionSet = TransitionSet()
            .setOrdering(TransitionSet.ORDERING_TOGETHER)
            .addTransition(ChangeBounds())
            .addTransition(ChangeTransform())
            .setDuration(250L)
        sharedElementEnterTransition = transitionSet
        sharedElementReturnTransition = transitionSet

        enterTransition = Fade().addTarget(R.id.scroll_container)

        // A fresh start has no saved state and falls back to true; after recreation the saved
        // value keeps an already opened picker from being opened again.
        forwardToGeometryPicker = savedInstanceState?.getBoolean(KEY_FORWARD_TO_GEOMETRY_PICKER) ?: true

        // Must run before onOoiLoaded or onDateChanged, since both read the lateinit
        // dateFormatter.
        dateFormatter = FormatterFactory.create(requireContext()).createLabels()
    }

    override fun createViewModel(): EditOoiViewModel<Condition, Condition.Builder> {
        // Scoping the provider to this fragment keeps the same ConditionViewModel across
        // configuration changes of this fragment.
        return ViewModelProvider(this)[ConditionViewModel::class.java]
    }

    override fun getLayoutRes(): Int = R.layout.layout_edit_condition

    override fun getResetMessageRes(): Int = R.string.alert_discard_condition

    override fun getDeleteMessageRes(): Int = R.string.alert_delete_condition_text

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder(super.onCreateView(inflater, container, savedInstanceState))

        // Hide the right button
        rightButton?.visibility = View.GONE

        // Text
        conditionText = (holder.findView(R.id.edit_text_condition_text) as EditText?).apply {
            // Typing writes the same string into both the long text and the teaser text; the texts
            // object is rebuilt from currentData.texts so the risk and weather descriptions
            // already stored are kept.
            registerTextWatcher(this, object : EditableTextWatcher() {
                override fun afterTextChanged(s: Editable) {
                    viewModel.edit { builder, currentData -> with(builder) {
                        texts(currentData.texts.toBuilder().longText(s.toString()).build())
                            .teaserText(s.toString())
                    }}
                }
            })
        }

        // Risk description
        riskDescriptionEdit = (holder.findView(R.id.edit_text_condition_risk_description) as EditText?).apply {
            registerTextWatcher(this, object : EditableTextWatcher() {
                override fun afterTextChanged(s: Editable) {
                    viewModel.edit { builder, currentData -> with(builder) {
                        // Like the other text watchers, only riskDescription is replaced; the rest
                        // of the current texts is copied into the new texts object.
                        texts(currentData.texts.toBuilder().riskDescription(s.toString()).build())
                    }}
                }
            })
        }

        // Weather description
        weatherDescriptionEdit = (holder.findView(R.id.edit_text_condition_weather_description) as EditText?).apply {
            registerTextWatcher(this, object : EditableTextWatcher() {
                override fun afterTextChanged(s: Editable) {
                    viewModel.edit { builder, currentData -> with(builder) {
                        texts(currentData.texts.toBuilder().weatherDescription(s.toString()).build())
                    }}
                }
            })
        }

        // Day of inspection
        dayOfInspectionButton = (holder.findView(R.id.btn_day_of_inspection) as SelectionButton?).apply {
            this?.setOnClickListener {
                // The first and third arguments are the current time and the second lies 365 days
                // earlier, i.e. 365 × 86,400,000 = 31,536,000,000 ms before now.
                val fragment = DatePickerFragment.newInstance(
                    System.currentTimeMillis(),
                    System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365),
                    System.currentTimeMillis()
                )
                showIfAbsent(fragment, DatePickerFragment::class.java.name)
            }
        }

        // Activity
        activityButton = (holder.findView(R.id.button_condition_activity) as SelectionButton?).apply {
            this?.setOnClickListener {
                val builder = FavoriteActivitiesFragment.builder()
                    .treeSource(CategoryTreeType.ROUTING_TOUR_TREE)
                    .moduleTitle(resources.getString(R.string.activities))
                    .setSingleSelect(true)
                    .showAssumeButton(true)

                // When the condition already has an activity, its id is preselected; with no
                // loaded value or no activity the picker opens without a preselection.
                viewModel.asLiveData().value
                    ?.activity
                    ?.let {
                        builder.preselectedIds(CollectionUtils.wrapInSet(it.id))
                    }

                showSubmoduleFragment(builder.build())
            }
        }

        // Condition type
        conditionTypeButton = holder.findView(R.id.button_condition_type) as SelectionButton?
        conditionTypeHelpText = holder.findView(R.id.condition_type_help_text) as TextView?
        if (resources.getBoolean(R.bool.dms__enabled)) {
            // Only when the dms__enabled resource is true are the help text and button made
            // visible and given a click listener.
            conditionTypeHelpText?.visibility = View.VISIBLE
            conditionTypeButton?.visibility = View.VISIBLE
            conditionTypeButton?.setOnClickListener {
                val fragment = FavoriteActivitiesFragment
                    .builder()
                    .treeSource(CategoryTreeType.CONDITION_TREE)
                    .moduleTitle(resources.getString(R.string.category))
                    .setSingleSelect(true)
                    .showAssumeButton(true)

                viewModel.asLiveData().value
                    ?.category
                    ?.let {
                        fragment.preselectedIds(CollectionUtils.wrapInSet(it.id))
                    }

                showSubmoduleFragment(fragment.build())
            }
        }

        return holder.containerView
    }


    override fun onSaveInstanceState(outState: Bundle) {
        // Written before calling super so the flag travels in the same bundle that onCreate reads
        // back.
        outState.putBoolean(KEY_FORWARD_TO_GEOMETRY_PICKER, forwardToGeometryPicker)
        super.onSaveInstanceState(outState)
    }


    // Geometry picker

    override fun onEditGeometry() {
        // Does nothing until the view model holds a value; the picker is seeded with the current
        // point and the detail id, and the target fragment makes onPickerResult receive the pick.
        viewModel.asLiveData().value?.let { condition ->
            val pickerFragment = GeometryPickerFragment.create(GeometryPickerFragment.PickerType.POINT, condition.point, detailedOoi?.id)
            pickerFragment.setTargetFragment(this, 0)
            navigationDelegate.navigate(pickerFragment, null)
        }
    }

    /**
     * Runs for each loaded value; every field is refreshed, and the automatic picker path sets
     * BUSY here and resets it to IDLE right before onEditGeometry on each path that opens the
     * picker.
     */
    override fun onOoiLoaded(condition: Condition?) {
        condition?.run {
            // Open the geometry picker only while no point is set and no detail is available
            val isFirstGeometrySet = point == null && !viewModel.isDetailAvailable && forwardToGeometryPicker
            if (isFirstGeometrySet) {
                setLoadingState(LoadingStateView.LoadingState.BUSY)
            }

            // Texts
            TextViewUtils.setTextIfNotFocused(conditionText, texts?.long)
            TextViewUtils.setTextIfNotFocused(riskDescriptionEdit, texts?.riskDescription)
            TextViewUtils.setTextIfNotFocused(weatherDescriptionEdit, texts?.weatherDescription)

            // Day of inspection
            dayOfInspection?.let {
                // The stored string is parsed back and shown with date, year and abbreviated
                // month; a null day clears the subText.
                dayOfInspectionButton?.subText = (
                    dateFormatter.fromNameAndSuffix(it).getLabel(
                        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_MONTH
                    )
                )
            } ?: run {
                dayOfInspectionButton?.subText = null
            }

            // Activity
            val existingViewModel = viewModel as? ConditionViewModel
            val activityId = activity?.id
            // The title is looked up in the tree delivered once; a missing activity id clears the
            // subText instead.
            if (activityId != null) {
                existingViewModel
                    ?.applyEdits()
                    ?.observeOnce { tree ->
                        activityButton?.subText = tree?.findCategory(activityId)?.title
                    }
            } else {
                activityButton?.subText = null
            }

            // Condition type
            val conditionTypeId = category?.id
            if (conditionTypeId != null) {
                // The condition type title comes from the condition tree, observed once; a null
                // category id clears the subText.
                existingViewModel?.getConditionTree()?.observeOnce { tree ->
                    conditionTypeButton?.subText = tree?.findCategory(conditionTypeId)?.title
                }
            } else {
                conditionTypeButton?.subText = null
            }

            // Details (optional) - shown on the map
            val parentIds = arguments?.getString("parentIds")
            // parentIds is only set by create for a new condition, so editing an existing one
            // skips the details and goes straight to the fallback branch.
            if (parentIds != null) {
                existingViewModel?.getOoiDetails(parentIds)?.observe(viewLifecycleOwner, Observer { detailed ->
                    detailedOoi = detailed

                    // With details and a map, the detail is drawn first and the picker opens only
                    // after the map interaction is ready, so the view behind it already shows the
                    // area.
                    if (detailed != null && mapFragment != null) {
                        mapFragment?.onMapInteractionReady { interaction: MapBoxFragment.MapInteraction? ->
                            interaction ?: return@onMapInteractionReady
                            interaction.applySnapshot(
                                interaction.createSnapshot().withDetailed(detailed)
                            )

                            // Zoom to the condition if available, otherwise zoom to the detail
                            val boundingBox = MapPointFactory.boundingBoxOf(this) ?: MapPointFactory.boundingBoxOf(detailed)
                            // The condition's own bounding box wins; with no point it falls back
                            // to the detail's box, and zoom 13.0 is applied without animation.
                            boundingBox?.let { interaction.zoomTo(it, false, 13.0) }


                            // Clearing the flag before onEditGeometry keeps a later load from
                            // reopening the picker after it was closed without a point.
                            if (isFirstGeometrySet) {
                                interaction.let { map ->
                                    boundingBox?.let { map.zoomTo(it, false, 13.0) }
                                    forwardToGeometryPicker = false

                                    setLoadingState(LoadingStateView.LoadingState.IDLE)
                                    onEditGeometry()
                                }
                            }
                        }
                    } else if (isFirstGeometrySet) {
                        // Without details or a map there is nothing to zoom to, so the picker opens at once.
                        forwardToGeometryPicker = false

                        setLoadingState(LoadingStateView.LoadingState.IDLE)
                        onEditGeometry()
                    }
                })
            }
            else if (isFirstGeometrySet) {
                // Same order as in the other paths: clear the flag, end the loading state, then
                // open the picker.
                forwardToGeometryPicker = false

                setLoadingState(LoadingStateView.LoadingState.IDLE)
                onEditGeometry()
            }
        }
    }


    // GeometryPickerFragment.PickResultListener

    override fun onPickerResult(geometryPickerFragment: GeometryPickerFragment, geoJson: GeoJson) {
        // Only the point is replaced; other fields of the builder stay as they were.
        viewModel.edit { builder, it -> with(builder) {
            point(geoJson.getPoint())
        }}
    }


    // FavoriteActivitiesFragment.TreePickerListener
    override fun onTreesSelected(selectedCategories: List<CategoryTree>) {
        // Single select is enabled in both pickers, and only a single selection is applied; an
        // empty list leaves the condition unchanged.
        if (selectedCategories.size == 1) {
            // A list with more than one entry is ignored as well, because only size 1 passes the
            // check above.
            viewModel.edit { builder, it -> with(builder) {
                // Condition trees set the category, all others the activity
                val tree = selectedCategories[0]
                // One listener serves both pickers, so the ooiType of the chosen tree decides
                // whether the pick is a category or an activity.
                if (tree.ooiType == OoiType.CONDITION) {
                    category(tree)
                }
                else {
                    activity(tree)
                }
            }}
        }
    }


    // Date picker

    override fun onDateChanged(datePickerFragment: DatePickerFragment, time: Long) {
        viewModel.edit { builder, it -> with(builder) {
            // The picked millis are stored as an ISO 8601 string, the same form onOoiLoaded parses
            // for display.
            dayOfInspection(dateFormatter.fromMillis(time).formatIso8601())
        }}
    }


    // Misc

    private lateinit var dateFormatter: Labels

    companion object {

        /**
         * Bundle key for forwardToGeometryPicker, shared by onSaveInstanceState and onCreate.
         */
        private const val KEY_FORWARD_TO_GEOMETRY_PICKER = "forward_to_geometry_picker"

        /**
         * Passing ooiId opens an existing condition; passing parentId starts a new one under that
         * parent.
         */
        @JvmStatic
        fun create(ooiId: String? = null, parentId: String? = null): EditConditionFragment {
            // Passing both throws IllegalArgumentException, so at most one arguments bundle is
            // ever built.
            if (ooiId != null && parentId != null) {
                throw IllegalArgumentException("ooiId and parentId are exclusive")
            }
            // When both ids are null, no arguments are set and onOoiLoaded finds no parentIds.
            return EditConditionFragment().apply {
                ooiId?.let {
                    arguments = Bundle().apply {
                        putInt("module_title_id", R.string.condition)
                        putString("ooi_id", ooiId)
                    }
                }

                parentId?.let {
                    arguments = Bundle().apply {
                        putInt("module_title_id", R.string.new_condition)
                        putString("parentIds", parentId)

                        // The parent id is stored twice: once as parentIds for onOoiLoaded and
                        // once inside the nested initial_args bundle.
                        val initialArgs = Bundle().apply {
                            putString("parentIds", parentId)
                        }
                        putBundle("initial_args", initialArgs)
                    }
                }
            }
        }

    }

}
