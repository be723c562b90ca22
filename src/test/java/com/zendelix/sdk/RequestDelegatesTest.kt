/*
 * Checks the delegates that an OAX instance adds to requests, against a local HTTPS server. One
 * test grants location access and sets a GPS fix, then looks for the rloc parameter on a suggest
 * request and for its absence on the search settings request. Another checks that a search
 * settings answer is served again when the server fails, until clearCache. The last reads the
 * server choice from the default preferences.
 */
package com.zendelix.sdk

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.preference.PreferenceManager
import com.zendelix.sdk.api.search.SuggestQuery
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The request delegates that OAX puts in front of every request: the user's location on
 * location-aware requests, and the last good answer of a tagged request when the server fails.
 */
@RunWith(RobolectricTestRunner::class)
class RequestDelegatesTest {

    private val context = RuntimeEnvironment.getApplication()
    private val server = startTlsServer()

    @After
    fun tearDown() {
        server.shutdown()
    }

    @Test
    fun suggestionsCarryTheUsersLocation() {
        // Permission, an enabled GPS provider and a last known fix, so that a location is there to
        // be read.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.0743
            longitude = 12.6945
            time = System.currentTimeMillis()
        })
        repeat(2) { server.enqueue(MockResponse().setBody("""{"contents":[]}""")) }
        val oax = OAX(context, configurationFor(server))

        oax.search().suggest(SuggestQuery.builder().query("Glockner").build()).sync()
        oax.search().loadSearchSettings().sync()

        // The suggest request came first. Only a positive numeric rloc is required, not any
        // particular form.
        val rloc = server.takeRequest().requestUrl!!.queryParameter("rloc")
        assertTrue("rloc=$rloc", rloc!!.toLong() > 0)
        assertNull(server.takeRequest().requestUrl!!.queryParameter("rloc"))
    }

    @Test
    fun aTaggedAnswerIsKeptForWhenTheServerFails() {
        val settings = """{"contents":[{"type":"all","filterSettings":[]}]}"""
        // no-store keeps the answer out of the HTTP cache, so only the ApiCache can serve it again
        server.enqueue(MockResponse().setHeader("Cache-Control", "no-store").setBody(settings))
        // The next two calls both get 503.
        repeat(2) { server.enqueue(MockResponse().setResponseCode(503)) }
        val oax = OAX(context, configurationFor(server))

        assertEquals(1, oax.search().loadSearchSettings().sync()!!.size)
        // The second call's 503 is answered with the kept settings, so the size is still 1.
        assertEquals(1, oax.search().loadSearchSettings().sync()!!.size)
        oax.clearCache()
        // After clearCache, the third 503 leaves nothing to fall back on.
        assertNull(oax.search().loadSearchSettings().sync())
        // Every call reached the server, the failing ones included.
        assertEquals(3, server.requestCount)
    }

    @Test
    fun theDeveloperSettingsSwitchTheServer() {
        // commit writes synchronously, so OAX reads the switch when it is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("dev_server_enabled", true)
            .putString("dev_server", "approval")
            .commit()

        val configuration = OAX(context, configurationFor(server)).configuration
        assertTrue(configuration.apiServer.isApproval)
        assertNotNull(configuration.credentials)
        assertTrue(configuration.userAgent!!.startsWith("HoheTauern/"))
    }
}
