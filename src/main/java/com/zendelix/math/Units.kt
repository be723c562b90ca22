/*
 * Groups the unit converters behind one object; each property getter builds a new converter
 * instance on every access.
 */
package com.zendelix.math

import kotlin.jvm.JvmStatic

object Units {
    val lengthUnits: LengthUnits
        @JvmStatic
        get() = LengthUnits()

    val areaUnits: AreaUnits
        @JvmStatic
        get() = AreaUnits()

    val durationUnits: DurationUnits
        @JvmStatic
        get() = DurationUnits()

    val speedUnits: SpeedUnits
        @JvmStatic
        get() = SpeedUnits()

    val temperatureUnits: TemperatureUnits
        @JvmStatic
        get() = TemperatureUnits()

    val byteUnits: ByteUnits
        @JvmStatic
        get() = ByteUnits()
}
