package com.zendelix.sdk.utils

import com.zendelix.sdk.objects.ApiLocation
import kotlin.math.abs

/**
 * Ascent and descent of a line of points with altitudes.
 */
public object AscentDescent {

    /**
     * Height changes smaller than this band (in meters) are not counted until they add up, so that
     * single altitude errors like (10, 9, 20, 11, 10) do not inflate the result.
     */
    private const val BAND_M = 30.0

    /**
     * Returns `[ascent, descent]` in meters; points without altitude are skipped.
     */
    @JvmStatic
    public fun calculateFor(coordinates: List<ApiLocation>?): DoubleArray {
        val altitudes = coordinates.orEmpty().filter { it.hasAltitude() }.map { it.altitude }
        var pending = 0.0
        var ascent = 0.0
        var descent = 0.0
        var upperBand = 0.0
        var lowerBand = 0.0
        for (i in 1 until altitudes.size) {
            pending += altitudes[i] - altitudes[i - 1]
            if (pending >= upperBand) {
                ascent += pending
                upperBand = 0.0
                lowerBand = -BAND_M
                pending = 0.0
            } else if (pending <= lowerBand) {
                descent += abs(pending)
                lowerBand = 0.0
                upperBand = BAND_M
                pending = 0.0
            }
        }
        return doubleArrayOf(if (pending > 0) ascent + pending else ascent, if (pending < 0) descent + abs(pending) else descent)
    }
}
