/*
 * Formats altitude, snow depth and rainfall values, all through one shared DistanceFormatter.
 * Every method sets both the value, with its own input unit, and the quantity type on that
 * formatter before reading a string or number from it. Altitude is passed with setValue, snow
 * depth as inches and rainfall as centimetres.
 */
package com.zendelix.formatting

import android.content.Context
import com.zendelix.format.FormatStyle
import com.zendelix.format.NumberFormat
import com.zendelix.units.QuantityType
import com.zendelix.units.UnitSystem
import com.zendelix.units.UnitValue
import java.util.Locale

/**
 * Formatter for altitude, snow depth and rainfall measurements.
 */
class AltitudeFormatter(context: Context, locale: Locale, unitSystem: UnitSystem) {
    /**
     * This single instance is reused by every method, so each call has to set its own value and
     * type first.
     */
    private val formatter = DistanceFormatter(context, locale, unitSystem)

    fun formatAltitudeInt(altitude: Int): String {
        return formatAltitudeAs(altitude.toDouble())
    }

    fun formatAltitude(altitude: Double): String {
        return formatAltitudeAs(altitude)
    }

    fun formatAltitudeAs(altitude: Double, format: FormatStyle = FormatStyle.STANDARD): String {
        return formatter.setValue(altitude).setType(QuantityType.ALTITUDE).format(format).format()
    }

    fun altitudeValue(altitude: Double): UnitValue {
        return formatter.setValue(altitude).setType(QuantityType.ALTITUDE).toMeasurement()
    }

    fun formatSnowDepthInt(snowDepth: Int): String {
        return formatSnowDepth(snowDepth.toDouble())
    }

    fun formatSnowDepth(snowDepth: Double): String {
        // The snow depth is rendered with NumberFormat.wholeNumber().
        return formatter.setFromInches(snowDepth).setType(QuantityType.DEPTH_OF_SNOW).format(NumberFormat.wholeNumber())
    }

    fun snowDepthValue(snowDepth: Double): Double {
        return formatter.setFromInches(snowDepth).setType(QuantityType.DEPTH_OF_SNOW).getValue()
    }

    fun snowUnit(): String {
        // The value 0.0 is only there to set the type, since UNIT_ONLY output keeps just the unit
        // text.
        return formatter.setFromInches(0.0).setType(QuantityType.DEPTH_OF_SNOW).format(FormatStyle.UNIT_ONLY).format()
    }

    fun formatRainfall(rainfall: Double): String {
        return formatter.setFromCentimeters(rainfall).setType(QuantityType.DEPTH_OF_RAINFALL)
            .format(NumberFormat.wholeNumber())
    }

    fun rainfallValue(rainfall: Double): Double {
        return formatter.setFromCentimeters(rainfall).setType(QuantityType.DEPTH_OF_RAINFALL).getValue()
    }

    fun rainfallUnit(): String {
        return formatter.setFromCentimeters(0.0).setType(QuantityType.DEPTH_OF_RAINFALL).format(FormatStyle.UNIT_ONLY)
            .format()
    }
}
