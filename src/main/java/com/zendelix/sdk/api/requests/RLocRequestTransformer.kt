package com.zendelix.sdk.api.requests

import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.map.MapTile
import okhttp3.Request

/**
 * A request transformer that adds the position information to a request if the request's URL matches the provided [RequestMatcher].
 */
internal class RLocRequestTransformer(
    private val requestMatcher: RequestMatcher
) : WrapAndTransformRequestDelegate.RequestTransformer {

    override fun transform(oa: OAX, request: Request): Request {
        // Unmatched requests are returned as the same instance.
        if (!requestMatcher.match(request)) {
            return request
        }

        // With no location data source or no location, no "rloc" parameter is added.
        val locationDataSource = oa.configuration.locationDataSource
        return attachRLocParameter(
            request = request,
            location = locationDataSource?.queryLocation()
        )
    }

    /**
     * If a location is present, calculates the "R-Loc" value from the location and attaches it
     * to the provided HTTP [Request].
     *
     * @param request The Request to attach the "R-Loc" to.
     * @param location The user's location.
     */
    private fun attachRLocParameter(
        request: Request,
        location: ApiLocation?
    ): Request {
        if (location == null) {
            return request
        }

        val rlocValue =
            getRloc(location).toString()
        return request.newBuilder().url(
            request.url.newBuilder()
                .setQueryParameter("rloc", rlocValue)
                .build()
        ).build()
    }

    /**
     * Converts the given [MapTile] coordinates to the "R-Loc" value by interleaving the bits of
     * the y and x coordinates, one pair per zoom level.
     *
     * @param mapTile [MapTile]
     * @return The "R-Loc" value corresponding to [MapTile]
     */
    private fun getRloc(mapTile: MapTile): Long {
        var x = mapTile.x
        var y = mapTile.y
        var zoom = mapTile.zoom
        var rloc = 0L
        var bit = 1L
        // Each level consumes one bit of y then one bit of x, lowest first, so zoom 22 fills the
        // low 44 bits. For x=1, y=0, zoom=1 the result is 2.
        while (zoom > 0) {
            if ((y and 1) != 0) {
                rloc = rloc or bit
            }
            y = y shr 1
            bit = bit shl 1
            if ((x and 1) != 0) {
                rloc = rloc or bit
            }
            x = x shr 1
            bit = bit shl 1
            zoom--
        }
        return rloc
    }

    /**
     * The location is always mapped to a zoom 22 tile before encoding.
     */
    private fun getRloc(location: ApiLocation): Long = getRloc(MapTile.from(location, 22))
}
