/*
 * Builds formatters that share one context, locale and pair of unit systems: the resolved distance
 * system goes to distance, area, altitude and scalar formatters, and a separate elevation system
 * goes to elevation and temperature formatters. The private constructor forces every factory
 * through create, which fills any null system from the default shared preferences, each under its
 * own key, falling back to UnitSystem.DEFAULT.
 */
package com.zendelix.formatting

import android.content.Context
import androidx.annotation.StringRes
import androidx.preference.PreferenceManager
import com.zendelix.resources.AppResources
import com.zendelix.units.UnitSystem
import java.util.Locale

class FormatterFactory private constructor(
    private val context: Context,
    val locale: Locale,
    unitSystem: UnitSystem,
    private val elevationUnitSystem: UnitSystem,
) {

    /**
     * The distance unit system, resolved against the locale.
     */
    val unitSystem = unitSystem.resolve(locale)

    fun createDistanceFormatter() = DistanceFormatter(context, locale, unitSystem)

    fun createAreaFormatter() = AreaFormatter(context, locale, unitSystem)

    fun createAltitudeFormatter() = AltitudeFormatter(context, locale, unitSystem)

    fun createCoordinateFormatter() = CoordinateFormatter(context, locale)

    fun createDirectionFormatter() = DirectionFormatter(context, locale)

    fun createPercentFormatter() = PercentFormatter(context, locale)

    /**
     * Passes elevationUnitSystem unresolved, unlike the formatters above, which receive the
     * already resolved unitSystem.
     */
    fun createElevationFormatter() = AltitudeFormatter(context, locale, elevationUnitSystem)

    fun createValueFormatter() = ValueFormatter(context, locale)

    fun createLabels() = Labels(context)

    /**
     * Given the elevation unit system rather than the distance one, like createElevationFormatter.
     */
    fun createTemperatureFormatter() = TemperatureFormatter(context, locale, elevationUnitSystem)

    fun createAngleFormatter() = AngleFormatter(context, locale)

    fun createScalarFormatter() = ScalarFormatter(context, locale, unitSystem)

    companion object {

        @JvmStatic
        fun of(context: Context) = create(context)

        // @JvmOverloads gives Java callers versions that omit trailing arguments; a non-null
        // system argument is used as is, skipping the preference lookup.
        @JvmOverloads
        @JvmStatic
        fun create(
            context: Context,
            locale: Locale = Locale.getDefault(),
            unitSystem: UnitSystem? = null,
            elevationUnitSystem: UnitSystem? = null,
        ) = FormatterFactory(
            context,
            locale,
            resolveDistanceUnits(context, unitSystem),
            resolveElevationUnits(context, elevationUnitSystem),
        )

        // The key is the string resource's text; a missing entry gives DEFAULT, while a stored
        // name matching no UnitSystem constant makes valueOf throw IllegalArgumentException.
        private fun loadUnitSystem(context: Context, @StringRes resId: Int): UnitSystem {
            val key = context.getString(resId)
            return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(key, null)
                ?.let { UnitSystem.valueOf(it) }
                ?: UnitSystem.DEFAULT
        }

        private fun resolveDistanceUnits(context: Context, unitSystem: UnitSystem?): UnitSystem {
            return unitSystem
                ?: loadUnitSystem(context, AppResources.StringIds.FEATURES_UNITS_SYSTEM)
        }

        private fun resolveElevationUnits(context: Context, unitSystem: UnitSystem?): UnitSystem {
            return unitSystem
                ?: loadUnitSystem(context, AppResources.StringIds.MATERIALS_ELEVATION_UNITS)
        }
    }
}
