/*
 * Converts lengths between metric and imperial units through meters or kilometers, using the exact
 * inch, foot and mile definitions.
 */
package com.zendelix.math

class LengthUnits {

    fun inchesToMillimeters(inches: Double): Double {
        // Converts through meters: one inch is 0.0254 m, which then becomes 25.4 mm.
        return metersToMillimeters(inches * 0.0254)
    }

    fun milesToMeters(miles: Double): Double {
        // One mile is 1.609344 km, so this returns 1609.344 meters.
        return kilometersToMeters(milesToKilometers(miles))
    }

    fun millimetersToMeters(millimeters: Double): Double {
        return millimeters * 0.001
    }

    fun centimetersToMeters(centimeters: Double): Double {
        return centimeters * 0.01
    }

    fun kilometersToMeters(kilometers: Double): Double {
        return kilometers * 1000
    }

    fun metersToMillimeters(meters: Double): Double {
        return meters / 0.001
    }

    fun metersToCentimeters(meters: Double): Double {
        return meters / 0.01
    }

    fun metersToInches(meters: Double): Double {
        return meters / 0.0254
    }

    fun metersToFeet(meters: Double): Double {
        // One meter gives about 3.2808 feet.
        return meters / 0.3048
    }

    fun feetToMeters(feet: Double): Double {
        return feet * 0.3048
    }

    fun milesToKilometers(miles: Double): Double {
        return miles * 1.609344
    }

    fun milesToFeet(miles: Double): Double {
        return miles * 5280.0
    }

    companion object {
    }
}
