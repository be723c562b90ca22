/*
 * Turns an area given in square kilometres into a UnitValue by dividing by the unit's size in km².
 * A square mile is one mile in kilometres squared, about 2.59 km², so 5.18 km² becomes about 2
 * square miles.
 */
package com.zendelix.units

import com.zendelix.math.Units

/**
 * Area units; values are given in square kilometres.
 */
enum class AreaUnit(private val unit: MeasureUnit, private val squareKilometersPerUnit: Double) {
  SQUARE_KILOMETER(MeasureUnit.SQUARE_KILOMETER, 1.0),
  SQUARE_MILE(MeasureUnit.SQUARE_MILE, Units.lengthUnits.milesToKilometers(1.0) * Units.lengthUnits.milesToKilometers(1.0));

  fun toValue(squareKilometers: Double) = UnitValue(squareKilometers / squareKilometersPerUnit, unit)
}
