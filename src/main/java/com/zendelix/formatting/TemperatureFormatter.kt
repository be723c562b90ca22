/*
 * Holds a temperature and builds its UnitValue as Celsius or Fahrenheit according to the unit
 * system, for UnitFormatter's methods and formatWithLabel; setValue stores the number and resets
 * the style.
 */
package com.zendelix.formatting

import android.content.Context
import com.zendelix.format.FormattedText
import com.zendelix.resources.AppResources
import com.zendelix.units.TemperatureUnit
import com.zendelix.units.UnitSystem
import java.util.Locale

class TemperatureFormatter(
    private val context: Context,
    locale: Locale,
    unitSystem: UnitSystem,
) : UnitFormatter(context, locale, unitSystem) {

    private var value = 0.0

    /**
     * Inserts the formatValue text, made in the VALUE_ONLY style, into the temperature label
     * resource.
     */
    fun formatWithLabel() = FormattedText.ofResource(context, AppResources.StringIds.TEMPERATURE_LABEL)
        .withValue(formatValue())
        .text

    fun setValue(value: Int) = setValue(value.toDouble())

    fun setValue(value: Double) = apply {
        this.value = value
        reset()
    }

    /**
     * The value is in degrees Celsius; any system other than metric shows it converted to
     * Fahrenheit.
     */
    override fun toMeasurement() = if (getUnitSystem() == UnitSystem.METRIC)
        /**
         * getUnitSystem returns the system already resolved against the locale in UnitFormatter's
         * constructor.
         */
        TemperatureUnit.DEGREE_CELSIUS.toValue(value)
    else
        TemperatureUnit.DEGREE_FAHRENHEIT.toValue(value)
}
