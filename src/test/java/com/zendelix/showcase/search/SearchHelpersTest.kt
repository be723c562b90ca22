package com.zendelix.showcase.search

import android.content.Context
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.showcase.modules.GeometryPickerFragment
import com.zendelix.showcase.idle
import com.zendelix.showcase.idleUntil
import com.zendelix.showcase.startApp
import com.zendelix.showcase.startStandIns
import com.zendelix.showcase.viewmodel.SearchSuggestionsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The search helpers: the suggestions of a typed search, the recent searches and the stored filter query of the search page. */
@RunWith(RobolectricTestRunner::class)
class SearchHelpersTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun search(title: String) = SearchSuggestion.builder().title(title).build()

    @Test
    fun recentSearchesListNewestFirstWithoutRepeatsOrTheCurrentLocation() {
        val recent = RecentSearches.getInstance(context)
        // "Hut" is saved twice and the current-location entry last. The expected result is only
        // Hut then Lake: the repeated Hut moves to the front instead of appearing twice, and the
        // current-location entry is never listed.
        listOf("Hut", "Lake", "Hut", context.getString(R.string.current_location)).forEach {
            recent.saveSuggestion(search(it))
            Thread.sleep(3) // each search is stored under its own time
        }
        assertEquals(listOf("Hut", "Lake"), RecentSearches.getInstance(context).getRecentSuggestions().map { it.title })
        // The query "La" keeps Lake and drops Hut.
        assertEquals(listOf("Lake"), RecentSearches.getInstance(context).getRecentSuggestions(query = "La").map { it.title })
    }

    @Test
    fun clearedRecentSearchesAreGoneAtOnce() {
        val recent = RecentSearches.getInstance(context)
        recent.saveSuggestion(search("Hut"))
        assertEquals(listOf("Hut"), recent.getRecentSuggestions().map { it.title })
        // The empty list is read right after clearHistory with no idle or wait, so the clear must
        // take effect at once.
        recent.clearHistory()
        assertEquals(listOf<String>(), recent.getRecentSuggestions().map { it.title })
    }

    @Test
    fun fullRemoteSuggestionsLeaveNoRoomForRecentSearches() {
        listOf("Hut", "Lake").forEach {
            RecentSearches.getInstance(context).saveSuggestion(search(it))
            Thread.sleep(3)
        }
        val model = SearchSuggestionsViewModel(RuntimeEnvironment.getApplication())
        // The LiveData is taken before onUpdate and read right after it without idling, so its
        // value must already be set when onUpdate returns.
        val shown = model.getSuggestions()
        model.onUpdate((1..10).map { OoiSuggestion.builder().id("$it").title("Object $it").type(Suggestion.Type.POI).build() })
        // The two recent searches saved above are not added to the ten remote results, so exactly
        // ten are shown.
        assertEquals(10, shown.value!!.suggestions.size)
    }

    @Test
    fun storedFilterKeepsTheCategoryButNotTheSearchText() {
        SearchFilterStore(context).setFilterQuery(FilterQueryX.builder().query("lake").category("poi").build())
        // The filter is read back through a new SearchFilterStore, so it must survive beyond the
        // instance that saved it.
        val stored = SearchFilterStore(context).getFilterQuery()
        assertNull(stored.query)
        // The filters are compared by their query strings; the expected string is built from the
        // category alone.
        assertEquals(FilterQueryX.builder().category("poi").build().asQueryString(), stored.asQueryString())
    }

    @Test
    fun textTypedInTheSearchBarListsTheMatchingObjects() {
        startStandIns()
        val activity = startApp()
        val page = GeometryPickerFragment.create() // the point picker of the editors, with its search bar
        activity.showPage(page, null)
        idle()
        // The field takes focus before the text is set.
        page.requireView().findViewById<EditText>(R.id.search_input).apply { requestFocus(); setText("glockner") }
        // These are lambdas, so each call looks up the fragment, its list and the adapter again as
        // the suggestions change.
        val list = { (page.childFragmentManager.findFragmentByTag("suggest_fragment")!!.requireView() as RecyclerView) }
        val titles = { (list().adapter as SuggestionAdapter).items.map { it.title } }
        idleUntil(tick = 100) { titles().contains("Glocknerhaus") } // the typed text is sent after a pause
        assertTrue(list().isShown)
        assertTrue(titles().toString(), titles().containsAll(listOf("Glocknerhaus", "Großglockner")))
        assertTrue("Großglockner Normal Route" !in titles()) // the point picker suggests no tours
    }
}
