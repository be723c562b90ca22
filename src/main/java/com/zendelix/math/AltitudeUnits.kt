package com.zendelix.math

/**
 * Area conversion used by the area formatter: square metres into square kilometres.
 */
class AltitudeUnits {

    fun convert(squareMeters: Double): Double {
        return squareMeters / 1_000_000.0
    }
}
