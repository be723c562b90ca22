package com.zendelix.geocode

import android.location.Location
import kotlin.math.sin

/**
 * Measures of a [LocationRequest] region.
 */
object LocationRequests {
    private const val EARTH_RADIUS_METERS = 6_371_008.8

    /** The centre of the region. */
    @JvmStatic
    fun getPosition(request: LocationRequest): Location = request.location

    /** Meters from the centre to a corner: the radius of the circle round the region. */
    @JvmStatic
    fun getRadius(request: LocationRequest): Double {
        val result = FloatArray(1)
        val centre = request.location
        Location.distanceBetween(centre.latitude, centre.longitude, request.north, request.east, result)
        return result[0].toDouble()
    }

    /** The area of the region on the earth's sphere, in square meters. */
    @JvmStatic
    fun computeArea(request: LocationRequest): Double =
        EARTH_RADIUS_METERS * EARTH_RADIUS_METERS *
            (sin(Math.toRadians(request.north)) - sin(Math.toRadians(request.south))) *
            Math.toRadians(request.east - request.west)

    @JvmStatic
    fun areaOf(request: LocationRequest): Double = computeArea(request)
}
