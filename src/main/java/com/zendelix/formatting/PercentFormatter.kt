/*
 * Wraps a percentage as a UnitValue in MeasureUnit.PERCENT for UnitFormatter under the metric
 * system; setValue stores the number as given, with no scaling, and resets the style.
 */
package com.zendelix.formatting

import android.content.Context
import com.zendelix.units.MeasureUnit
import com.zendelix.units.UnitSystem
import com.zendelix.units.UnitValue
import java.util.Locale

class PercentFormatter(
    context: Context,
    locale: Locale,
) : UnitFormatter(context, locale, UnitSystem.METRIC) {

    private var value = 0.0

    fun setValue(value: Int) = setValue(value.toDouble())

    fun setValue(value: Double) = apply {
        this.value = value
        reset()
    }

    override fun toMeasurement() = UnitValue(value, MeasureUnit.PERCENT)
}
