package com.zendelix.showcase.search

import android.content.Context
import android.os.Looper
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OA
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.showcase.AppSingletons
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.modules.GeometryPickerFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Job J15 (search helpers): the suggestions of a typed search, the recent searches and the stored filter query of the search page. */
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

    @Test
    fun textTypedInTheSearchBarListsTheMatchingObjects() {
        AppSingletons.reset()
        StandInServer.start()
        OA.sharedConfiguration = null
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = GeometryPickerFragment.create() // the point picker of the editors, with its search bar
        activity.showPage(page, null)
        shadowOf(Looper.getMainLooper()).idle()
        page.requireView().findViewById<EditText>(R.id.search_input).apply { requestFocus(); setText("glockner") }
        val list = { (page.childFragmentManager.findFragmentByTag("suggest_fragment")!!.requireView() as RecyclerView) }
        val titles = { (list().adapter as SuggestionAdapter).items.map { it.title } }
        val end = System.currentTimeMillis() + 20_000
        while (!titles().contains("Glocknerhaus") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // the typed text is sent after a pause
            Thread.sleep(50)
        }
        assertTrue(list().isShown)
        assertTrue(titles().toString(), titles().containsAll(listOf("Glocknerhaus", "Großglockner")))
        assertTrue("Großglockner Normal Route" !in titles()) // the point picker suggests no tours
    }
}
