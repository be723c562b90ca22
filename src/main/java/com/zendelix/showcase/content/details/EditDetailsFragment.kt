/*
 * Lets the user edit a point's details, such as ratings, best season, tag-group attributes and,
 * for cross-country skiing, techniques and last grooming. newInstance packs a tour's values into
 * arguments, onCreate reads them (or saved state) into mutable fields, and onCreateView binds
 * those fields to views. Each view callback, picker dialog and selection dialog writes back into
 * the same fields and forwards the change to the EditDetailsListener. onSaveInstanceState writes
 * every field to the bundle under the same keys onCreate reads, so the edit state survives
 * recreation.
 */
package com.zendelix.showcase.content.details

import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.formatting.FormatterFactory
import com.zendelix.formatting.Labels
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.SkiingTechnique
import com.zendelix.sdk.objects.ooi.SkiingTechnique.CLASSIC
import com.zendelix.sdk.objects.ooi.SkiingTechnique.SKATING
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.ooi.WinterInfo
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.viewmodel.CategoryTagsViewModel as EditDetailsViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.SelectionDialogFragment
import com.zendelix.showcase.framework.SelectionOption
import com.zendelix.showcase.framework.animation.TransitionUtils
import com.zendelix.showcase.framework.dialog.DatePickerFragment as DatePickerDialogFragment
import com.zendelix.showcase.framework.dialog.DatePickerFragment.DatePickerListener
import com.zendelix.showcase.framework.dialog.TimePickerFragment
import com.zendelix.showcase.framework.dialog.TimePickerFragment.OnTimeChosenListener
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.membership.toBuilder
import com.zendelix.showcase.framework.views.ClassificationView
import com.zendelix.showcase.framework.views.SeasonsView
import java.util.Calendar

class EditDetailsFragment : NavigationRequest(), DatePickerListener, OnTimeChosenListener,
        SelectionDialogFragment.SelectionListener {

    /**
     * Callback contract for the parent; each method is invoked right after the user changes the
     * matching value here.
     */
    interface EditDetailsListener {
        fun onRatingChanged(editRating: RatingType, value: Int)
        fun onSeasonChanged(season: Season)
        fun onWinterInfoChanged(winterInfo: WinterInfo)
        fun onSelectionChanged(selectionItem: SelectionOption.SelectionItem?, selected: Boolean)
    }

    /**
     * Names which of the four classification views produced a change in onRatingChanged.
     */
    enum class RatingType {
        EXPERIENCE,
        LANDSCAPE,
        STAMINA,
        TECHNIQUE
    }

    /**
     * Shows date, year and time together; used wherever the last grooming moment is shown as the
     * button subtext.
     */
    private val dateFormatFlags = (DateUtils.FORMAT_SHOW_DATE
            or DateUtils.FORMAT_SHOW_YEAR
            or DateUtils.FORMAT_SHOW_TIME)

    private lateinit var dateFormatter: Labels
    private lateinit var viewModel: EditDetailsViewModel

    private var categoryId: String? = null
    private var experienceView: ClassificationView? = null
    private var landscapeView: ClassificationView? = null
    private var staminaView: ClassificationView? = null
    private var techniqueView: ClassificationView? = null
    private var seasonsView: SeasonsView? = null
    private var lastGroomingButton: SelectionButton? = null
    private var skiingTechniqueButton: SelectionButton? = null
    private var ratingInfo: RatingInfo? = null
    private var season: Season? = null
    /**
     * Holds the names of selected tags across all tag groups; TagGroupObserver reads it to
     * preselect items, and onItemSelectionChanged adds or removes names.
     */
    private var selectedAttributes: MutableList<String>? = null
    /**
     * Epoch millis of the last grooming; 0 or null means unset and is shown as no subtext and sent
     * as no timestamp.
     */
    private var lastGrooming: Long? = null
    private var skiingTechniques: MutableList<SkiingTechnique>? = null
    /**
     * Keeps the day picked in the date dialog until the time dialog finishes, since the two
     * pickers run one after another.
     */
    private var temporaryLastGrooming: Long? = null

    private var attributeContainer: LinearLayout? = null

    /**
     * Maps the chosen techniques to localized labels for the button subtext; techniques other than
     * SKATING and CLASSIC are dropped rather than shown.
     */
    private val skiingTechniqueNames: List<String>?
        get() = skiingTechniques?.mapNotNull {
            when (it) {
                SKATING -> resources.getString(R.string.skating)
                CLASSIC -> resources.getString(R.string.classic)
                else -> null
            }
        }

    @BaseFragment.ChildListener
    private var listener: EditDetailsListener? = null

    /**
     * Restores from saved state when there is one, else reads the arguments from newInstance, so
     * edits made before recreation win over the original values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(EditDetailsViewModel::class.java)

        dateFormatter = FormatterFactory.create(requireContext()).createLabels()

        if (savedInstanceState != null) {
            ratingInfo = BundleUtils.getRatingInfo(savedInstanceState, KEY_RATING_INFO)
            // Season travels inside a SeasonWrapper Parcelable; a missing or differently typed
            // parcel leaves season null.
            season = (savedInstanceState.getParcelable<Parcelable>(KEY_SEASON) as? SeasonWrapper)?.value() as Season?
            selectedAttributes = savedInstanceState.getStringArrayList(KEY_SELECTED_ATTRIBUTES)
            // getLong returns 0 when the key is absent, which the rest of the class treats as no
            // grooming date.
            lastGrooming = savedInstanceState.getLong(KEY_LAST_GROOMING)
            // Techniques are stored as enum names and turned back with valueOf; wrapping in
            // ArrayList keeps the list mutable for later replacement.
            skiingTechniques = savedInstanceState.getStringArrayList(KEY_SKIING_TECHNIQUE)?.map {
                SkiingTechnique.valueOf(it)
            }?.let { ArrayList(it) }
            categoryId = savedInstanceState.getString(KEY_CATEGORY_ID)
            temporaryLastGrooming = savedInstanceState.getLong(KEY_TEMPORARY_LAST_GROOMING)

        } else {
            ratingInfo = arguments?.let { BundleUtils.getRatingInfo(it, KEY_RATING_INFO) }
            season = (arguments?.getParcelable(KEY_SEASON) as SeasonWrapper?)?.value() as Season?
            selectedAttributes = arguments?.getStringArrayList(KEY_SELECTED_ATTRIBUTES)?.toMutableList() ?: ArrayList()
            lastGrooming = arguments?.getLong(KEY_LAST_GROOMING)
            skiingTechniques = arguments?.getStringArrayList(KEY_SKIING_TECHNIQUE)?.map {
                SkiingTechnique.valueOf(it)
            }?.toMutableList() ?: ArrayList()
            categoryId = arguments?.getString(KEY_CATEGORY_ID)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.create(R.layout.fragment_edit_details_module, inflater, container)

        val toolbar: Toolbar = layoutHolder.findView(R.id.toolbar)
        setupToolbar(toolbar)

        experienceView = layoutHolder.findView(R.id.edit_tour_experience)
        landscapeView = layoutHolder.findView(R.id.edit_tour_landscape)
        staminaView = layoutHolder.findView(R.id.edit_tour_stamina)
        techniqueView = layoutHolder.findView(R.id.edit_tour_technique)
        skiingTechniqueButton = layoutHolder.findView(R.id.btn_skiing_technique)
        lastGroomingButton = layoutHolder.findView(R.id.btn_last_grooming)
        seasonsView = layoutHolder.findView(R.id.edit_tour_best_season)
        attributeContainer = layoutHolder.findView(R.id.edit_details_attribute_container)

        // With no rating from the arguments, one is built via toBuilder so the newBuilder calls in
        // the listeners below have an object to copy from.
        if (ratingInfo == null) {
            ratingInfo = ratingInfo.toBuilder().build()
        }

        experienceView?.setClassification(ratingInfo?.experience ?: 0)
        landscapeView?.setClassification(ratingInfo?.landscape ?: 0)
        staminaView?.setClassification(ratingInfo?.stamina ?: 0)
        techniqueView?.setClassification(ratingInfo?.technique ?: 0)

        // Each classification listener notifies the parent first and then rebuilds the local
        // RatingInfo with just that field changed, which is the copy saved in onSaveInstanceState.
        experienceView?.setListener(object : ClassificationView.ClassificationListener {
            override fun onClassificationChanged(value: Int) {
                listener?.onRatingChanged(RatingType.EXPERIENCE, value)
                ratingInfo = ratingInfo?.newBuilder()?.experience(value)?.build()
            }
        })
        landscapeView?.setListener(object : ClassificationView.ClassificationListener {
            override fun onClassificationChanged(value: Int) {
                listener?.onRatingChanged(RatingType.LANDSCAPE, value)
                ratingInfo = ratingInfo?.newBuilder()?.landscape(value)?.build()
            }
        })
        staminaView?.setListener(object : ClassificationView.ClassificationListener {
            override fun onClassificationChanged(value: Int) {
                listener?.onRatingChanged(RatingType.STAMINA, value)
                ratingInfo = ratingInfo?.newBuilder()?.stamina(value)?.build()
            }
        })
        techniqueView?.setListener(object : ClassificationView.ClassificationListener {
            override fun onClassificationChanged(value: Int) {
                listener?.onRatingChanged(RatingType.TECHNIQUE, value)
                ratingInfo = ratingInfo?.newBuilder()?.technique(value)?.build()
            }
        })

        val winterInfoLayout = layoutHolder.findView<ViewGroup>(R.id.layout_winter_info)
        // The winter block starts hidden and is shown only when the resolvable views for the
        // category include a skiing technique or last grooming editor.
        winterInfoLayout?.visibility = View.GONE

        categoryId?.let {
            // Resolvable views are loaded only when a category id is known and the boolean
            // resource enables it; otherwise the winter block stays hidden.
            if (resources.getBoolean(R.bool.dms__enabled)) {
                viewModel.loadResolvableViews(it).observe(viewLifecycleOwner, Observer {
                    if (it.contains(ResolvableView.CROSS_COUNTRY_SKIING_TECHNIQUE_EDIT)) {
                        winterInfoLayout?.visibility = View.VISIBLE

                        skiingTechniqueButton?.visibility = View.VISIBLE
                        skiingTechniqueButton?.subText = skiingTechniqueNames?.joinToString(", ")
                        skiingTechniqueButton?.setOnClickListener {
                            // Builds the two fixed options, each tagged with its enum name so
                            // onItemSelectionChanged can map the choice back with valueOf.
                            val skiingTechniqueItems = mutableListOf<SelectionOption.SelectionItem>()
                            SelectionOption.SelectionItem(resources.getString(R.string.classic),
                                    CLASSIC.name, null, -1, null).apply {
                                setSelected(skiingTechniques?.contains(CLASSIC) ?: false)
                                skiingTechniqueItems.add(this)
                            }
                            SelectionOption.SelectionItem(resources.getString(R.string.skating),
                                    SKATING.name, null, -1, null).apply {
                                setSelected(skiingTechniques?.contains(SKATING) ?: false)
                                skiingTechniqueItems.add(this)
                            }
                            // The picker is added under SKIING_TECHNIQUE_PICKER_TAG, which
                            // onItemSelectionChanged uses to tell it apart from the attribute
                            // dialogs.
                            SelectionDialogFragment.newInstance(skiingTechniqueItems, false, false)
                                    .apply {
                                        enterTransition = TransitionUtils.createSlideTransition(
                                                this@EditDetailsFragment.requireContext(), Gravity.END)
                                    }.let {
                                        // The dialog is committed only when canExecuteTransaction
                                        // allows it; otherwise the click has no effect.
                                        if (canExecuteTransaction(this@EditDetailsFragment)) {
                                            childFragmentManager.beginTransaction()
                                                    .replace(R.id.fragment_container_sub_module, it, SKIING_TECHNIQUE_PICKER_TAG)
                                                    .addToBackStack(null)
                                                    .commit()
                                        }
                                    }
                        }
                    }
                    if (it.contains(ResolvableView.CROSS_COUNTRY_SKIING_LAST_GROOMING)) {
                        winterInfoLayout?.visibility = View.VISIBLE

                        lastGroomingButton?.visibility = View.VISIBLE
                        // A stored value of 0 gives a null subtext, so the button shows no date
                        // for an unset grooming time.
                        lastGroomingButton?.subText = lastGrooming?.let {
                            if (it != 0L) {
                                dateFormatter.fromMillis(it).getLabel(dateFormatFlags)
                            } else {
                                null
                            }
                        }
                        lastGroomingButton?.setOnClickListener {
                            // Starts the two-step pick: the chosen day arrives in onDateChanged,
                            // which then opens the time picker.
                            showDialog(DatePickerDialogFragment.newInstance(
                                    Calendar.getInstance().timeInMillis,
                                    0,
                                    Calendar.getInstance().timeInMillis),
                                    DatePickerDialogFragment::class.java.name)
                        }
                    }
                })
            }
        }

        // A null season is replaced with a built default before binding, and the value bind
        // returns becomes the stored season.
        if (season == null) {
            season = season.toBuilder().build()
        }
        season = seasonsView?.bind(SeasonsView.SeasonsViewMode.TWO_STATE_TOGGLE, season)
        seasonsView?.setListener(object : SeasonsView.SeasonsViewListener {
            override fun onSeasonSelected(season: Season) {
                listener?.onSeasonChanged(season)
                this@EditDetailsFragment.season = season
            }
        })

        return layoutHolder.getRootView()
            .also { setupView(it) }
    }

    /**
     * Sends a complete WinterInfo built from the current fields; techniques are sorted, and a last
     * grooming of 0 is sent as no timestamp instead of an ISO-8601 string.
     */
    private fun updateWinterInfo() {
        listener?.onWinterInfoChanged(WinterInfo.builder()
                .crossCountrySkiingTechniques(skiingTechniques?.toSortedSet() ?: setOf())
                .lastGrooming(lastGrooming?.takeIf { it != 0L }?.let {
                    TimestampUtils.iso8601Timestamp(it)
                })
                .build())
    }

    /**
     * Keeps the picked day in temporaryLastGrooming, reports the current winter state, and opens
     * the time picker set to the present hour and minute.
     */
    override fun onDateChanged(fragment: DatePickerDialogFragment, timeInMillis: Long) {
        temporaryLastGrooming = timeInMillis
        updateWinterInfo()

        val now = Calendar.getInstance()
        showDialog(TimePickerFragment.newInstance(
            now.get(Calendar.HOUR_OF_DAY),
            now.get(Calendar.MINUTE),
            DateFormat.is24HourFormat(requireContext())),
            TimePickerFragment::class.java.name)
    }

    /**
     * Merges the picked time into the stored day: the calendar starts at temporaryLastGrooming,
     * then only hour and minute are replaced, so picking 14:30 keeps the chosen day and sets the
     * time to 14:30.
     */
    override fun onTimeChosen(fragment: TimePickerFragment, hourOfDay: Int, minute: Int) {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = temporaryLastGrooming ?: 0
            set(Calendar.HOUR_OF_DAY, hourOfDay)
            set(Calendar.MINUTE, minute)
        }
        lastGrooming = calendar.timeInMillis
        // The subtext is refreshed here because the observer in onCreateView set it only once,
        // from the value at that moment.
        lastGroomingButton?.subText = dateFormatter.fromMillis(lastGrooming ?: 0).getLabel(dateFormatFlags)
        updateWinterInfo()
    }

    /**
     * Tag groups are loaded once the view exists, since the observer adds buttons into
     * attributeContainer.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        categoryId?.let {
            viewModel.loadTagGroups(it).observe(viewLifecycleOwner, TagGroupObserver())
        }
    }

    /**
     * Builds one SelectionButton per tag group, with its options preselected from
     * selectedAttributes as they stood when the groups arrived.
     */
    inner class TagGroupObserver : Observer<List<TagGroup>> {
        override fun onChanged(groups: List<TagGroup>) {
            for ((index, group) in groups.withIndex()) {
                val selectionButton = SelectionButton(requireContext())
                selectionButton.text = group.title
                // Title plus position makes the view tag unique even when two groups share a
                // title, for example "Views" at index 2 gives "Views2"; the dialog fragment reuses
                // this tag so the button can be found again.
                val tag = group.title + index
                selectionButton.setTag(tag)

                val subTextTitles = ArrayList<String>()
                // Options are built once per group, and the same list object is handed to the
                // dialog on every click.
                val options = group.tags.map {
                    val selectionItem = SelectionOption.SelectionItem(it.title, it.name, null, -1, null)

                    if (selectedAttributes?.contains(it.name) == true) {
                        selectionItem.setSelected(true)
                        subTextTitles.add(it.title)
                    }

                    selectionItem
                }

                selectionButton.setOnClickListener {
                    SelectionDialogFragment.newInstance(options, false, false)
                            .apply {
                                enterTransition = TransitionUtils.createSlideTransition(
                                        this@EditDetailsFragment.requireContext(), Gravity.END)
                            }.let {
                                if (canExecuteTransaction(this@EditDetailsFragment)) {
                                    childFragmentManager.beginTransaction()
                                            .replace(R.id.fragment_container_sub_module, it, tag)
                                            .addToBackStack(null)
                                            .commit()
                                }
                            }
                }

                // Initial subtext lists the titles of the preselected tags, comma separated, or is
                // empty if none match.
                selectionButton.subText = subTextTitles.joinToString(", ")
                // Buttons are appended, so each further emission from the observed data adds
                // another set beneath the earlier ones.
                attributeContainer?.addView(selectionButton)
            }
        }
    }

    /**
     * Routes the result by the dialog's fragment tag: the technique picker replaces the technique
     * list, and any other tag is treated as an attribute group.
     */
    override fun onItemSelectionChanged(fragment: SelectionDialogFragment?, selectionItem: SelectionOption.SelectionItem?, selected: Boolean, selectedItems: List<SelectionOption.SelectionItem>?) {
        if (fragment?.tag == SKIING_TECHNIQUE_PICKER_TAG) {
            // The whole technique list is rebuilt from selectedItems rather than toggled; each
            // item tag is an enum name set when the option was created.
            skiingTechniques = selectedItems?.map {
                SkiingTechnique.valueOf(it.tag!!)
            }?.toMutableList() ?: ArrayList()
            skiingTechniqueButton?.subText = skiingTechniqueNames?.joinToString(", ")
            updateWinterInfo()
        } else {
            (attributeContainer?.findViewWithTag<View>(fragment?.tag) as SelectionButton?)?.apply {
                subText = selectedItems?.joinToString(", ") { it.title.orEmpty() }
            }

            val value = selectionItem?.tag
            // Adds the tag name only on a selection with a non-null tag; any other case removes
            // it, so a deselected name leaves the list.
            if (selected && value != null) {
                selectedAttributes?.add(value)
            } else {
                selectedAttributes?.remove(value)
            }

            // Forwarded even when selectionItem is null, leaving the parent to decide how to
            // handle it.
            listener?.onSelectionChanged(selectionItem, selected)
        }
    }

    /**
     * Writes each field under the key onCreate reads; null lastGrooming and temporaryLastGrooming
     * are stored as 0, which reads back as unset.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        BundleUtils.put(outState, KEY_RATING_INFO, ratingInfo)
        outState.putParcelable(KEY_SEASON, SeasonWrapper(season))
        outState.putStringArrayList(KEY_SELECTED_ATTRIBUTES, ArrayList(selectedAttributes ?: emptyList()))
        outState.putLong(KEY_LAST_GROOMING, lastGrooming ?: 0)
        outState.putString(KEY_CATEGORY_ID, categoryId)
        outState.putStringArrayList(KEY_SKIING_TECHNIQUE, ArrayList(skiingTechniques?.map { it.name } ?: emptyList()))
        outState.putLong(KEY_TEMPORARY_LAST_GROOMING, temporaryLastGrooming ?: 0)
    }

    companion object {

        // Fragment creation start

        private const val KEY_RATING_INFO = "rating_info"

        private const val KEY_SEASON = "season"

        private const val KEY_SELECTED_ATTRIBUTES = "selected_attributes"

        private const val KEY_LAST_GROOMING = "last_grooming"

        private const val KEY_SKIING_TECHNIQUE = "skiing_technique"

        private const val KEY_CATEGORY_ID = "category_id"

        private const val KEY_TEMPORARY_LAST_GROOMING = "temporary_last_grooming"

        private const val SKIING_TECHNIQUE_PICKER_TAG = "skiing_technique_picker"

        /**
         * Only tours fill in rating, attributes, season and winter info; other types carry just
         * the category id and the module title resource id.
         */
        @JvmStatic
        fun newInstance(ooi: OoiDetailed): EditDetailsFragment {
            val args = Bundle().apply {
                putInt("module_title_id", R.string.details)
                putString(KEY_CATEGORY_ID, ooi.category.id)
                if (ooi.type == OoiType.TOUR) {
                    val tour = ooi as? Tour
                    BundleUtils.put(this, KEY_RATING_INFO, tour?.ratingInfo)
                    tour?.properties?.also {
                        // Stores attribute names, which match the tag names compared against in
                        // TagGroupObserver.
                        putStringArrayList(KEY_SELECTED_ATTRIBUTES, ArrayList(it.map { it.name }))
                    }
                    putParcelable(KEY_SEASON, SeasonWrapper(tour?.season))
                    tour?.winterInfo?.also {
                        it.crossCountrySkiingTechniques?.also {
                            putStringArrayList(KEY_SKIING_TECHNIQUE,
                                    ArrayList(it.map { it.name }))
                        }
                        it.lastGrooming?.also {
                            // Last grooming is converted from an ISO-8601 string to millis here
                            // and back to ISO-8601 in updateWinterInfo.
                            putLong(KEY_LAST_GROOMING, TimestampUtils.millisFromIso8601Timestamp(it))
                        }
                    }
                }
            }
            return EditDetailsFragment().apply {
                arguments = args
            }
        }

        // Fragment creation end

    }
}
