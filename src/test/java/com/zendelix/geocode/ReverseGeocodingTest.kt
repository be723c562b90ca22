/*
 * Checks reverse geocoding through a resolver chain that tries the web geocoder first and then an
 * in-memory cache. A local HTTP server answers `/reverse` with a fixed JSON address and records
 * the query string it received. The service URL is a static setting on `ReverseGeocoder`, so the
 * test swaps it in during the test and restores it in `tearDown`. After the server stops, only the
 * cache can answer the later lookups.
 */
package com.zendelix.geocode

import android.location.Location
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

/**
 * Resolves an address through the chain the track recorder builds (geocoder, then cache), with a
 * local server standing in for the reverse-geocoding web service.
 */
@RunWith(RobolectricTestRunner::class)
class ReverseGeocodingTest {
    /**
     * Port 0 lets the system pick a free port, which is read back from `server.address.port`.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    private var requestQuery: String? = null
    /**
     * Kept so `tearDown` can restore the static URL for other tests.
     */
    private val defaultUrl = ReverseGeocoder.serviceUrl

    @Before
    fun setUp() {
        server.createContext("/reverse") { exchange ->
            requestQuery = exchange.requestURI.query
            val body = """{"lat":"47.0743","lon":"12.6945","display_name":"Glocknerhaus, Glocknerstraße, Heiligenblut, 9844, Kärnten, Österreich",
                "address":{"road":"Glocknerstraße","village":"Heiligenblut","postcode":"9844","county":"Spittal an der Drau","state":"Kärnten","country":"Österreich"}}""".toByteArray()
            // The declared content length must equal the byte count of the UTF-8 body, not the
            // number of characters.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun tearDown() {
        server.stop(0)
        // Restores the static URL, because it outlives this test instance.
        ReverseGeocoder.serviceUrl = defaultUrl
    }

    private fun location(lat: Double, lon: Double) = Location("gps").apply { latitude = lat; longitude = lon }

    @Test
    fun addressFromGeocodingAnswerThenFromCache() {
        val chain = GeoPlaceResolver.create()
            .withSource(ReverseGeocoder(RuntimeEnvironment.getApplication()))
            .withSource(CacheGeoPlaceSource())
        ReverseGeocoder.serviceUrl = "http://localhost:${server.address.port}"

        val address = chain.lookup(location(47.0744, 12.6946))!!
        // The query is expected to carry the fix's coordinates exactly as given.
        assertTrue(requestQuery!!.contains("lat=47.0744&lon=12.6946"))
        assertEquals("Glocknerhaus", address.name)
        assertEquals("Glocknerstraße", address.road)
        assertEquals("Heiligenblut", address.city) // village fallback
        assertEquals("9844", address.postcode)
        assertEquals("Österreich", address.country)
        // The latitude comes from the response, not from the fix.
        assertEquals(47.0743, address.latitude, 1e-9)
        assertEquals("Glocknerhaus", address.title())

        // Offline: the cache answers near the resolved place only
        server.stop(0)
        // This fix is about 11 m north and 15 m west of the first one.
        assertEquals("Glocknerhaus", chain.lookup(location(47.0745, 12.6944))?.name)
        // This fix is about 14 km north, so the cache is not expected to answer and the server is
        // stopped.
        assertNull(chain.lookup(location(47.2, 12.7)))
    }
}
