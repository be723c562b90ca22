/*
 * Converts Celsius to Fahrenheit: 100 °C gives 212 °F.
 */
package com.zendelix.math

class TemperatureUnits {

    fun celsiusToFahrenheit(degreesCelsius: Double): Double {
        return degreesCelsius * 1.8 + 32
    }
}
