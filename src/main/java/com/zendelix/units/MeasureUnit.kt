/*
 * Pairs each measurement unit with the BaseUnit that supplies its labels and a default
 * NumberFormat for its value. Every public format call ends in formatWithValueFormatAndRules.
 * format and formatWithRules pass the entry's own valueFormat, and formatWithValueFormat passes no
 * rules. That method picks the output by FormatStyle, using the NumberFormat for the number and
 * the BaseUnit for the unit text or the accessibility label.
 */
package com.zendelix.units

import android.content.Context
import com.zendelix.format.FormatStyle
import com.zendelix.format.FormattedText
import com.zendelix.format.NumberFormat
import com.zendelix.resources.AppResources
import java.util.Locale

/**
 * Maps [BaseUnit] to its default [NumberFormat].
 */
enum class MeasureUnit(
  private val unit: BaseUnit,
  private val valueFormat: NumberFormat
) {
  MILLIMETER(BaseUnit.MILLIMETER, NumberFormat.oneDecimal()),
  CENTIMETER(BaseUnit.CENTIMETER, NumberFormat.oneDecimal()),
  METER(BaseUnit.METER, NumberFormat.wholeNumber()),
  KILOMETER(BaseUnit.KILOMETER, NumberFormat.oneDecimal()),
  SQUARE_KILOMETER(BaseUnit.SQUARE_KILOMETER, NumberFormat.twoDecimals()),

  KILOMETERS_PER_HOUR(BaseUnit.KILOMETERS_PER_HOUR, NumberFormat.oneDecimal()),
  MINUTES_PER_KILOMETER(BaseUnit.MINUTES_PER_KILOMETER, NumberFormat.minutesAndSeconds()),
  METERS_PER_MINUTE(BaseUnit.METERS_PER_MINUTE, NumberFormat.wholeNumber()),
  KILOMETERS_PER_MINUTE(BaseUnit.KILOMETERS_PER_MINUTE, NumberFormat.twoDecimals()),

  INCH(BaseUnit.INCH, NumberFormat.twoDecimals()),
  FOOT(BaseUnit.FOOT, NumberFormat.wholeNumber()),
  MILE(BaseUnit.MILE, NumberFormat.oneDecimal()),
  SQUARE_MILE(BaseUnit.SQUARE_MILE, NumberFormat.twoDecimals()),

  MILES_PER_HOUR(BaseUnit.MILES_PER_HOUR, NumberFormat.oneDecimal()),
  MINUTES_PER_MILE(BaseUnit.MINUTES_PER_MILE, NumberFormat.minutesAndSeconds()),
  FEET_PER_MINUTE(BaseUnit.FEET_PER_MINUTE, NumberFormat.wholeNumber()),
  MILES_PER_MINUTE(BaseUnit.MILES_PER_MINUTE, NumberFormat.twoDecimals()),

  BEAUFORT(BaseUnit.BEAUFORT, NumberFormat.wholeNumber()),

  DEGREE_CELSIUS(BaseUnit.DEGREE_CELSIUS, NumberFormat.wholeNumber()),
  DEGREE_FAHRENHEIT(BaseUnit.DEGREE_FAHRENHEIT, NumberFormat.wholeNumber()),

  DEGREES(BaseUnit.DEGREES, NumberFormat.wholeNumber()),

  PERCENT(BaseUnit.PERCENT, NumberFormat.wholeNumber());

  /**
   * Rules only reach the ACCESSIBILITY_LABEL branch; every other FormatStyle ignores them.
   */
  enum class RuleType {
    FLEXED_FORM_FOR_DISTANCES_IN_GERMAN
  }

  fun format(
    context: Context,
    locale: Locale,
    outputFormat: FormatStyle,
    value: Double
  ): String {
    return formatWithValueFormat(context, locale, outputFormat, valueFormat, value)
  }

  fun formatWithRules(
    context: Context,
    locale: Locale,
    outputFormat: FormatStyle,
    value: Double,
    rules: List<RuleType>
  ): String {
    return formatWithValueFormatAndRules(context, locale, outputFormat, valueFormat, value, rules)
  }

  /**
   * Lets a caller replace the default format, for example METER with NumberFormat.oneDecimal()
   * instead of wholeNumber().
   */
  fun formatWithValueFormat(
    context: Context,
    locale: Locale,
    outputFormat: FormatStyle,
    valueFormat: NumberFormat,
    value: Double
  ): String {
    return formatWithValueFormatAndRules(context, locale, outputFormat, valueFormat, value, emptyList())
  }

  fun formatWithValueFormatAndRules(
    context: Context,
    locale: Locale,
    outputFormat: FormatStyle,
    valueFormat: NumberFormat,
    value: Double,
    rules: List<RuleType>
  ): String {
    // Any style not matched by name falls to else, which formats the number and passes it into the
    // unit label.
    return when (outputFormat) {
      FormatStyle.VALUE_ONLY -> formatValue(locale, valueFormat, value)
      // An empty string stands in for the value, and trim drops any leading or trailing character
      // with a code at or below space, so only the unit text remains.
      FormatStyle.UNIT_ONLY -> formatUnit(context, "").trim { it <= ' ' }
      // The value argument is ignored here; the resource placeholder string takes the place of the
      // number in the unit label.
      FormatStyle.NO_VALUE_HYPHEN_WITH_UNIT -> formatUnit(context, FormattedText.ofResource(context, AppResources.string.value_placeholder).asString())
      // The accessibility label gets both the raw value and its formatted text, along with the
      // rules.
      FormatStyle.ACCESSIBILITY_LABEL -> formatAccessibilityLabel(context, value, formatValue(locale, valueFormat, value), rules)
      else -> formatUnit(context, formatValue(locale, valueFormat, value))
    }
  }

  private fun formatUnit(context: Context, label: String): String {
    return unit.label(context, label)
  }

  private fun formatValue(locale: Locale, valueFormat: NumberFormat, value: Double): String {
    return valueFormat.format(locale, value)
  }

  private fun formatAccessibilityLabel(
    context: Context,
    value: Double,
    formattedValue: String,
    rules: List<RuleType>
  ): String {
    return unit.accessibilityLabel(context, value, formattedValue, rules)
  }
}
