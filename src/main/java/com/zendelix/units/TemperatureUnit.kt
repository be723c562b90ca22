/*
 * Turns a Celsius value into a UnitValue and converts only for Fahrenheit, e.g. 20 °C gives 68 °F;
 * Celsius passes through unchanged.
 */
package com.zendelix.units

import com.zendelix.math.Units

/**
 * Temperature units; values are given in degrees Celsius.
 */
enum class TemperatureUnit(private val unit: MeasureUnit) {
  DEGREE_CELSIUS(MeasureUnit.DEGREE_CELSIUS),
  DEGREE_FAHRENHEIT(MeasureUnit.DEGREE_FAHRENHEIT);

  fun toValue(degreesCelsius: Double) = UnitValue(
    if (this == DEGREE_FAHRENHEIT) Units.temperatureUnits.celsiusToFahrenheit(degreesCelsius) else degreesCelsius,
    unit
  )
}
