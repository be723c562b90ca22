/*
 * Builds the editing screen for a task or an inspection tied to a related object, on top of
 * BaseEditOoiFragment with a TaskViewModel. newInstance packs the title, the related object and an
 * inspection flag into the arguments, plus a nested bundle of starting values. onCreate then
 * requires those values and throws if any is absent. onCreateView wires the text field, date
 * button and done switch so that each change goes through viewModel.edit, and onOoiLoaded writes
 * loaded data back into the same views.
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
import android.widget.Switch
import androidx.annotation.LayoutRes
import androidx.lifecycle.ViewModelProvider
import com.zendelix.formatting.FormatterFactory
import com.zendelix.formatting.Labels
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.viewmodel.TaskViewModel
import com.zendelix.showcase.framework.EditableTextWatcher
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.DatePickerFragment
import com.zendelix.showcase.framework.membership.toBuilder
import java.util.concurrent.TimeUnit

/**
 * Tasks and inspections can be created based on a [relatedOoiId]
 */
class TaskEditFragment : BaseEditOoiFragment<Task, Task.Builder>(), DatePickerFragment.DatePickerListener {

    /**
     * The related object's values are read from the arguments in onCreate, which throws if any of
     * the three is missing.
     */
    private var relatedOoiId: String? = null
    private var relatedOoiTitle: String? = null
    private var relatedOoiType: OoiType? = null
    /**
     * Set in onCreate; it both renders dateOfInspection as a label and turns picked milliseconds
     * into ISO 8601.
     */
    private lateinit var dateFormatter: Labels
    /**
     * View references stay null until onCreateView assigns them, and the lookups there use
     * nullable casts.
     */
    private var taskTextEdit: EditText? = null
    private var dateButton: SelectionButton? = null
    private var taskDoneSwitch: Switch? = null

    companion object {
        @JvmStatic
        fun newInstance(ooiId: String?,
                        isInspection: Boolean,
                        relatedOoiId: String,
                        relatedOoiType: OoiType,
                        relatedOoiTitle: String): TaskEditFragment {
            val fragment = TaskEditFragment()

            val arguments = Bundle()
            // A non-null ooiId means an existing item is edited, so only that case stores "ooi_id"
            // and picks an edit title instead of a new one.
            if (ooiId != null) {
                arguments.putString("ooi_id", ooiId)
                arguments.putInt("module_title_id",
                        if (isInspection) R.string.edit_inspection else R.string.edit_task)
            } else {
                arguments.putInt("module_title_id",
                        if (isInspection) R.string.new_inspection else R.string.new_task)
            }
            arguments.putString("relatedOoiId", relatedOoiId)
            arguments.putString("relatedOoiTitle", relatedOoiTitle)
            arguments.putSerializable("relatedOoiType", relatedOoiType)
            arguments.putBoolean("is_inspection", isInspection)

            // Starting values: an inspection is seeded with the current ISO 8601 timestamp and
            // is_open false, while a task starts open with no date.
            val initialArgs = Bundle()
            if (isInspection) {
                initialArgs.putString("dateOfInspection", TimestampUtils.iso8601Timestamp())
            }
            initialArgs.putString("relatedOoiId", relatedOoiId)
            initialArgs.putString("relatedOoiTitle", relatedOoiTitle)
            initialArgs.putSerializable("relatedOoiType", relatedOoiType)
            initialArgs.putBoolean("is_open", !isInspection)
            arguments.putBundle("initial_args", initialArgs)

            fragment.arguments = arguments
            return fragment
        }

        @JvmStatic
        fun createFromSnippet(task: TaskSnippet): TaskEditFragment {
            // This reverses the seeding in newInstance. A snippet counts as an inspection only if
            // it has a dateOfInspection and is closed, so a dated snippet with isOpen true opens
            // as a task. A missing related title becomes an empty string.
            val isInspection = task.dateOfInspection != null && !task.isOpen
            return newInstance(task.id, isInspection, task.getFor().id, task.getFor().type, task.getFor().title
                    ?: "")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Shared element transitions animate bounds and transform together over 250 ms, and the
        // scroll container fades in on entry.
        val transitionSet = TransitionSet()
                .setOrdering(TransitionSet.ORDERING_TOGETHER)
                .addTransition(ChangeBounds())
                .addTransition(ChangeTransform())
                .setDuration(250)
        sharedElementEnterTransition = transitionSet
        sharedElementReturnTransition = transitionSet
        enterTransition = Fade().addTarget(R.id.scroll_container)

        val context = requireContext()

        dateFormatter = FormatterFactory.of(context).createLabels()

        relatedOoiId = arguments?.getString("relatedOoiId")
                ?: throw IllegalArgumentException("Must not be started without relatedOoiId argument")
        relatedOoiTitle = arguments?.getString("relatedOoiTitle")
                ?: throw IllegalArgumentException("Must not be started without relatedOoiTitle argument")
        relatedOoiType = arguments?.getSerializable("relatedOoiType") as? OoiType
                ?: throw IllegalArgumentException("Must not be started without relatedOoiType argument")

        showDiscardDialogIfDirty()
    }

    private fun showDiscardDialogIfDirty() {
        val initialArgs = arguments?.getBundle("initial_args")

        val initialRelatedOoiId = initialArgs?.getString("relatedOoiId")
        val initialRelateOoiTitle = initialArgs?.getString("relatedOoiTitle")
        val initialRelatedOoiType = initialArgs?.getSerializable("relatedOoiType") as? OoiType

        // Throws unless the nested bundle has a non-empty related id, a non-null title and a type.
        // newInstance always writes all three, but an empty relatedOoiId still fails here.
        if (!(initialRelatedOoiId != null && initialRelatedOoiId.isNotEmpty() &&
                        initialRelateOoiTitle != null && initialRelatedOoiType != null)) {

            throw IllegalArgumentException("Invalid InitialArgs provided")
        }
    }

    @LayoutRes
    override fun getLayoutRes() = R.layout.layout_edit_task

    override fun createViewModel(): EditOoiViewModel<Task, Task.Builder> =
            ViewModelProvider(this).get(TaskViewModel::class.java)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder(super.onCreateView(inflater, container, savedInstanceState))

        rightButton?.visibility = View.GONE

        taskTextEdit = layout.findEditText(R.id.edit_text_task)
        registerTextWatcher(taskTextEdit, object : EditableTextWatcher() {
            override fun afterTextChanged(text: Editable) {
                // Each text change stores the whole text twice. It becomes the long text, rebuilt
                // from the current texts so their other fields are kept, and also the teaser text.
                viewModel.edit { builder, currentData ->
                    builder.texts(currentData.texts.toBuilder().longText(text.toString()).build())
                    builder.teaserText(text.toString())
                }
            }
        })

        dateButton = layout.findView(R.id.btn_date_of_inspection) as SelectionButton?
        dateButton?.setStartImage(R.drawable.ic_date_range_24dp)
        dateButton?.setOnClickListener {
            // The picker is given bounds derived from the current time and a moment 365 days
            // earlier.
            val endDate = System.currentTimeMillis()
            val startDate = endDate - TimeUnit.DAYS.toMillis(365)

            val picker = DatePickerFragment.newInstance(endDate, startDate, endDate)
            showDialog(picker, DatePickerFragment::class.java.name)
        }
        // The date button shows only for inspections and the done switch only for tasks, so the
        // two are never visible together.
        val isInspection = arguments?.getBoolean("is_inspection") ?: false
        dateButton?.visibility = if (isInspection) View.VISIBLE else View.GONE

        // The switch is on when the task is done, so the builder stores isOpen as its negation.
        taskDoneSwitch = layout.findView(R.id.switch_task_done) as Switch?
        registerCheckedListener(taskDoneSwitch) { _, isChecked ->
            viewModel.edit { builder, _ ->
                builder.isOpen(!isChecked)
            }
        }
        taskDoneSwitch?.visibility = if (!isInspection) View.VISIBLE else View.GONE

        return layout.rootView
    }

    override fun onOoiLoaded(task: Task?) {
        if (task == null) {
            return
        }

        // The date is shown with its year in numeric form. Without a date the sub text is cleared,
        // so a previous date never lingers.
        if (task.dateOfInspection != null) {
            dateButton?.subText = (dateFormatter.fromNameAndSuffix(task.dateOfInspection)
                    .getLabel(DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE))
        } else {
            dateButton?.subText = null
        }

        // This uses the same inversion as the switch listener: a closed task shows as checked.
        taskDoneSwitch?.isChecked = !task.isOpen

        TextViewUtils.setTextIfNotFocused(taskTextEdit, task.texts?.long)
    }

    /**
     * Does nothing: tasks and inspections keep their geometry.
     */
    override fun onEditGeometry() {
    }

    /**
     * These overrides switch off the static map, the title, the delete action and recently-viewed
     * tracking for this screen.
     */
    override fun isStaticMapEnabled(): Boolean = false

    override fun isTitleVisible(): Boolean = false

    override fun isDeleteVisible() = false

    override fun isTrackRecentlyViewed() = false

    /**
     * The picked milliseconds are converted to ISO 8601 through the labels formatter and stored as
     * dateOfInspection, which onOoiLoaded then renders on the date button.
     */
    override fun onDateChanged(fragment: DatePickerFragment, timestamp: Long) {
        viewModel.edit { builder, _ ->
            builder.dateOfInspection(dateFormatter.fromMillis(timestamp).formatIso8601())
        }
    }
}
