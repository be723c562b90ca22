/*
 * Runs the type-ahead suggest request against a local HTTPS MockWebServer and checks what reaches
 * the server and what comes back. One test sends it through sync, async and a chain with a
 * header-adding request delegate. Another picks cache or network by CachingOptions. The third
 * serves id blocks from a dispatcher to check block splitting, the failure of one block, and
 * cancelling.
 */
package com.zendelix.sdk

import android.os.Looper
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import com.zendelix.sdk.api.search.SuggestQuery
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * One request of a module (type-ahead suggestions) over HTTPS, run with sync, async and in a chain,
 * through the configured request delegate and the caching options.
 */
@RunWith(RobolectricTestRunner::class)
class HttpTransportTest {

    /**
     * Started when the test instance is made, and shut down after each test in tearDown.
     */
    private val server: MockWebServer = startTlsServer()
    private val query = SuggestQuery.builder().query("Glockner").build()

    // A valid suggestion, one without a title (dropped by the validating parser) and another valid one
    private fun suggestions() = MockResponse().setHeader("Cache-Control", "max-age=600").setBody(
        """{"contents":[{"type":"tour","title":"Glocknerhaus","id":"1"},{"type":"tour","id":"2"},
           {"type":"poi","title":"Glocknerstraße","id":"3"}],"errors":[]}"""
    )

    @After
    fun tearDown() {
        server.shutdown()
    }

    @Test
    fun aRequestRunsThroughSyncAsyncAndAChain() {
        // The delegate must pass the changed request on through handler.request; the X-Delegate
        // header seen at the server proves it did.
        val delegate = RequestDelegate { handler: RequestHandler, request: Request, options: CachingOptions ->
            handler.request(request.newBuilder().header("X-Delegate", "seen").build(), options)
        }
        val oa = OA(RuntimeEnvironment.getApplication(), configurationFor(server) { requestDelegate(delegate) })
        // Four answers: one for sync, one for async, and two for the chain, whose second request
        // is made from the first result.
        repeat(4) { server.enqueue(suggestions()) }

        // Of the three entries, the one without a title is dropped, so two titles remain in the
        // server's order.
        assertEquals(listOf("Glocknerhaus", "Glocknerstraße"), oa.search().suggest(query).sync()!!.map { it.title })
        assertEquals(2, awaitAsync(oa.search().suggest(query))!!.size)
        // The first request yields "Glocknerhaus" and the chained one two suggestions, so the
        // result reads "Glocknerhaus +2".
        val chained = oa.search().suggest(query).transform { it.first().title }.chain { title -> oa.search().suggest(query).transform { "$title +${it.size}" } }
        assertEquals("Glocknerhaus +2", chained.sync())

        // takeRequest returns the earliest request, the one sent by sync(); the later three are
        // not inspected.
        val recorded = server.takeRequest()
        assertEquals("/api/v2/project/hohetauern/suggest", recorded.requestUrl!!.encodedPath)
        assertEquals("standin-api-key", recorded.requestUrl!!.queryParameter("key"))
        assertEquals("Glockner", recorded.requestUrl!!.queryParameter("query"))
        assertEquals("seen", recorded.getHeader("X-Delegate"))
        assertEquals("application/json", recorded.getHeader("Accept"))
    }

    @Test
    fun cachingOptionsChooseBetweenCacheAndNetwork() {
        val oa = OA(RuntimeEnvironment.getApplication(), configurationFor(server))
        // The first answer may be cached for 600 s by its Cache-Control header. The 500 is left
        // for the request that bypasses the cache.
        server.enqueue(suggestions())
        server.enqueue(MockResponse().setResponseCode(500))

        assertEquals(2, oa.search().suggest(query).sync()!!.size)
        val cachedOnly = CachingOptions.builder().policy(CachingOptions.Policy.USE_CACHED_VALUE).build()
        // USE_CACHED_VALUE answers from the cache, so the request count stays at 1.
        assertEquals(2, oa.search().suggest(query, cachedOnly).sync()!!.size)
        assertEquals(1, server.requestCount)

        // not cached yet: nothing to serve without the network
        assertNull(oa.search().suggest(SuggestQuery.builder().query("Pasterze").build(), cachedOnly).sync())
        // past the cache, the server's error gives no result
        val network = CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()
        assertNull(oa.search().suggest(query, network).sync())
        // The uncached query made no request at all; only the DONT_CACHE call added one.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun aRequestInBlocksFailsAsAWholeAndACancelledOneDeliversNothing() {
        val ids = (1..60).map { "$it" }
        var failingId: String? = null
        // The last path segment is a comma list of ids. A block holding failingId gets a 500; any
        // other block gets its objects after a 200 ms body delay.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val blockIds = request.requestUrl!!.pathSegments.last().split(",")
                if (failingId in blockIds) return MockResponse().setResponseCode(500)
                val objects = blockIds.joinToString(",") { """{"id":"$it","type":"tour","title":"Tour $it"}""" }
                return MockResponse().setBody("""{"contents":[$objects]}""").setBodyDelay(200, TimeUnit.MILLISECONDS)
            }
        }
        val oa = OA(RuntimeEnvironment.getApplication(), configurationFor(server))
        val network = CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build()

        // 60 snippets are asked for in two blocks (50 + 10) and come back in the order asked for
        assertEquals(ids, oa.contents().loadOoiSnippets(ids, network).sync()!!.map { it.id })
        assertEquals(2, server.requestCount)
        failingId = "60"
        // Id 60 sits in the second block. Its failure makes the whole load null, rather than
        // returning the first 50 alone.
        assertNull(oa.contents().loadOoiSnippets(ids, network).sync())

        failingId = null
        var delivered = false
        val request = oa.contents().loadOoiSnippets(ids.take(3), network)
        request.async { delivered = true }
        // Cancelled right after async starts, well inside the 200 ms body delay. The 400 ms sleep
        // and the looper idle give any late delivery time to run, and none may arrive.
        request.cancel()
        Thread.sleep(400)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, delivered)
    }
}
