package com.zendelix.units

import com.zendelix.math.Units

/**
 * Speed scales; values are given in km/h. STANDARD shows km/h, or mph in the imperial system.
 */
enum class StandardScale(private val unit: MeasureUnit) {
  STANDARD(MeasureUnit.KILOMETERS_PER_HOUR),
  STANDARD_IMPERIAL(MeasureUnit.MILES_PER_HOUR);

  fun forUnitSystem(unitSystem: UnitSystem) = if (unitSystem == UnitSystem.IMPERIAL) STANDARD_IMPERIAL else STANDARD

  fun toValue(kilometersPerHour: Double) = UnitValue(
    if (this == STANDARD_IMPERIAL) Units.speedUnits.kilometersPerHourToMilesPerHour(kilometersPerHour) else kilometersPerHour,
    unit
  )
}
