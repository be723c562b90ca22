/*
 * Edits a facility's long description and its activities, taking starting values from fragment
 * arguments built by create. Each text change is sent to the listener as the LONG content kind
 * with the full text. The activities button opens a multi-select activity picker in a child
 * container, preselecting the ids stored in the arguments. When trees are chosen, onTreesSelected
 * updates the button, stores the choice back into the arguments and notifies the listener, so the
 * arguments carry the current selection between picker openings.
 */
package com.zendelix.showcase.content.details

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.content.category.FavoriteActivitiesFragment
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.EditableTextWatcher
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.animation.TransitionUtils
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import kotlin.jvm.JvmStatic

class FacilityDetailsFragment : NavigationRequest(), FavoriteActivitiesFragment.TreePickerListener {

    interface FacilityDetailsListener {
        fun onTextChanged(contentKind: ContentKind, text: String)
        fun onActivitiesChanged(activities: List<Category>)
    }

    /**
     * Calls are null-safe, so changes are not reported while this is null.
     */
    @BaseFragment.ChildListener
    private var listener: FacilityDetailsListener? = null

    /**
     * Kept so onTreesSelected can update the summary after the view is built.
     */
    private var activitiesButton: SelectionButton? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_facility_details_module, inflater, container)
        super.setToolbar(holder.findViewById<Toolbar>(R.id.toolbar))

        val textLong = holder.findEditText(R.id.edit_text_long)
        // Activities come from the arguments; later selections are written back to them so the
        // picker preselects the latest choice when it is reopened.
        val activities = arguments?.let { BundleUtils.getCategories(it, ARGUMENTS_ACTIIVITES_KEY) }

        // The text is stored under the enum name, matching how create writes textValues.
        TextViewUtils.setTextIfNotFocused(textLong, arguments?.getString(ContentKind.LONG.name))
        // Added after the initial text is set, so the starting value is not reported as a change.
        textLong.addTextChangedListener(textWatcher(ContentKind.LONG))

        activitiesButton = holder.findViewById(R.id.button_activities)
        // With no activities the button keeps whatever subtext its layout gives it.
        if (activities != null && activities.isNotEmpty()) {
            activitiesButton?.subText =
                UriBuilder.joinTokens(", ", activities.map { it.title })
        }

        activitiesButton?.setOnClickListener {
            val builder = FavoriteActivitiesFragment.builder()
                .treeSource(CategoryTreeLiveData.CategoryTreeType.ROUTING_TOUR_TREE)
                .moduleTitle(resources.getString(R.string.activities))
                .setSingleSelect(false)

            // Read again at click time, not from the earlier value, so the selection stored by
            // onTreesSelected is preselected; categories without an id are dropped.
            val selected = arguments?.let { BundleUtils.getCategories(it, ARGUMENTS_ACTIIVITES_KEY) }
            if (selected != null) {
                builder.preselectedIds(
                    selected.mapNotNull { category -> category.id }.toSet()
                )
            }

            // When this check fails, the click does nothing.
            if (canExecuteTransaction(this)) {
                val fragmentTransaction = childFragmentManager.beginTransaction()
                val fragment = FavoriteActivitiesFragment().apply {
                    arguments = builder.toBundle()
                    enterTransition = TransitionUtils.createSlideTransition(
                        context, Gravity.END
                    )
                    exitTransition = TransitionUtils.createSlideTransition(
                        context, Gravity.END
                    )
                }

                // Added to the back stack so Back closes the picker and returns to this form.
                fragmentTransaction.replace(R.id.fragment_container_sub_module, fragment)
                    .addToBackStack(null)
                    .commit()
            }
        }

        setupContentView(holder.rootView)
        return holder.rootView
    }

    /**
     * Each watcher forwards the whole current text on every edit, tagged with its content kind.
     */
    private fun textWatcher(contentKind: ContentKind): TextWatcher {
        return object : EditableTextWatcher() {

            override fun onEditableChanged(editable: Editable) {
                listener?.onTextChanged(contentKind, editable.toString())
            }
        }
    }

    override fun onTreesSelected(activities: List<CategoryTree>) {
        activitiesButton?.subText = UriBuilder.joinTokens(", ", activities.map { it.title })
        // Writing the selection back is what lets the next picker opening preselect it.
        arguments?.let { BundleUtils.putCategories(it, ARGUMENTS_ACTIIVITES_KEY, activities) }
        listener?.onActivitiesChanged(activities)
    }

    companion object {

        private val ARGUMENTS_ACTIIVITES_KEY = "arg_activities"

        /**
         * Only kinds present in textValues get a key; a missing kind reads back as null and leaves
         * the field unset.
         */
        @JvmStatic
        fun create(textValues: Map<ContentKind, String>,
                   activities: List<Category>): FacilityDetailsFragment {
            val args = Bundle()
            args.putInt("module_title_id", R.string.details)

            textValues.forEach {
                args.putString(it.key.name, it.value)
            }

            BundleUtils.putCategories(args, ARGUMENTS_ACTIIVITES_KEY, activities)

            return FacilityDetailsFragment().apply { arguments = args }
        }

        @JvmStatic
        fun create(facility: Facility): FacilityDetailsFragment {
            return create(textsToMap(facility.texts), facility.activities)
        }

        /**
         * Null texts or a null long text give an empty map; for example, a long text of "Open
         * daily" gives {LONG: "Open daily"}. The non-null assertion holds because null values are
         * filtered out first.
         */
        private fun textsToMap(texts: Texts?): Map<ContentKind, String> {
            val map = mutableMapOf<ContentKind, String?>()
            texts?.let {
                map[ContentKind.LONG] = it.long
            }
            return map.filterNot { it.value == null }.mapValues { it.value!! }
        }
    }
}
