package com.zendelix.showcase.search.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.google.android.material.chip.Chip
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.livecontent.LoadResult

/**
 * The row of filter chips over a result list: the "everything" chip, a chip per filter the server
 * suggests for the results, and (unless the list is a plain list) the button to the filter page.
 * Taps go to the host's [Listener].
 */
class FilterPanelFragment : BaseFragment() {

    interface Listener {
        fun onFilterItemSelected(item: FilterItem)
        fun openFilterModule()
    }

    /** The chips the user tapped since the list's filter was last set from the filter page. */
    class Session {
        val selected = mutableListOf<FilterItem>()

        fun reset() = selected.clear()
    }

    @BaseFragment.ChildListener
    private var listener: Listener? = null

    val session = Session()
    private var chips: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        chips = LinearLayout(requireContext()).apply { id = R.id.filter_panel_chips }
        return HorizontalScrollView(requireContext()).apply { addView(chips) }
    }

    /** Shows the chips for the results of [dataSource]. */
    fun showResults(dataSource: OoiDataSource?, result: LoadResult<OoiSnippet>) {
        val row = chips ?: return
        row.removeAllViews()
        val args = requireArguments()
        val items = listOfNotNull(args.getString(ARG_TITLE)?.takeIf { it.isNotEmpty() }?.let(::PlaceholderFilterItem)) +
            result.pager.filterSuggestions.orEmpty().map(::SuggestionFilterItem)
        if (dataSource != null && !args.getBoolean(ARG_LIST_ONLY)) {
            row.addView(chip(getString(R.string.filter), false) { listener?.openFilterModule() })
        }
        items.forEach { item ->
            row.addView(chip(item.title, (item as? SuggestionFilterItem)?.suggestion?.isActive == true) {
                session.selected += item
                listener?.onFilterItemSelected(item)
            })
        }
    }

    private fun chip(text: String, checked: Boolean, onClick: () -> Unit) = Chip(requireContext()).apply {
        this.text = text
        isCheckable = true
        isChecked = checked
        setOnClickListener { onClick() }
    }

    companion object {
        private const val ARG_LIST_ONLY = "list_only"
        private const val ARG_TITLE = "placeholder_title"

        /**
         * @param listOnly the list cannot be filtered further (no button to the filter page)
         * @param placeholderTitle the text of the "everything" chip (none when empty)
         */
        @JvmStatic
        fun newInstance(listOnly: Boolean, placeholderTitle: String) = FilterPanelFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_LIST_ONLY, listOnly)
                putString(ARG_TITLE, placeholderTitle)
            }
        }
    }
}
