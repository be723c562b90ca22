/*
 * Shows a bottom sheet where the user sets a waypoint's title, optional description and icon, then
 * reports the result to a parent listener. Setup values arrive as fragment arguments built by
 * newInstance and are read in onCreate, before onCreateView relies on them. The icon list comes
 * from WaypointIconsViewModel as observed data. When it arrives, the inner adapter is filled with
 * a preselected icon, and the adapter's callback re-checks whether saving is allowed. The save
 * button stays disabled until an icon is selected and the title is non-empty, and the save, cancel
 * and delete buttons all dismiss the sheet.
 */
package com.zendelix.showcase.content.details

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.WaypointIconLoaderFactory
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BottomSheetFragment
import com.zendelix.showcase.framework.membership.setSelectableItemForeground
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.ContentRequests
import com.zendelix.showcase.viewmodel.WaypointIconsViewModel
import kotlin.jvm.JvmStatic

/**
 * A bottom sheet for creating and editing waypoints.
 */
class WaypointEditDialog : BottomSheetFragment() {

    /**
     * Receives the dialog's result. onSave gets a null id when no segment id was passed in the
     * arguments, and onDelete is only called with a non-null id.
     */
    interface WaypointEditListener {
        fun onSave(dialog: WaypointEditDialog, id: String?, title: String, icon: WaypointIcon, description: String?)
        fun onDelete(dialog: WaypointEditDialog, id: String)
    }

    /**
     * Assigned in onCreate, so it must not be read before then; it supplies the icon list and its
     * reload.
     */
    private lateinit var viewModel: WaypointIconsViewModel
    /**
     * Read from the arguments in onCreate and used in onCreateView to pick the info text.
     */
    private lateinit var origin: Origin

    /**
     * Null when no segment id was passed. It goes to onSave unchanged and must be non-null for
     * onDelete to be called.
     */
    private var waypointSegmentId: String? = null
    private var titleLayout: FloatingLabelLayout? = null
    private var descriptionLayout: FloatingLabelLayout? = null
    private var iconRecyclerView: RecyclerView? = null
    private var iconAdapter: WaypointIconAdapter? = null
    private var loadingStateView: LoadingStateView? = null
    private var deleteButton: StandardButton? = null
    private var cancelButton: StandardButton? = null
    private var saveButton: StandardButton? = null
    /**
     * Not assigned anywhere in this class, and every call on it uses ?., so with no listener, save
     * and delete still dismiss the sheet but report nothing.
     */
    @BaseFragment.ChildListener
    private var listener: WaypointEditListener? = null
    /**
     * Defaults to true both here and when the argument is missing; false hides the delete button.
     */
    private var isEditMode = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this)[WaypointIconsViewModel::class.java]
        // as? yields null for a missing or non-Origin value, so the elvis throws and the fragment
        // cannot start without a valid origin.
        origin = arguments?.getSerializable(ORIGIN) as? Origin
            ?: throw IllegalArgumentException("Must not be started without ORIGIN argument")
        waypointSegmentId = arguments?.getString(WAYPOINT_SEGMENT_ID)
        // getBoolean's default of true covers a missing key; the fallback to the field only
        // applies when arguments itself is null.
        isEditMode = arguments?.getBoolean(IS_EDIT_MODE, true) ?: isEditMode
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_edit_waypoint_bottom_sheet, inflater, container)

        // The when covers both Origin values with no else, so a new Origin value needs a branch
        // here.
        layout.findView<TextView>(R.id.waypoint_info_text)?.apply {
            setText(
                when (origin) {
                    Origin.TOURPLANNER -> R.string.waypoints_create_info_text_planner
                    Origin.TRACKRECORDER -> R.string.waypoints_create_info_text_tracker
                }
            )
        }

        // Opens a knowledge page by a fixed id through the main activity's navigation.
        layout.findView<View>(R.id.waypoint_help_info_label)?.setOnClickListener {
            val request = ContentRequests.createRequest(HELP_KNOWLEDGEPAGE, OoiType.KNOWLEDGE_PAGE)
            mainActivityCallback.navigate(request, null)
        }

        titleLayout = layout.findView<FloatingLabelLayout>(R.id.waypoint_edit_title)
        // Only afterTextChanged does work: every edit of the title re-evaluates whether save is
        // enabled.
        titleLayout?.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                updateSaveButton()
            }
        })

        descriptionLayout = layout.findView<FloatingLabelLayout>(R.id.waypoint_edit_description)
        descriptionLayout?.editText?.imeOptions = EditorInfo.IME_ACTION_DONE

        iconRecyclerView = layout.findView<RecyclerView>(R.id.waypoint_edit_icon_recycler_view)
        // The callback runs both on the preselection in setIcons and on user taps. It refreshes
        // all rows so the highlight moves, and re-checks the save button; the icon argument is
        // unused.
        iconAdapter = WaypointIconAdapter(OAGlide.with(this)).apply {
            setCallback {
                notifyDataSetChanged()
                updateSaveButton()
            }
        }
        iconRecyclerView?.adapter = iconAdapter
        iconRecyclerView?.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)

        loadingStateView = layout.findView<LoadingStateView>(R.id.loading_state)

        deleteButton = layout.findView<StandardButton>(R.id.waypoint_edit_delete_button)
        // The click handler checks isEditMode again, so outside edit mode, or with no segment id,
        // delete only dismisses.
        if (!isEditMode) {
            deleteButton?.visibility = View.GONE
        }
        deleteButton?.setOnClickListener {
            if (isEditMode) {
                waypointSegmentId?.let {
                    listener?.onDelete(this, it)
                }
            }
            dismiss()
        }

        cancelButton = layout.findView<StandardButton>(R.id.waypoint_cancel_button)
        cancelButton?.setOnClickListener {
            dismiss()
        }

        saveButton = layout.findView<StandardButton>(R.id.waypoint_save_button)
        // Setting the initial title further down triggers updateSaveButton, but no icon is
        // selected yet, so the button stays disabled until icons load.
        saveButton?.isEnabled = false
        saveButton?.setOnClickListener {
            // If the title view or the selected icon is missing, this returns without saving or
            // dismissing.
            val title = titleLayout?.textValue ?: return@setOnClickListener
            val icon = iconAdapter?.selectedIcon ?: return@setOnClickListener
            val description = descriptionLayout?.textValue
            listener?.onSave(this, waypointSegmentId, title, icon, description)
            dismiss()
        }

        // Falls back to a default title string when none was passed, so a new waypoint starts with
        // a non-empty title.
        titleLayout?.textValue = arguments?.getString(WAYPOINT_TITLE) ?: getString(R.string.manually_waypoint)
        arguments?.getString(WAYPOINT_DESCRIPTION)?.let {
            descriptionLayout?.textValue = it
        }

        return layout.containerView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Hides the icon list behind a busy state until the observed data delivers icons.
        updateLoadingState(LoadingStateView.LoadingState.BUSY)

        // Runs again each time the icon list changes, for example after a reload. A null or empty
        // list switches to the error state, which offers a reload action.
        viewModel.getWaypointIcons().observe(lifecycleHolder, Observer { icons ->
            if (icons.isNullOrEmpty()) {
                updateLoadingState(LoadingStateView.LoadingState.ERRONEOUS)
            } else {
                // A missing or non-Name argument falls back to FLAG. If no loaded icon has that
                // name, the first icon in the list is selected instead.
                val waypointIconName = arguments?.getSerializable(WAYPOINT_ICON_NAME)
                    as? WaypointIcon.Name ?: WaypointIcon.Name.FLAG

                val iconToSelect = icons.firstOrNull { it.name == waypointIconName } ?: icons.first()

                // setIcons invokes the adapter callback, which enables save if the title is
                // non-empty.
                iconAdapter?.setIcons(icons, iconToSelect)

                updateLoadingState(LoadingStateView.LoadingState.IDLE)
            }
        })
    }

    /**
     * Enabled only when an icon is selected and the title is non-null and non-empty. A title of
     * only spaces still counts as non-empty.
     */
    private fun updateSaveButton() {
        val icon = iconAdapter?.selectedIcon
        val title = titleLayout?.textValue
        saveButton?.isEnabled = icon != null && !title.isNullOrEmpty()
    }

    /**
     * Pairs each state group with list visibility: the icon list is visible only in the idle
     * states and hidden in busy and error states.
     */
    private fun updateLoadingState(loadingState: LoadingState) {
        when (loadingState) {
            LoadingState.IDLE,
            LoadingState.IDLE_MESSAGE -> {
                loadingStateView?.setState(loadingState)
                iconRecyclerView?.visibility = View.VISIBLE
            }
            LoadingState.BUSY,
            LoadingState.BUSY_MESSAGE -> {
                loadingStateView?.setState(loadingState)
                iconRecyclerView?.visibility = View.GONE
            }
            LoadingState.ERRONEOUS,
            LoadingState.ERRONEOUS_MESSAGE -> {
                loadingStateView?.setState(loadingState)
                iconRecyclerView?.visibility = View.GONE
                // Reload goes through the view model, and the observer in onActivityCreated
                // handles whatever list results.
                loadingStateView?.setOnReloadClickListener {
                    viewModel.refreshWaypointIcons()
                }
            }
        }
    }

    enum class Origin {
        TOURPLANNER,
        TRACKRECORDER
    }

    /**
     * Holds its own copy of the icon list and one selected icon. Rows are plain ImageViews, and
     * the highlighted row is found by comparing names rather than object identity.
     */
    private class WaypointIconAdapter(private val glideRequests: GlideRequests)
        : RecyclerView.Adapter<WaypointIconAdapter.IconViewHolder>() {

        private var callback: ((icon: WaypointIcon) -> Unit)? = null
        private val icons = ArrayList<WaypointIcon>()
        var selectedIcon: WaypointIcon? = null
            private set

        fun setCallback(callback: (icon: WaypointIcon) -> Unit) {
            this.callback = callback
        }

        /**
         * Replaces the whole list, sets the selection before refreshing, then invokes the callback
         * so the dialog recomputes its save state.
         */
        fun setIcons(waypointIcons: List<WaypointIcon>, preselectedIcon: WaypointIcon) {
            icons.clear()
            icons.addAll(waypointIcons)
            selectedIcon = preselectedIcon
            notifyDataSetChanged()
            callback?.invoke(preselectedIcon)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
            val imageView = ImageView(parent.context)
            // Each cell is 48dp square with 4dp margins on every side, so neighbouring cells start
            // 56dp apart along the horizontal list.
            val size = DisplayUtils.dpToPxInt(parent.context, 48f)
            val padding = DisplayUtils.dpToPxInt(parent.context, 4f)
            val layoutParams = ViewGroup.MarginLayoutParams(size, size).apply {
                setMargins(padding, padding, padding, padding)
            }
            imageView.layoutParams = layoutParams
            imageView.setSelectableItemForeground()
            return IconViewHolder(imageView)
        }

        override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
            val key = icons[position]
            // Matching by name keeps an icon highlighted when a reloaded list holds a different
            // object with the same name.
            if (selectedIcon?.name == key.name) {
                holder.icon.setBackgroundResource(R.drawable.background_oa_gray_border)
            } else {
                holder.icon.setBackgroundColor(ContextCompat.getColor(holder.icon.context, R.color.oa_gray_background))
            }

            glideRequests.load(
                WaypointIconLoaderFactory.OAWaypointIcon.builder().from(key).build()
            ).into(holder.icon)

            // Stores the tapped icon as the selection, tells the dialog, and redraws all rows so
            // only the new selection gets the border.
            holder.icon.setOnClickListener {
                selectedIcon = key
                callback?.invoke(key)
                notifyDataSetChanged()
            }
        }

        override fun getItemCount(): Int {
            return icons.size
        }

        class IconViewHolder(val icon: ImageView) : RecyclerView.ViewHolder(icon)
    }

    /**
     * Puts every setting into the argument Bundle, which onCreate, onCreateView and
     * onActivityCreated read back through the keys below.
     */
    companion object ContentFactory {
        @JvmStatic
        fun newInstance(
            origin: Origin,
            segmentId: String?,
            title: String?,
            description: String?,
            name: WaypointIcon.Name? = WaypointIcon.Name.FLAG,
            isEditMode: Boolean = true
        ): WaypointEditDialog {
            val args = Bundle().apply {
                putSerializable(ORIGIN, origin)
                putString(WAYPOINT_SEGMENT_ID, segmentId)
                putString(WAYPOINT_TITLE, title)
                putString(WAYPOINT_DESCRIPTION, description)
                // A null name is stored as null and falls back to FLAG when the icons load.
                putSerializable(WAYPOINT_ICON_NAME, name)
                putBoolean(IS_EDIT_MODE, isEditMode)
            }
            return WaypointEditDialog().apply {
                arguments = args
            }
        }

        private const val ORIGIN = "origin"
        private const val WAYPOINT_SEGMENT_ID = "waypoint_segment_id"
        private const val WAYPOINT_TITLE = "waypoint_title"
        private const val WAYPOINT_DESCRIPTION = "waypoint_description"
        private const val WAYPOINT_ICON_NAME = "waypoint_icon_name"
        private const val IS_EDIT_MODE = "is_edit_mode"
        private const val HELP_KNOWLEDGEPAGE = "45691528"
    }
}
