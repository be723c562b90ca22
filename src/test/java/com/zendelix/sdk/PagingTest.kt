/*
 * Walks search results with the pager returned by findOoiSnippets. A dispatcher answers the search
 * parameters, id searches from startIndex, and content loads by comma-separated ids. The first
 * test checks page counts, page order and that objects are fetched ahead; the second checks a page
 * that spans two id requests.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.search.SearchQuery
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A search result is walked page by page: ids first, then the objects of each page.
 */
@RunWith(RobolectricTestRunner::class)
class PagingTest {

    private val server = startTlsServer()
    /**
     * Paths of every contents request, in the order the dispatcher saw them.
     */
    private val contentRequests = mutableListOf<String>()

    @After
    fun tearDown() {
        server.shutdown()
    }

    @Test
    fun thePagerWalksTwoPages() {
        val ids = listOf("11", "12", "13")
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                val path = url.encodedPath.removePrefix("/api/v2/project/hohetauern/")
                return when {
                    path == "search/params" -> MockResponse().setBody("""{"contents":[]}""")
                    path == "search" -> {
                        val start = url.queryParameter("startIndex")?.toInt() ?: 0
                        // This dispatcher ignores count and returns every id from startIndex on,
                        // so the first search already brings all three ids.
                        val block = ids.drop(start).joinToString(",") { """{"id":"$it"}""" }
                        MockResponse().setBody("""{"contents":[$block],"totalCount":${ids.size},"startIndex":$start}""")
                    }
                    path.startsWith("contents/") -> {
                        contentRequests += path
                        val objects = path.removePrefix("contents/").split(",")
                            .joinToString(",") { """{"id":"$it","type":"tour","title":"Tour $it"}""" }
                        MockResponse().setBody("""{"contents":[$objects]}""")
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        val oa = OA(RuntimeEnvironment.getApplication(), configurationFor(server))
        // Pages of 2 over 3 ids: page one holds 11 and 12, page two holds 13.
        val pager = oa.search().findOoiSnippets(SearchQuery.builder().query("Glockner").build()).pager(2)

        assertTrue(pager.hasNext())
        assertEquals(listOf("11", "12"), pager.next()!!.sync()!!.map { it.id })
        assertEquals(3, pager.totalCount)
        // pageCount is 3 ids over pages of 2, rounded up: 2.
        assertEquals(2, pager.pageCount)
        assertTrue(pager.hasNext())
        // The second page goes through async, so both delivery paths are covered.
        assertEquals(listOf("13"), awaitAsync(pager.next()!!)!!.map { it.id })
        assertFalse(pager.hasNext())
        assertTrue(pager.hasPrevious())
        // the first page's object request already fetched the next page's objects
        assertEquals(listOf("contents/11,12,13"), contentRequests)
    }

    @Test
    fun aPageAcrossTheIdBlockBoundaryHasAllItsIds() {
        val ids = (1..520).map { it.toString() }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                val path = url.encodedPath.removePrefix("/api/v2/project/hohetauern/")
                return when {
                    path == "search/params" -> MockResponse().setBody("""{"contents":[]}""")
                    path == "search" -> {
                        val start = url.queryParameter("startIndex")?.toInt() ?: 0
                        // Here count is honoured and a missing count means all ids, so the pager
                        // must ask again for whatever lies past the first block.
                        val count = url.queryParameter("count")?.toInt() ?: ids.size
                        val block = ids.drop(start).take(count).joinToString(",") { """{"id":"$it"}""" }
                        MockResponse().setBody("""{"contents":[$block],"totalCount":${ids.size},"startIndex":$start}""")
                    }
                    path.startsWith("contents/") -> {
                        val objects = path.removePrefix("contents/").split(",")
                            .joinToString(",") { """{"id":"$it","type":"tour","title":"Tour $it"}""" }
                        MockResponse().setBody("""{"contents":[$objects]}""")
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        val oa = OA(RuntimeEnvironment.getApplication(), configurationFor(server))
        val pager = oa.search().findOoiSnippets(SearchQuery.builder().query("Glockner").build()).pager(30)

        // 500 ids are asked for at first, which end inside the 17th page of 30
        val walked = mutableListOf<String>()
        // Pages 1 to 16 cover ids 1 to 480. Page 17 needs ids 481 to 510, but only 481 to 500 came
        // with the first id block, so the rest must be fetched from startIndex 500. The walk ends
        // after page 18, with ids 511 to 520.
        while (pager.hasNext()) {
            walked += pager.next()!!.sync()!!.map { it.id }
        }
        // Every id must appear exactly once and in order, with no gap or repeat at 500.
        assertEquals(ids, walked)
    }
}
