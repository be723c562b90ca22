package com.zendelix.units

import com.zendelix.math.Units
import kotlin.math.abs
import kotlin.math.round

/**
 * What a length measures; it decides the unit shown in each unit system. Raw values are metres.
 */
enum class QuantityType(private val metricUnit: MeasureUnit, private val imperialUnit: MeasureUnit) {
  /** Metres below 1000 m, else kilometres; feet below 1000 ft, else miles. */
  SCALED_DISTANCE(MeasureUnit.KILOMETER, MeasureUnit.MILE),
  LONG_DISTANCE(MeasureUnit.KILOMETER, MeasureUnit.MILE),
  ALTITUDE(MeasureUnit.METER, MeasureUnit.FOOT),
  DEPTH_OF_SNOW(MeasureUnit.CENTIMETER, MeasureUnit.INCH),
  DEPTH_OF_RAINFALL(MeasureUnit.MILLIMETER, MeasureUnit.INCH);

  /** The metric unit of this quantity; [Conversion.createValue] maps it to the system's unit. */
  fun unit() = metricUnit

  fun conversionFor(unitSystem: UnitSystem) = Conversion(unitSystem == UnitSystem.IMPERIAL, this == SCALED_DISTANCE)

  class Conversion(private val imperial: Boolean, private val scaled: Boolean) {

    /** Metres stay metres; imperial turns them into feet. */
    fun convertValue(meters: Double) = if (imperial) Units.lengthUnits.metersToFeet(meters) else meters

    /**
     * [value] comes from [convertValue]; a [precision] (NaN for none) rounds it to steps of that
     * many metres or feet before it is expressed in [unit] (or its imperial twin).
     */
    fun createValue(unit: MeasureUnit, value: Double, precision: Double): UnitValue {
      val rounded = if (precision > 0) round(value / precision) * precision else value
      val target = when {
        scaled && abs(rounded) < 1000 -> if (imperial) MeasureUnit.FOOT else MeasureUnit.METER
        !imperial -> unit
        else -> QuantityType.values().first { it.metricUnit == unit }.imperialUnit
      }
      val meters = if (imperial) Units.lengthUnits.feetToMeters(rounded) else rounded
      return UnitValue(fromMeters(meters, target), target)
    }

    private fun fromMeters(meters: Double, unit: MeasureUnit): Double = when (unit) {
      MeasureUnit.MILLIMETER -> Units.lengthUnits.metersToMillimeters(meters)
      MeasureUnit.CENTIMETER -> Units.lengthUnits.metersToCentimeters(meters)
      MeasureUnit.KILOMETER -> meters / Units.lengthUnits.kilometersToMeters(1.0)
      MeasureUnit.INCH -> Units.lengthUnits.metersToInches(meters)
      MeasureUnit.FOOT -> Units.lengthUnits.metersToFeet(meters)
      MeasureUnit.MILE -> meters / Units.lengthUnits.milesToMeters(1.0)
      else -> meters
    }
  }
}
