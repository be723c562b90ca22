/*
 * Holds a geographic point with optional altitude and optional address parts, which other classes
 * can only read. Values come either from an Android Location, which sets no address parts, or from
 * the nested Builder. Builder.build creates the object and then copies each collected part into
 * the private setters. A missing altitude is stored as NaN rather than null.
 */
package com.zendelix.geocode

import android.location.Location

class GeoAddress private constructor(val latitude: Double,
                                     val longitude: Double,
                                     val altitude: Double) {
    /**
     * Address parts stay null unless Builder.build sets them; the nested Builder can reach these
     * private setters.
     */
    var name: String? = null
        private set
    var country: String? = null
        private set
    var state: String? = null
        private set
    var county: String? = null
        private set
    var postcode: String? = null
        private set
    var city: String? = null
        private set
    var road: String? = null
        private set
    var houseNumber: String? = null
        private set

    /**
     * Altitude becomes NaN when the Location reports none, so hasAltitude can tell the two cases
     * apart.
     */
    constructor(location: Location) : this(
            location.latitude,
            location.longitude,
            if (location.hasAltitude()) location.altitude else java.lang.Double.NaN
    )

    /**
     * NaN coordinates fail every comparison, so they count as invalid; the bounds themselves, such
     * as exactly 90.0, are accepted.
     */
    val isValid: Boolean
        get() = (latitude >= -90.0 && latitude <= 90.0 &&
                longitude >= -180.0 && longitude <= 180.0)

    fun hasAltitude(): Boolean =
            !java.lang.Double.isNaN(altitude)

    /**
     * A short title: the name, else the road with its house number, else the city; null if none.
     */
    fun title(): String? =
            name?.takeIf { it.isNotBlank() }
                    ?: road?.takeIf { it.isNotBlank() }?.let { "$it ${houseNumber ?: ""}".trim() }
                    ?: city?.takeIf { it.isNotBlank() }

    /**
     * Altitude defaults to NaN, and the companion's builder relies on that default, so addresses
     * built through it report no altitude.
     */
    class Builder constructor(private val latitude: Double,
                              private val longitude: Double,
                              private val altitude: Double = Double.NaN) {
        private var name: String? = null
        private var country: String? = null
        private var state: String? = null
        private var county: String? = null
        private var postcode: String? = null
        private var city: String? = null
        private var road: String? = null
        private var houseNumber: String? = null

        fun setName(name: String?) =
                apply { this.name = name }

        fun setCountry(country: String?) =
                apply { this.country = country }

        fun setState(state: String?) =
                apply { this.state = state }

        fun setCounty(county: String?) =
                apply { this.county = county }

        fun setPostcode(postcode: String?) =
                apply { this.postcode = postcode }

        fun setCity(city: String?) =
                apply { this.city = city }

        fun setRoad(road: String?) =
                apply { this.road = road }

        fun setHouseNumber(houseNumber: String?) =
                apply { this.houseNumber = houseNumber }

        /**
         * Each call makes a fresh GeoAddress from the current fields, so one builder can yield
         * several addresses.
         */
        fun build(): GeoAddress =
                GeoAddress(latitude, longitude, altitude).apply {
                    name = this@Builder.name
                    country = this@Builder.country
                    state = this@Builder.state
                    county = this@Builder.county
                    postcode = this@Builder.postcode
                    city = this@Builder.city
                    road = this@Builder.road
                    houseNumber = this@Builder.houseNumber
                }
    }

    companion object {
        fun builder(latitude: Double, longitude: Double): Builder =
                Builder(latitude, longitude)
    }
}
