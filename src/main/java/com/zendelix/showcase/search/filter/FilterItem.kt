package com.zendelix.showcase.search.filter

import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.showcase.content.snippet.datasource.EmptyDataSource
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource
import com.zendelix.showcase.content.snippet.datasource.RepositoryQueryOoiDataSource

/** A chip of the filter panel: it turns a list's data source into the filtered one. */
abstract class FilterItem(val title: String) {

    /** The "everything" chip: it leaves the list as it is. */
    open fun isPlaceholder() = false

    abstract fun applyTo(dataSource: OoiDataSource?): OoiDataSource
}

/** The chip that shows the whole list (its title names it, e.g. "Everything in Tyrol"). */
class PlaceholderFilterItem(title: String) : FilterItem(title) {
    override fun isPlaceholder() = true

    override fun applyTo(dataSource: OoiDataSource?) = dataSource ?: EmptyDataSource()
}

/**
 * A filter the server suggests for the shown results (a category, a region...): a tap switches it
 * on, or off again when it is active, in the list's filter query.
 */
class SuggestionFilterItem(val suggestion: FilterSuggestion?) : FilterItem(suggestion?.title.orEmpty()) {

    private fun toggled(query: FilterQuery?): FilterQueryX = FilterQueryX.builder().apply {
        query?.let { fillFrom(it) }
        suggestion?.let { apply(it.newBuilder().isActive(!it.isActive).build()) }
    }.build()

    override fun applyTo(dataSource: OoiDataSource?): OoiDataSource = when (dataSource) {
        is FilterDataSource -> FilterDataSource(toggled(dataSource.filterQuery))
        is RepositoryQueryOoiDataSource -> RepositoryQueryOoiDataSource(
            dataSource.repositoryQuery.newBuilder().filterQuery(toggled(dataSource.repositoryQuery.mFilterQuery)).build()
        )
        else -> dataSource ?: EmptyDataSource()
    }
}
