/*
 * Converts map bounds between LatLngBounds, the SDK BoundingBox and LocationRequest. Both toRegion
 * overloads pass north latitude, south latitude, east longitude, west longitude, plus a factory
 * that turns coordinate pairs into Location objects. The LatLngBounds results are built by
 * including the south-west and north-east corners.
 */
package com.zendelix.showcase.geo

import android.location.Location
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.zendelix.geocode.LocationFactory
import com.zendelix.geocode.LocationRequest
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.showcase.framework.membership.toLatLng

/**
 * Helper to convert between [LatLngBounds], [BoundingBox] and [LocationRequest].
 */
object BoundsConverter {

    /**
     * Passes north, south, east, west: the LocationRequest parameter order that the BoundingBox
     * overload spells out.
     */
    @JvmStatic
    fun toRegion(bounds: LatLngBounds): LocationRequest {
        return LocationRequest(
            createLocationFactory(),
            bounds.latNorth,
            bounds.latSouth,
            bounds.lonEast,
            bounds.lonWest
        )
    }

    @JvmStatic
    fun toRegion(boundingBox: BoundingBox): LocationRequest {
        // North-east supplies the north latitude and east longitude, south-west the south latitude
        // and west longitude, matching the order of the LatLngBounds overload.
        return LocationRequest(
            createLocationFactory(),
            boundingBox.northEast.latitude,
            boundingBox.southWest.latitude,
            boundingBox.northEast.longitude,
            boundingBox.southWest.longitude
        )
    }

    @JvmStatic
    fun toBoundingBox(bounds: LatLngBounds): BoundingBox {
        // South-west corner first, then north-east; a swap here would silently mirror the box.
        return BoundingBox(bounds.latSouth, bounds.lonWest, bounds.latNorth, bounds.lonEast)
    }

    @JvmStatic
    fun toLatLngBounds(boundingBox: BoundingBox): LatLngBounds {
        // The builder spans every included point, so corner order does not matter here, unlike the
        // constructor call in toBoundingBox.
        return LatLngBounds.Builder()
            .include(boundingBox.southWest.toLatLng())
            .include(boundingBox.northEast.toLatLng())
            .build()
    }

    /**
     * Returns the union of all boxes; for example, boxes from (0,0) to (1,1) and from (2,2) to
     * (3,3) give bounds from (0,0) to (3,3).
     */
    @JvmStatic
    fun boundsOf(boundingBoxes: List<BoundingBox>): LatLngBounds {
        val builder = LatLngBounds.Builder()
        for (item in boundingBoxes) {
            builder
                .include(item.southWest.toLatLng())
                .include(item.northEast.toLatLng())
        }
        return builder.build()
    }

    @JvmStatic
    private fun createLocationFactory(): LocationFactory {
        // A fresh anonymous factory is created on every toRegion call.
        return object : LocationFactory {
            override fun createLocation(latitude: Double, longitude: Double): Location {
                // Only latitude and longitude are set; every other Location field keeps its
                // default.
                val location = Location("")
                location.latitude = latitude
                location.longitude = longitude
                return location
            }
        }
    }

}
