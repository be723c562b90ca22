/*
 * Turns a Location into a GeoAddress by asking a reverse-geocoding web service over HTTP.
 * reverseGeocode builds the request URL from the shared serviceUrl. fetch downloads the body with
 * timeouts from the TimeoutProvider, parseResponse decodes it as JSON, and parseAddress maps the
 * fields onto GeoAddress.Builder. Network and JSON failures are caught and reach the caller as
 * null.
 */
package com.zendelix.geocode

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import com.zendelix.framework.display.IoUtils
import com.zendelix.framework.display.NetworkUtils
import com.zendelix.framework.display.StringUtils2
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class ReverseGeocoder(private val timeoutProvider: TimeoutProvider) : GeoPlaceSource {

    /**
     * configure may rewrite the companion's serviceUrl, which every instance reads, not only this
     * one.
     */
    constructor(context: Context) : this(ContextTimeoutProvider(context)) {
        configure(context)
    }

    override fun reverseGeocode(location: Location, count: Int): GeoAddress? {

        // serviceUrl is read on each call, so a later configure changes where existing instances
        // send requests; the default locale's language code goes in accept-language.
        val builder = StringBuilder(serviceUrl).append("/reverse?")
        builder.append("format=json&accept-language=")
        builder.append(Locale.getDefault().language)
        builder.append("&lat=").append(location.latitude)
        builder.append("&lon=").append(location.longitude)
        builder.append("&zoom=18&addressdetails=1&email=info@geocoder.example")

        Log.d(ReverseGeocoder::class.java.name, "reverse geocoder request: " + builder)

        return parseResponse(fetch(builder))
    }

    /**
     * Returns the whole body, or null when the URL is malformed or an IOException occurs; an HTTP
     * error status makes getInputStream throw, so it also yields null.
     */
    private fun fetch(builder: StringBuilder): ByteArray? {
        var response: ByteArray? = null
        try {
            val connection = URL(builder.toString()).openConnection() as HttpURLConnection
            connection.connectTimeout = timeoutProvider.connectTimeout()
            connection.readTimeout = timeoutProvider.readTimeout()
            val inputStream = connection.inputStream
            val baos = ByteArrayOutputStream()
            try {
                IoUtils.copy(inputStream, baos)
            } finally {
                IoUtils.closeQuietly(inputStream)
                connection.disconnect()
            }
            response = baos.toByteArray()
            IoUtils.closeQuietly(baos)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return response
    }


    private fun parseResponse(bytes: ByteArray?): GeoAddress? {
        if (bytes == null) {
            return null
        }

        var geoAddress: GeoAddress? = null
        try {
            val json = String(bytes)

            val jsonRoot = JSONObject(json)
            geoAddress = parseAddress(jsonRoot)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return geoAddress
    }

    /**
     * Takes lat and lon from the reply, not from the request Location, so the address sits at the
     * place the service matched; its altitude stays NaN.
     */
    private fun parseAddress(jsonRoot: JSONObject): GeoAddress? {
        var geoAddress: GeoAddress? = null
        try {
            // address, lat and lon are required: if any is missing, a JSONException makes the
            // method return null. The other fields use optString, which gives an empty string when
            // absent.
            val addressNode = jsonRoot.getJSONObject("address")
            val latitude = jsonRoot.getDouble("lat")
            val longitude = jsonRoot.getDouble("lon")
            val displayName = jsonRoot.optString("display_name")
            val road = addressNode.optString("road")
            val houseNumber = addressNode.optString("house_number")
            var city = addressNode.optString("city")
            val postcode = addressNode.optString("postcode")
            val county = addressNode.optString("county")
            val state = addressNode.optString("state")
            val country = addressNode.optString("country")
            // Without a city, the locality falls back in turn to town, village and hamlet, keeping
            // the first one that has text.
            if (!StringUtils2.hasText(city)) {
                city = addressNode.optString("town")
            }
            if (!StringUtils2.hasText(city)) {
                city = addressNode.optString("village")
            }
            if (!StringUtils2.hasText(city)) {
                city = addressNode.optString("hamlet")
            }

            val builder = GeoAddress.builder(latitude, longitude)

            // Use the first part of the display name as name,
            // but not when it is the house number, street, city or postcode

            val parts = displayName.split(",".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()

            // An empty display_name splits into one empty piece, which dropLastWhile removes, so
            // no name is set.
            if (parts.size > 0) {
                val firstPart = parts[0]

                // For "12, Main Street, ..." with house_number 12, the first part equals the house
                // number and is skipped, so title gives "Main Street 12"; "Central Station, Main
                // Street, ..." sets the name.
                if (StringUtils2.hasText(firstPart)
                        && (!(StringUtils2.hasText(houseNumber) && firstPart == houseNumber))
                        && (!(StringUtils2.hasText(road) && firstPart == road))
                        && (!(StringUtils2.hasText(city) && firstPart == city))
                        && (!(StringUtils2.hasText(postcode) && firstPart == postcode)))
                    builder.setName(firstPart)
            }

            // Empty strings from optString are stored as they are, so GeoAddress fields may be
            // empty rather than null.
            builder.setCountry(country).setState(state)
                    .setCounty(county)
                    .setPostcode(postcode)
                    .setCity(city)
                    .setRoad(road)
                    .setHouseNumber(houseNumber)

            geoAddress = builder.build()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return geoAddress
    }

    /**
     * Both timeouts use the same NetworkUtils.getTimeout value, read from the context on each
     * request.
     */
    private class ContextTimeoutProvider(private val context: Context) : TimeoutProvider {
        override fun connectTimeout(): Int =
                NetworkUtils.getTimeout(context)

        override fun readTimeout(): Int =
                NetworkUtils.getTimeout(context)
    }

    companion object {
        const val KEY_SERVICE_URL = "com.zendelix.geocode.reverseGeocoderUrl"

        /** Base URL of the reverse-geocoding web service. */
        @JvmStatic
        var serviceUrl = "https://nominatim.openstreetmap.org"

        /**
         * The manifest may point the service elsewhere, e.g. at a stand-in server ("host:port"
         * means https). The app reads it at its start, so that geocoders made with their timeouts
         * alone (the tour planner's, the map's) ask the same host.
         */
        @JvmStatic
        fun configure(context: Context) {
            // serviceUrl stays unchanged when the app has no meta-data or no entry under
            // KEY_SERVICE_URL; a value containing :// is used as given.
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString(KEY_SERVICE_URL)?.let { serviceUrl = if ("://" in it) it else "https://$it" }
        }
    }
}
