package com.zendelix.math

/**
 * Area conversion used by the area formatter: square metres into square kilometres.
 */
class AreaUnits {

    fun convert(squareMeters: Double): Double {
        return squareMeters / 1_000_000.0
    }
}
