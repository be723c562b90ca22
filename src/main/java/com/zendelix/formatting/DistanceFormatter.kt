/*
 * Holds a distance in meters plus a QuantityType and precision, and turns them into a UnitValue
 * for UnitFormatter's format methods. Calls chain: setValue or a setFrom* converter goes first,
 * since its reset restores SCALED_DISTANCE, NaN precision and STANDARD style; setType,
 * setPrecision and format(FormatStyle) then adjust that state, and a closing format call converts
 * the meters through the type's conversion for the unit system.
 */
package com.zendelix.formatting

import android.content.Context
import com.zendelix.format.FormatStyle
import com.zendelix.format.FormattedText
import com.zendelix.format.NumberFormat
import com.zendelix.math.Units
import com.zendelix.resources.AppResources
import com.zendelix.units.MeasureUnit
import com.zendelix.units.QuantityType
import com.zendelix.units.UnitSystem
import java.util.Locale

class DistanceFormatter(
    private val context: Context,
    private val locale: Locale,
    unitSystem: UnitSystem,
) : UnitFormatter(context, locale, unitSystem) {

    private var value = 0.0

    private var type = QuantityType.SCALED_DISTANCE

    /**
     * Before the first setValue this is 0.0; reset sets it to NaN, the default.
     */
    private var precision = 0.0

    fun formatValue(distanceMeters: Int) = format(distanceMeters.toDouble())

    fun format(distanceMeters: Double, precision: Double): String = format(distanceMeters, FormatStyle.STANDARD, precision)

    /**
     * setValue runs first because it resets type and precision, so the style and precision set
     * after it stick; the type stays SCALED_DISTANCE.
     */
    @JvmOverloads
    fun format(
        distanceMeters: Double,
        format: FormatStyle = FormatStyle.STANDARD,
        precision: Double = Double.NaN,
        rules: List<MeasureUnit.RuleType> = emptyList()
    ) = setValue(distanceMeters).format(format).setPrecision(precision).format(rules)

    /**
     * Stores centimeters as meters, e.g. 25 becomes 0.25, then shows only the number with one
     * decimal for imperial and none otherwise.
     */
    fun formatRainfall(rainfallCentimeters: Int) = setFromCentimeters(rainfallCentimeters.toDouble())
        .setType(QuantityType.DEPTH_OF_RAINFALL)
        .format(FormatStyle.VALUE_ONLY)
        .format(if (getUnitSystem().resolve(locale) == UnitSystem.IMPERIAL) NumberFormat.oneDecimal() else NumberFormat.wholeNumber())

    fun formatUnitLabel(): String {
        // The resource gets an empty value, and the whitespace left around it is trimmed below.
        val unitLabel = FormattedText.ofResource(
            context,
            if (getUnitSystem().resolve(locale) == UnitSystem.IMPERIAL) AppResources.StringIds.UNIT_LABEL_IMPERIAL else AppResources.StringIds.UNIT_LABEL_METRIC,
        ).withValue("").text
        // Trace for "  cm ": i skips two spaces, q turns true at 'c', j drops the last space,
        // giving "cm"; an all-whitespace label ends empty.
        var i = 0
        var j = unitLabel.length - 1
        var q = false

        // Trim leading and trailing whitespace
        while (i <= j) {
            val match = unitLabel[if (!q) i else j] <= ' '
            if (!q) {
                if (!match) {
                    q = true
                } else {
                    i++
                }
            } else {
                if (!match) {
                    break
                }
                j--
            }
        }

        return unitLabel.subSequence(i, j + 1).toString()
    }

    fun formatLongDistance(distanceMeters: Double) = setValue(distanceMeters).setType(QuantityType.LONG_DISTANCE).format()

    fun formatScaledDistance(distanceMeters: Double) = setValue(distanceMeters).setType(QuantityType.SCALED_DISTANCE).format(NumberFormat.wholeNumber())

    fun setValue(value: Double) = apply {
        this.value = value
        reset()
    }

    fun setFromCentimeters(value: Double) = setValue(Units.lengthUnits.centimetersToMeters(value))

    /**
     * Inches go through millimeters, e.g. 10 in is 254 mm, then 0.254 m.
     */
    fun setFromInches(value: Double) = setValue(Units.lengthUnits.millimetersToMeters(Units.lengthUnits.inchesToMillimeters(value)))

    fun setFromYards(value: Double) = setValue(Units.lengthUnits.feetToMeters(value * 3))

    fun setFromKilometers(value: Double) = setValue(Units.lengthUnits.kilometersToMeters(value))

    fun setFromMiles(value: Double) = setValue(Units.lengthUnits.milesToMeters(value))

    fun setType(type: QuantityType) = apply {
        this.type = type
    }

    fun setPrecision(precision: Double) = apply {
        this.precision = precision
    }

    fun format(format: FormatStyle) = apply {
        setFormat(format)
    }

    override fun toMeasurement() = type.conversionFor(getUnitSystem())
        .let { it.createValue(type.unit(), it.convertValue(value), precision) }

    override fun reset() {
        super.reset()
        type = QuantityType.SCALED_DISTANCE
        precision = Double.NaN
    }
}
