package com.zendelix.showcase.modules

import android.os.Looper
import android.view.View
import com.zendelix.sdk.OA
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J14 (part 12): a search's results as a list page, its empty state, and its filter page narrowing it. */
@RunWith(RobolectricTestRunner::class)
class ListsJobsTest {

    @Before
    fun setUp() {
        StandInServer.start()
        OA.sharedConfiguration = null
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val MapListModuleFragment.list: SnippetListFragment?
        get() = childFragmentManager.findFragmentByTag("ooi_list_fragment") as? SnippetListFragment

    private fun SnippetListFragment.loaded() = snippets.isNotEmpty() || emptyView?.visibility == View.VISIBLE

    /** Opens the result page of a search for [text] and waits for its list. */
    private fun search(text: String): MapListModuleFragment {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = MapListModuleFragment.createForTitle(text,
            SnippetListFragment.newBuilder().setFilterQuery(FilterQueryX.builder().query(text).build()))
        activity.showPage(page, null)
        idleUntil { page.list?.loaded() == true }
        return page
    }

    private fun MapListModuleFragment.titles() = list!!.snippets.map { it.title }

    @Test
    fun searchListsTheMatchingObjects() {
        val titles = search("glockner").titles()
        assertTrue(titles.containsAll(listOf("Glocknerhaus", "Großglockner")))
        assertTrue("Krimml Waterfalls" !in titles)
    }

    @Test
    fun searchWithoutResultsShowsTheEmptyState() {
        val list = search("no-such-place").list!!
        assertTrue(list.snippets.isEmpty())
        assertEquals(View.VISIBLE, list.emptyView?.visibility)
    }

    @Test
    fun filterPageNarrowsTheList() {
        val page = search("glockner")
        val before = page.titles()
        page.openFilterModule()
        idleUntil { page.childFragmentManager.findFragmentByTag("filter_module_fragment") != null }
        (page.childFragmentManager.findFragmentByTag("filter_module_fragment") as FilterModuleFragment).applyFilter("glocknerhaus")
        idleUntil { page.titles() == listOf("Glocknerhaus") }
        assertTrue(before.size > 1)
        assertEquals(listOf("Glocknerhaus"), page.titles())
    }
}
