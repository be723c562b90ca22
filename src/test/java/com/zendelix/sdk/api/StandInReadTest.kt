package com.zendelix.sdk.api

import android.location.Location
import com.zendelix.geocode.ReverseGeocoder
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ProjectModuleX
import com.zendelix.sdk.RoutingModule.RoutingSource
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.filter.FilterType
import com.zendelix.sdk.api.filter.TourFilterQuery
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.api.project.ProjectBasketsQuery
import com.zendelix.sdk.api.routing.RoutingQuery
import com.zendelix.sdk.api.search.RegionsQuery
import com.zendelix.sdk.api.search.SearchQuery
import com.zendelix.sdk.api.search.SearchType
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.contentreach.ContentReachAspect
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.standin.StandInServer
import java.net.URL
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The read modules as the app joins them (OAX from the manifest, which points at localhost:8443)
 * against the running stand-in server: each job family gets the objects its data file holds.
 */
@RunWith(RobolectricTestRunner::class)
class StandInReadTest {

    private lateinit var oax: OAX

    @Before
    fun setUp() {
        StandInServer.start()
        OA.sharedConfiguration = null
        oax = OAX(RuntimeEnvironment.getApplication())
    }

    private val glocknerArea = MapQuery.Builder().boundingBox(ApiLocation(47.0, 12.6), ApiLocation(47.1, 12.8)).build()

    @Test
    fun contentsByIdKeepTheAskedOrderAndDropUnknownIds() {
        val snippets = oax.contents().loadOoiSnippets(listOf("4001", "9999", "2001", "3001")).sync()!!
        assertEquals(listOf("4001", "2001", "3001"), snippets.map { it.id })
        assertEquals(listOf(OoiType.HUT, OoiType.TOUR, OoiType.POI), snippets.map { it.type })

        assertEquals(listOf("Erzherzog-Johann-Hütte", "Classic summits"), oax.contents().loadOois(listOf("4001", "7001", "9999")).sync()!!.map { it.title })
        assertEquals("Pasterze Glacier Trail", oax.contents().loadTour("2001").sync()?.title)
        assertNull(oax.contents().loadTour("9999").sync())
        assertNull(oax.contents().loadTour("3001").sync())
    }

    @Test
    fun searchFindsByTextAndAreaPageByPageAndSuggestsAndFindsRegions() {
        val byText = oax.search().findIds(SearchQuery.builder().type(SearchType.TOUR).query("glockner").build()).sync()!!
        assertEquals(listOf("2003", "2001"), byText.ids)

        val inArea = SearchQuery.builder().types(SearchType.TOUR, SearchType.HUT).boundingBox(47.0, 12.6, 47.1, 12.8).build()
        val pager = oax.search().findOoiSnippets(inArea).pager(2)
        val first = pager.next().sync()!!
        assertEquals(4, pager.totalCount)
        assertEquals(listOf("Erzherzog-Johann-Hütte", "Glocknerhaus"), first.map { it.title })
        assertEquals(listOf("Großglockner Normal Route", "Pasterze Glacier Trail"), pager.next().sync()!!.map { it.title })

        assertEquals(
            listOf("Glockner Group", "Glocknerhaus", "Großglockner", "Großglockner Normal Route"),
            oax.search().suggest(SuggestQuery.builder().query("glockner").build()).sync()!!.map { it.title }.sorted()
        )
        assertEquals(
            listOf("Glockner Group", "Hohe Tauern National Park"),
            oax.search().regions(RegionsQuery.builder().boundingBox(47.0, 12.6, 47.1, 12.8).build()).sync()!!.map { it.title }.sorted()
        )
        assertEquals(emptyList<String>(), oax.search().findIds(SearchQuery.builder().query("nowhere-at-all").build()).sync()!!.ids)
    }

    @Test
    fun filtersFindToursByTextAndLoadTheirSettings() {
        val hiking = oax.filter().findIds(TourFilterQuery.builder().query("trail").build()).sync()!!
        assertEquals(listOf("2001"), hiking.ids)
        assertTrue(oax.filter().loadFilterSettings(FilterType.TOUR, null, null).sync()!!.isNotEmpty())
    }

    @Test
    fun categoryTreesOfTheAskedTypes() {
        val trees = oax.category().loadTrees(listOf(OoiType.TOUR, OoiType.POI)).sync()!!
        assertEquals(2, trees.size)
        assertTrue(trees.all { it.categories.isNotEmpty() })
        assertNotNull(oax.routing().loadTree(OoiType.TOUR).sync())
    }

    @Test
    fun weatherForAPlaceOrAnObjectAndNoneForAnUnknownId() {
        val valley = oax.weather().loadForecast(ApiLocation(47.28, 12.76)).sync()!!
        val hut = oax.weather().loadForecast("4001").sync()!!
        assertTrue(valley.days.isNotEmpty())
        assertTrue(hut.days[0].forecast.temperature.high < valley.days[0].forecast.temperature.high)
        assertNull(oax.weather().loadForecast("9999").sync())
    }

    @Test
    fun avalancheReportsPageByPage() {
        val reports = oax.avalancheReport().loadAvalancheReportSnippets(AvalancheReportQuery.builder().count(10).build()).pager(5).next().sync()!!
        assertEquals(listOf("8201"), reports.map { it.id })
    }

    @Test
    fun mapLayersOfTheVisibleArea() {
        assertEquals(listOf("6001"), oax.map().loadAlerts(glocknerArea).sync()!!.map { it.id })
        assertEquals(listOf("5001"), oax.map().loadWebcamSnippets(glocknerArea).sync()!!.map { it.id })
        assertEquals(listOf("8101"), oax.map().loadImageSnippets(glocknerArea).sync()!!.map { it.id })
        assertTrue(oax.map().loadAudioGuides(glocknerArea).sync()!!.isNotEmpty())
    }

    @Test
    fun platformDataListsAndLookups() {
        val platform = oax.platformData()
        assertEquals(listOf("Austria"), platform.loadCountries().sync()!!.map { it.title })
        assertEquals(3, platform.loadImageLicenses().sync()!!.size)
        assertEquals("Hiking", platform.loadFavoredSports().sync()!![0].title)
        assertEquals(2, platform.loadOutdoorQualifications().sync()!![0].qualifications.size)
        assertTrue(platform.loadWaypointIcons().sync()!!.isNotEmpty())
        assertEquals(3, platform.loadTags("8982342").sync()!![0].tags.size)
        assertEquals("Rules in the national park", platform.lookupKnowledgePage("9001").sync()?.title)
        assertNull(platform.lookupKnowledgePage("9999").sync())
        assertEquals("47°04'12\" N, 12°41'24\" E", platform.convertCoordinate(ApiLocation(47.07, 12.69)).sync()!![1].value)
    }

    @Test
    fun contentReachCountsTheTracedAspects() {
        assertTrue(oax.contentReach().track(listOf(ContentReachAspect("view", 2, OoiType.TOUR, "2001", "2026-12-14T10:00:00Z"))).sync()!!)
        val report = oax.contentReach().loadReport("2001").sync()!!
        assertEquals("Pasterze Glacier Trail", report.title)
        assertEquals(mapOf("view" to 1252L, "detail" to 310L), report.aspects)
        assertNull(oax.contentReach().loadReport("9999").sync())
    }

    @Test
    fun projectPagesTypesSettingsListsAndMapConfiguration() {
        assertNotNull(oax.project().loadPage(ProjectPage.Type.DISCOVER_PAGE).sync())
        assertTrue(oax.project().contentTypes().sync()!!.isNotEmpty())
        assertEquals(
            listOf("7001", "7002"),
            oax.project().loadBaskets(ProjectBasketsQuery.builder().selection(ProjectBasketsQuery.Selection.TOP).count(10).build()).pager(5).next().sync()!!.map { it.id }
        )
        assertNotNull(oax.projectX().cmsProjectSettings().sync())
        assertTrue(oax.projectX().mapConfiguration().sync()!!.maps.isNotEmpty())
        assertTrue(oax.projectX().portalPage(ProjectModuleX.PortalPage.IMPRINT).sync()!!.reader().readText().contains("<html>"))
    }

    @Test
    fun routesAndElevationsFollowTheWaypointsOverTheGrid() {
        val query = RoutingQuery.builder().from(ApiLocation(47.0785, 12.693)).to(ApiLocation(47.0742, 12.6945)).profile("hiking").build()
        val route = oax.routing().loadRoutes(listOf(RoutingSource.OSM), query).sync()!!.single()
        val line = route.joinedCoordinates()
        assertEquals(47.0785, line.first().latitude, 1e-6)
        assertEquals(12.6945, line.last().longitude, 1e-6)
        assertTrue(line.last().altitude > line.first().altitude)

        val elevations = oax.routing().loadElevation(listOf(ApiLocation(47.28, 12.76), ApiLocation(47.0742, 12.6945))).sync()!!
        assertEquals(2, elevations.size)
        assertTrue(elevations[1].altitude > elevations[0].altitude + 1000)
    }

    @Test
    fun navigationGeoJsonAlongATourLineAndNoneForAnUnknownId() {
        val navigation = oax.navigation().loadNavigationGeoJson("2001", NavigationQuery.builder().profile("hiking").build()).sync()!!
        assertTrue(navigation.joinedCoordinates().size > 1)
        assertNull(oax.navigation().loadNavigationGeoJson("9999", NavigationQuery.builder().build()).sync())
    }

    @Test
    fun imagesComeAsPngsOfTheAskedSize() {
        val url = oax.image().getImageUrl("8101", OAImage.builder("8101").maintainAspect(80, 60).build())
        val image = ImageIO.read(URL(url))
        assertEquals(80, image.width)
        assertEquals(60, image.height)
        assertNull(runCatching { ImageIO.read(URL(oax.image().getImageUrl("9999"))) }.getOrNull())
    }

    @Test
    fun reverseGeocodingNamesTheNearestPlace() {
        val address = ReverseGeocoder(RuntimeEnvironment.getApplication()).reverseGeocode(Location("").apply {
            latitude = 47.0786
            longitude = 12.6931
        }, 1)!!
        assertEquals("Erzherzog-Johann-Hütte", address.name)
        assertEquals("Austria", address.country)
    }
}
