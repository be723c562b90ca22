/*
 * Maps each unit to a string resource with a value placeholder and to plural resources for spoken
 * text. label fills the placeholder with a value that is already formatted. accessibilityLabel
 * picks a plural form by a count taken from the numeric value and fills the same kind of
 * placeholder. Units given only two resources fall back to their spoken plural through the
 * constructor default, so the German rule changes the result only for METER, KILOMETER, FOOT and
 * MILE.
 */
package com.zendelix.units

import android.content.Context
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import com.zendelix.format.FormattedText
import com.zendelix.hohetauern.R

/**
 * A unit with its label template ("{value} km") and its spoken plural forms; the flexed form is
 * the one used after a preposition (German "in 5 Kilometern").
 */
enum class BaseUnit(
  @StringRes private val labelRes: Int,
  @PluralsRes private val spokenRes: Int,
  @PluralsRes private val flexedRes: Int = spokenRes
) {
  /**
   * Only two arguments, so flexedRes equals spokenRes here.
   */
  MILLIMETER(R.string.unit_millimeter, R.plurals.unit_millimeter_spoken),
  CENTIMETER(R.string.unit_centimeter, R.plurals.unit_centimeter_spoken),
  METER(R.string.unit_meter, R.plurals.unit_meter_spoken, R.plurals.unit_meter_spoken_flexed),
  KILOMETER(R.string.unit_kilometer, R.plurals.unit_kilometer_spoken, R.plurals.unit_kilometer_spoken_flexed),
  SQUARE_KILOMETER(R.string.unit_square_kilometer, R.plurals.unit_square_kilometer_spoken),
  KILOMETERS_PER_HOUR(R.string.unit_kilometers_per_hour, R.plurals.unit_kilometers_per_hour_spoken),
  MINUTES_PER_KILOMETER(R.string.unit_minutes_per_kilometer, R.plurals.unit_minutes_per_kilometer_spoken),
  METERS_PER_MINUTE(R.string.unit_meters_per_minute, R.plurals.unit_meters_per_minute_spoken),
  KILOMETERS_PER_MINUTE(R.string.unit_kilometers_per_minute, R.plurals.unit_kilometers_per_minute_spoken),
  INCH(R.string.unit_inch, R.plurals.unit_inch_spoken),
  FOOT(R.string.unit_foot, R.plurals.unit_foot_spoken, R.plurals.unit_foot_spoken_flexed),
  MILE(R.string.unit_mile, R.plurals.unit_mile_spoken, R.plurals.unit_mile_spoken_flexed),
  SQUARE_MILE(R.string.unit_square_mile, R.plurals.unit_square_mile_spoken),
  MILES_PER_HOUR(R.string.unit_miles_per_hour, R.plurals.unit_miles_per_hour_spoken),
  MINUTES_PER_MILE(R.string.unit_minutes_per_mile, R.plurals.unit_minutes_per_mile_spoken),
  FEET_PER_MINUTE(R.string.unit_feet_per_minute, R.plurals.unit_feet_per_minute_spoken),
  MILES_PER_MINUTE(R.string.unit_miles_per_minute, R.plurals.unit_miles_per_minute_spoken),
  BEAUFORT(R.string.unit_beaufort, R.plurals.unit_beaufort_spoken),
  DEGREE_CELSIUS(R.string.unit_degree_celsius, R.plurals.unit_degree_celsius_spoken),
  DEGREE_FAHRENHEIT(R.string.unit_degree_fahrenheit, R.plurals.unit_degree_fahrenheit_spoken),
  DEGREES(R.string.unit_degrees, R.plurals.unit_degrees_spoken),
  PERCENT(R.string.unit_percent, R.plurals.unit_percent_spoken);

  /**
   * The value text goes in as given; no number formatting happens here.
   */
  fun label(context: Context, valueText: String): String =
    FormattedText.ofResource(context, labelRes).withValue(valueText).text

  /**
   * A whole [value] picks its own plural form; a fractional one reads as plural ("1.5 kilometers").
   */
  fun accessibilityLabel(
    context: Context,
    value: Double,
    formattedValue: String,
    rules: List<MeasureUnit.RuleType>
  ): String {
    // The flexed plural is used only when the rules list the German distance rule.
    val res = if (MeasureUnit.RuleType.FLEXED_FORM_FOR_DISTANCES_IN_GERMAN in rules) flexedRes else spokenRes
    // A whole value below Int.MAX_VALUE in magnitude counts as its absolute value, e.g. -3.0 gives
    // 3 and 1.0 gives 1. A fraction such as 1.5, or NaN or an infinite or huge value, gets
    // Int.MAX_VALUE, which English plural rules place in the "other" form.
    val count = if (value % 1.0 == 0.0 && Math.abs(value) < Int.MAX_VALUE) Math.abs(value).toInt() else Int.MAX_VALUE
    // count only selects the plural form; the text read out shows formattedValue, not count.
    return FormattedText(context, context.resources.getQuantityString(res, count)).withValue(formattedValue).text
  }
}
