/*
 * Lets the user edit a result list's search text: the data source comes from the arguments set by
 * newInstance, its query text prefills a single-line field, and the button passes the field's text
 * to applyFilter, which rebuilds the query and hands a matching data source to the listener.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource
import com.zendelix.showcase.content.snippet.datasource.RepositoryQueryOoiDataSource
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.StandardButton

/**
 * The filter page of a result list (a filter or repository query): the search text of the list's
 * filter query can be changed; "show results" hands the changed data source to the host's
 * [Listener].
 */
class FilterModuleFragment : BaseFragment() {

    interface Listener {
        fun onFilterUpdated(fragment: FilterModuleFragment, updatedDataSource: OoiDataSource)
    }

    @BaseFragment.ChildListener
    private var listener: Listener? = null

    /**
     * Read from the arguments on every access; it is null without newInstance, and then
     * applyFilter does nothing.
     */
    private val dataSource: OoiDataSource?
        get() = arguments?.getParcelable(ARG_DATA_SOURCE)

    /**
     * Only these two source kinds carry a filter query; for any other kind the field starts empty
     * and applyFilter builds the query from the text alone.
     */
    private fun queryOf(source: OoiDataSource?): FilterQuery? = when (source) {
        is FilterDataSource -> source.filterQuery
        is RepositoryQueryOoiDataSource -> source.repositoryQuery.mFilterQuery
        else -> null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val input = EditText(context).apply {
            id = R.id.filter_query_input
            setSingleLine()
            setText(queryOf(dataSource)?.query)
        }
        val apply = StandardButton(context).apply {
            setText(R.string.filter_apply)
            setOnClickListener { applyFilter(input.text.toString()) }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFFFFFFFF.toInt())
            setPadding(32, 32, 32, 32)
            addView(input)
            addView(apply)
        }
    }

    /** The list's filter with [text] as its search text (none when blank). */
    fun applyFilter(text: String) {
        val source = dataSource ?: return
        // The builder is first filled from the current query so its other settings survive and
        // only the search text changes; "  hut " becomes "hut", and blank text becomes null, which
        // drops the search text.
        val query = FilterQueryX.builder().apply { queryOf(source)?.let { fillFrom(it) } }
            .query(text.trim().ifEmpty { null }).build()
        // A repository query keeps everything but its filter query; every other source, including
        // an unknown kind, turns into a plain FilterDataSource.
        val updated = when (source) {
            is RepositoryQueryOoiDataSource -> RepositoryQueryOoiDataSource(source.repositoryQuery.newBuilder().filterQuery(query).build())
            else -> FilterDataSource(query)
        }
        // Without an attached listener the rebuilt source is discarded.
        listener?.onFilterUpdated(this, updated)
    }

    companion object {
        private const val ARG_DATA_SOURCE = "ooi_data_source"

        @JvmStatic
        fun newInstance(dataSource: OoiDataSource) = FilterModuleFragment().apply {
            arguments = Bundle().apply { putParcelable(ARG_DATA_SOURCE, dataSource) }
        }
    }
}
