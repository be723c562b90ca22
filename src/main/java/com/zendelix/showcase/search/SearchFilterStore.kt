package com.zendelix.showcase.search

import android.content.Context
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.search.SearchQuery

/**
 * Used by the global search fragment to store and restore the last filter query. Query
 * parameters that should not be persisted are removed before the query is stored.
 */
class SearchFilterStore(context: Context) {
    private val preferences = context.getSharedPreferences("search_preferences", Context.MODE_PRIVATE)

    /**
     * Read the filter query from the store.
     */
    fun getFilterQuery(): FilterQueryX {
        // With nothing stored yet, fillFrom gets null. The result then depends on how the SDK
        // builder treats null.
        return FilterQueryX.builder()
                .fillFrom(preferences.getString(KEY_FILTER_QUERY, null))
                .build()
    }

    /**
     * Set and store the new query. Parameters that should not be persisted for the next time
     * the search is opened are removed from the provided `value` before storing it.
     */
    fun setFilterQuery(value: FilterQueryX) {
        // Parameters that should not be persisted for the next time the search is opened
        val keysToBeExcluded = listOf(
            FilterQuery.ParameterName.START_INDEX.mRawValue,
            FilterQuery.ParameterName.COUNT.mRawValue,
            FilterQuery.ParameterName.FULLY_TRANSLATED_LANGUAGES.mRawValue,
            FilterQuery.ParameterName.QUERY.mRawValue,
            FilterQuery.ParameterName.QUANTITY_FORMAT.mRawValue,
            FilterQuery.ParameterName.BOUNDING_BOX.mRawValue,
            SearchQuery.ParameterName.SUGGEST_TYPE.mRawValue
        )
        // Works on a new builder, so the caller's query is left unchanged and keeps its paging,
        // text and bounding box.
        val builder: FilterQueryX.Builder = value.newBuilder()
        // Paging, free text, bounding box, language and format values belong to a single search.
        // Keeping them would restore an old page or map area the next time the search opens.
        keysToBeExcluded.forEach { key -> builder.set(key, null as String?) }
        val query = builder.build()
        // Stored as a query string, the same form getFilterQuery reads back through fillFrom.
        preferences.edit().putString(KEY_FILTER_QUERY, query.asQueryString()).apply()
    }

    companion object {
        private const val KEY_FILTER_QUERY = "filter_query"

        /**
         * Creates a store instance for the given context.
         */
        @JvmStatic
        fun getInstance(context: Context): SearchFilterStore {
            return SearchFilterStore(context)
        }
    }
}
