/*
 * Stores a number and, when formatting, has StandardScale.STANDARD choose the scale for the
 * resolved unit system and wrap the number as its UnitValue. setValue calls reset, which restores
 * StandardScale.STANDARD and the standard style.
 */
package com.zendelix.formatting

import android.content.Context
import com.zendelix.math.Units
import com.zendelix.units.StandardScale
import com.zendelix.units.UnitSystem
import java.util.Locale

class ScalarFormatter(
    context: Context,
    locale: Locale,
    unitSystem: UnitSystem,
) : UnitFormatter(context, locale, unitSystem) {

    private var value = 0.0

    /**
     * Only reset assigns this, so it stays STANDARD.
     */
    private var standard = StandardScale.STANDARD

    fun setValue(value: Int) = setValue(value.toDouble())

    fun setValue(value: Double) = apply {
        this.value = value
        reset()
    }

    /**
     * Converts to km/h first; the converted result is then what gets stored and formatted.
     */
    fun setFromMetersPerSecond(metersPerSecond: Double) = setValue(Units.speedUnits.metersPerSecondToKilometersPerHour(metersPerSecond))

    override fun toMeasurement() = standard.forUnitSystem(getUnitSystem()).toValue(value)

    override fun reset() {
        super.reset()
        standard = StandardScale.STANDARD
    }
}
