/*
 * Gives Java callers a static toApiLocation that passes a map LatLng to the membership extension
 * conversion.
 */
package com.zendelix.showcase.framework

import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.showcase.framework.membership.toApiLocation as asApiLocation

/** Map positions as the SDK's locations. */
object LocationConverter {
    @JvmStatic
    fun toApiLocation(latLng: LatLng): ApiLocation = latLng.asApiLocation()
}
