/*
 * Exercises the read modules of an OA built by hand for project p1, key k1 and German, against a
 * local HTTPS MockWebServer. Each test queues JSON answers, runs one module call with sync(), and
 * checks the result along with the recorded path and parameters. Hosts for routing and navigation
 * are written into the manifest meta-data first, and local ids such as "tours:local-1" are never
 * sent. The last test runs the module as the app configures it, against the server StandInServer
 * starts.
 */
package com.zendelix.sdk.api

import android.content.Context
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.RoutingModule
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.filter.TourFilterQuery
import com.zendelix.sdk.api.filter.FilterApiX
import com.zendelix.sdk.api.navigation.NavigationApi
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.api.routing.RoutingApi
import com.zendelix.sdk.api.routing.RoutingQuery
import com.zendelix.sdk.api.search.SearchType
import com.zendelix.sdk.api.staticmap.StaticMapImage
import com.zendelix.sdk.api.util.ModuleUtils
import com.zendelix.sdk.objects.contentreach.ContentReachAspect
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.startTlsServer
import com.zendelix.standin.StandInServer
import com.zendelix.sdk.objects.ApiLocation
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The read modules against a local HTTPS server (trusting the stand-in's build-time certificate):
 * contents by id, filter and search ids, weather, avalanche report ids, routing and navigation on
 * hosts set in the manifest, image urls, and modules scoped with extra headers and parameters;
 * content reach against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class ReadModulesTest {

    /**
     * Started for each test instance, so every test uses its own server and port.
     */
    private val server = startTlsServer()
    private lateinit var context: Context
    private lateinit var oa: OA

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        // Locale.GERMAN becomes lang=de on the requests; the server is the mock, given by host and
        // port.
        oa = OA(context, Configuration.builder()
            .apiServer(Configuration.ApiServer.other("localhost:${server.port}"))
            .projectId("p1")
            .apiKey("k1")
            .locale(Locale.GERMAN)
            .build())
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Each answer is queued and served to the next request in order.
     */
    private fun answer(json: String) = server.enqueue(MockResponse().setBody(json).setHeader("Content-Type", "application/json"))

    /**
     * Waits up to 5 s; if no request arrived, the null fails the test at !!.
     */
    private fun next(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    @Test
    fun contentsComeInTheOrderAskedAndOnlyServerIdsAreSent() {
        answer("""{"contents":[{"id":"3","type":"tour","title":"Lucknerhaus"},{"id":"7","type":"tour","title":"Glocknerblick"}]}""")

        // The local id is left out. The answer comes back as 3, 7, but the result follows the
        // asked order 7, 3.
        val tours = oa.contents().loadTourSnippets(listOf("7", "tours:local-1", "3")).sync()

        assertEquals(listOf("7", "3"), tours?.map { it.id })
        val request = next().requestUrl!!
        assertTrue(request.encodedPath, request.encodedPath.startsWith("/api/v2/project/p1/contents/tour/"))
        // Compared as a set, so the order of ids in the path is not checked.
        assertEquals(setOf("7", "3"), request.pathSegments.last().split(",").toSet())
        assertEquals("snippet", request.queryParameter("display"))
        assertEquals("de", request.queryParameter("lang"))
    }

    @Test
    fun aSingleFilterTypeIsFilteredAndSeveralGoToSearch() {
        answer("""{"contents":[{"id":"11"},{"id":"12"}],"totalCount":40,"startIndex":0}""")
        // A single type goes to the filter endpoint. The answer's totalCount of 40 is kept
        // although only two ids came back.
        val filtered = FilterApiX(oa, oa.configuration).findIds(TourFilterQuery.builder().query("see").count(2).build()).sync()!!
        val filterUrl = next().requestUrl!!
        assertEquals("/api/v2/project/p1/filter", filterUrl.encodedPath)
        assertEquals("tour", filterUrl.queryParameter("type"))
        assertEquals(listOf("11", "12"), filtered.ids)
        assertEquals(40, filtered.totalCount)
        // The result carries the query it was made with.
        assertEquals("see", (filtered.usedQuery as TourFilterQuery).query)

        answer("""{"contents":[]}""")
        answer("""{"contents":[{"id":"5"}],"totalCount":1}""")
        // Two types go to search instead, which first loads search/params and then searches; hence
        // the two queued answers.
        val searched = FilterApiX(oa, oa.configuration).findIds(FilterQueryX.builder().types(SearchType.TOUR, SearchType.POI).build()).sync()!!
        assertEquals("/api/v2/project/p1/search/params", next().requestUrl!!.encodedPath)
        assertEquals("/api/v2/project/p1/search", next().requestUrl!!.encodedPath)
        assertEquals(listOf("5"), searched.ids)
    }

    @Test
    fun weatherIsAskedOnlyForServerIdsAndPlaces() {
        // A local id gives null without any request.
        assertNull(oa.weather().loadForecast("tours:local-1").sync())
        assertEquals(0, server.requestCount)

        answer("""{"contents":[]}""")
        oa.weather().loadForecast(ApiLocation(47.07, 12.69)).sync()
        val url = next().requestUrl!!
        assertEquals("/api/v2/project/p1/weather/location", url.encodedPath)
        assertEquals("47.07", url.queryParameter("lat"))
        assertEquals("12.69", url.queryParameter("lng"))
    }

    private fun hostInManifest(key: String) {
        val app = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo
        // Creates the meta-data bundle if absent and points the key at the mock server.
        app.metaData = (app.metaData ?: Bundle()).apply { putString(key, "localhost:${server.port}") }
    }

    @Test
    fun routesGoToTheRoutingHostOfTheManifest() {
        hostInManifest(RoutingApi.ROUTING_SERVER_KEY)
        answer("""{"contents":[]}""")

        val query = RoutingQuery.builder().from(ApiLocation(47.07, 12.69)).to(ApiLocation(47.08, 12.70)).profile("hiking").build()
        // Two sources, sent together as one lowercase list in the given order.
        val routes = RoutingApi(oa, oa.configuration)
            .loadRoutes(listOf(RoutingModule.RoutingSource.OSM, RoutingModule.RoutingSource.OAC), query).sync()

        // Empty contents give an empty list, not null.
        assertEquals(emptyList<Any>(), routes)
        val url = next().requestUrl!!
        // The routing host takes paths outside /api/v2/project/p1.
        assertEquals("/osm/route", url.encodedPath)
        assertEquals("osm,oac", url.queryParameter("sources"))
        assertEquals("47.07", url.queryParameter("lat0"))
        // 12.70 is sent as 12.7, the Double's plain form.
        assertEquals("12.7", url.queryParameter("lng1"))
        assertEquals("k1", url.queryParameter("key"))
    }

    @Test
    fun aMutatedModuleSendsItsHeadersAndParameters() {
        answer("""{"contents":[]}""")

        // The header map and the parameter map go onto the module's request, as checked below.
        ModuleUtils.mutate(oa.contents(), mapOf("Authorization" to "Bearer t0k"), mapOf("share" to "h4sh"), null).loadOoi("42").sync()

        val request = next()
        assertEquals("Bearer t0k", request.getHeader("Authorization"))
        assertEquals("h4sh", request.requestUrl!!.queryParameter("share"))
        assertEquals("/api/v2/project/p1/contents/42", request.requestUrl!!.encodedPath)
    }

    @Test
    fun navigationIsPostedToTheNavigationHostOfTheManifest() {
        hostInManifest(NavigationApi.NAVIGATION_SERVER_KEY)
        answer("""{"contents":[]}""")

        val oax = OAX(context, oa.configuration)
        // The local id returns null before any request is made, which the count of 1 below
        // confirms.
        assertNull(NavigationApi(oax, oax.configuration).loadNavigationGeoJson("tours:local-1", NavigationQuery.builder().build()).sync())
        NavigationApi(oax, oax.configuration).loadNavigationGeoJson("77", NavigationQuery.builder().profile("hiking").build()).sync()

        val request = next()
        // Navigation is a POST, with id and profile as query parameters.
        assertEquals("POST", request.method)
        assertEquals("/map/v1/navigation", request.requestUrl!!.encodedPath)
        assertEquals("77", request.requestUrl!!.queryParameter("id"))
        assertEquals("hiking", request.requestUrl!!.queryParameter("profile"))
        assertEquals(1, server.requestCount)
    }

    @Test
    fun avalancheReportIdsComeFromTheRegionsList() {
        // The answer is a JSON array of result lists, not a single object.
        answer("""[{"contents":[{"id":"901"},{"id":"902"}],"totalCount":2}]""")

        val ids = oa.avalancheReport().loadAvalancheReportIds(AvalancheReportQuery.builder().count(10).build()).sync()

        assertEquals(listOf("901", "902"), ids?.ids)
        assertEquals("/api/v2/project/p1/avalanche/regions", next().requestUrl!!.encodedPath)
    }

    @Test
    fun imageUrlsUseTheServerHostTheSizeAndTheFormat() {
        val size = StaticMapImage.builder("5").maintainAspectWidth(300).alpha(true).build()

        // Setting only the width gives the size segment "300x", and alpha turns the format to
        // .png.
        assertEquals("https://localhost:${server.port}/img2/123/300x/.png", oa.image().getImageUrl("123", size))
        // Without a size, the segment is empty and the format is .jpg.
        assertEquals("https://localhost:${server.port}/img2/123//.jpg", oa.image().getImageUrl("123"))
        // A full URL is returned unchanged.
        assertEquals("https://example.org/a.jpg", oa.image().getImageUrl("https://example.org/a.jpg"))
        assertEquals("https://localhost:${server.port}/staticmap/5/300x/.png", size.createUrl(OAX(context, oa.configuration).staticMap()))
        // A local id has no static map URL.
        assertNull(StaticMapImage.builder("tours:local-1").build().createUrl(OAX(context, oa.configuration).staticMap()))
    }

    @Test
    fun contentReachCountsTheTracedAspects() {
        // the module as the app joins it (OAX from the manifest) against the stand-in server
        StandInServer.start()
        // Cleared so that OAX(context) reads the manifest again, instead of using the
        // configuration of an earlier test.
        OA.sharedConfiguration = null
        val oax = OAX(context)
        // track answers true for the traced view.
        assertTrue(oax.contentReach().track(listOf(ContentReachAspect("view", 2, OoiType.TOUR, "2001", "2026-12-14T10:00:00Z"))).sync()!!)
        val report = oax.contentReach().loadReport("2001").sync()!!
        assertEquals("Pasterze Glacier Trail", report.title)
        assertEquals(mapOf("view" to 1252L, "detail" to 310L), report.aspects)
        // An id the server has no report for gives null.
        assertNull(oax.contentReach().loadReport("9999").sync())
    }
}
