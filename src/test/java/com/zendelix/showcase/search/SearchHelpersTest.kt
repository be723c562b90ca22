package com.zendelix.showcase.search

import android.content.Context
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.search.SearchSuggestion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job J15 (search helpers): the recent searches and the stored filter query of the search page. */
@RunWith(RobolectricTestRunner::class)
class SearchHelpersTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun search(title: String) = SearchSuggestion.builder().title(title).build()

    @Test
    fun recentSearchesListNewestFirstWithoutRepeatsOrTheCurrentLocation() {
        val recent = RecentSearches.getInstance(context)
        listOf("Hut", "Lake", "Hut", context.getString(R.string.current_location)).forEach {
            recent.saveSuggestion(search(it))
            Thread.sleep(3) // each search is stored under its own time
        }
        assertEquals(listOf("Hut", "Lake"), RecentSearches.getInstance(context).getRecentSuggestions().map { it.title })
        assertEquals(listOf("Lake"), RecentSearches.getInstance(context).getRecentSuggestions(query = "La").map { it.title })
    }

    @Test
    fun storedFilterKeepsTheCategoryButNotTheSearchText() {
        SearchFilterStore(context).setFilterQuery(FilterQueryX.builder().query("lake").category("poi").build())
        val stored = SearchFilterStore(context).getFilterQuery()
        assertNull(stored.query)
        assertEquals(FilterQueryX.builder().category("poi").build().asQueryString(), stored.asQueryString())
    }
}
