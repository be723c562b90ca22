/*
 * Wraps an angle as a UnitValue in MeasureUnit.DEGREES for UnitFormatter, always under the metric
 * system; each setDegrees call stores the angle and resets the style to standard.
 */
package com.zendelix.formatting

import android.content.Context
import com.zendelix.units.MeasureUnit
import com.zendelix.units.UnitSystem
import com.zendelix.units.UnitValue
import java.util.Locale

class AngleFormatter(
    context: Context,
    locale: Locale,
) : UnitFormatter(context, locale, UnitSystem.METRIC) {

    private var degrees = 0.0

    fun setDegrees(degrees: Int) = setDegrees(degrees.toDouble())

    fun setDegrees(degrees: Double) = apply {
        this.degrees = degrees
        reset()
    }

    override fun toMeasurement() = UnitValue(degrees, MeasureUnit.DEGREES)
}
