package com.zendelix.formatting

import android.content.Context
import com.zendelix.math.Units
import com.zendelix.units.AreaUnit
import com.zendelix.units.UnitSystem
import com.zendelix.units.UnitValue
import java.util.Locale

/**
 * Formatter for area measurements.
 */
class AreaFormatter(context: Context, locale: Locale, unitSystem: UnitSystem) :
        UnitFormatter(context, locale, unitSystem) {
    private var area: Double = 0.0

    /**
     * Converts the given area and sets it for this formatter.
     * @param area the area to convert
     * @return this Formatter, for chaining
     */
    fun fromArea(area: Double): AreaFormatter {
        // Square metres to square kilometres, through Units.areaUnits.
        return setArea(Units.areaUnits.convert(area))
    }

    /**
     * Sets the area for this formatter.
     * @param area the area
     * @return this Formatter, for chaining
     */
    fun setArea(area: Double): AreaFormatter {
        this.area = area
        // This resets the formatter state, so a previous measurement is not reused after the area
        // changes.
        reset()
        return this
    }

    override fun toMeasurement(): UnitValue {
        // Metric systems use square kilometers, and all other systems use square miles.
        val unit = if (getUnitSystem() == UnitSystem.METRIC)
            AreaUnit.SQUARE_KILOMETER
        else
            AreaUnit.SQUARE_MILE
        return unit.toValue(area)
    }
}
