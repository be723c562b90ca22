/*
 * Base for formatters that turn a subclass's UnitValue into text: each subclass supplies
 * toMeasurement, and every format call rebuilds it and hands its unit, value and a style to the
 * unit's formatting methods. The unit system is resolved against the locale once, at construction;
 * the stored style starts as STANDARD, subclasses change it through setFormat, and reset puts it
 * back.
 */
package com.zendelix.formatting

import android.content.Context
import com.zendelix.format.FormatStyle
import com.zendelix.format.NumberFormat
import com.zendelix.units.MeasureUnit
import com.zendelix.units.UnitSystem
import com.zendelix.units.UnitValue
import java.util.Locale

private typealias UnitRuleType = MeasureUnit.RuleType

abstract class UnitFormatter protected constructor(
    private val context: Context,
    private val locale: Locale,
    unitSystem: UnitSystem,
) {

    private val unitSystem = unitSystem.resolve(locale)
    private var format = FormatStyle.STANDARD

    protected fun getUnitSystem() = unitSystem

    protected fun setFormat(format: FormatStyle) {
        this.format = format
    }

    fun format(): String = format(emptyList())

    fun format(rules: List<UnitRuleType>): String {
        return toMeasurement().run { unit.formatWithRules(context, locale, format, value, rules) }
    }

    fun format(valueFormat: NumberFormat): String = format(valueFormat, emptyList())

    fun format(valueFormat: NumberFormat, rules: List<UnitRuleType>): String {
        return toMeasurement().run {
            unit.formatWithValueFormatAndRules(
                context,
                locale,
                format,
                valueFormat,
                this.value,
                rules
            )
        }
    }

    /**
     * Uses the style passed in, not the stored one, so formatValue, formatUnit and
     * formatValueWithUnit leave the stored style unchanged.
     */
    private fun format(style: FormatStyle): String {
        return toMeasurement().run { unit.format(context, locale, style, value) }
    }

    fun formatValue() = format(FormatStyle.VALUE_ONLY)

    fun formatUnit() = format(FormatStyle.UNIT_ONLY)

    fun formatValueWithUnit() = format(FormatStyle.NO_VALUE_HYPHEN_WITH_UNIT)

    /**
     * Comes from the UnitValue that toMeasurement builds, so it reflects any subclass conversion
     * rather than the raw stored number.
     */
    fun getValue() = toMeasurement().value

    abstract fun toMeasurement(): UnitValue

    protected open fun reset() {
        format = FormatStyle.STANDARD
    }

}
