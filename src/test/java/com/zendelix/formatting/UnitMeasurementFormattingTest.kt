/*
 * Checks that distance, altitude, temperature and speed formatters choose metric or imperial units
 * and locale-specific number grouping. The factory decides the unit system from the locale unless
 * a units preference is stored in the default shared preferences. It then hands that choice to
 * each formatter it creates.
 */
package com.zendelix.formatting

import android.content.Context
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.zendelix.format.FormatStyle
import com.zendelix.resources.AppResources
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class UnitMeasurementFormattingTest {
    private val context = RuntimeEnvironment.getApplication() as Context

    @Test
    fun theLocaleChoosesMetricOrImperial() {
        val metric = FormatterFactory.create(context, Locale.GERMANY)
        // A German locale gives metric units with a decimal comma: 12,345 m becomes 12,3 km.
        assertEquals("12,3 km", metric.createDistanceFormatter().formatLongDistance(12_345.0))
        assertEquals("850 m", metric.createDistanceFormatter().format(850.0))
        // 1250 m is grouped with the German thousands dot.
        assertEquals("1.250 m", metric.createAltitudeFormatter().formatAltitudeInt(1250))

        val imperial = FormatterFactory.create(context, Locale.US)
        // 16,093.44 m is exactly 10 × 1609.344 m, so 10.0 mi.
        assertEquals("10.0 mi", imperial.createDistanceFormatter().formatLongDistance(16_093.44))
        // 1000 m ÷ 0.3048 = 3280.84 ft, rounded to 3,281.
        assertEquals("3,281 ft", imperial.createAltitudeFormatter().formatAltitude(1000.0))
        // 20 °C × 9/5 + 32 = 68 °F.
        assertEquals("68 °F", imperial.createTemperatureFormatter().setValue(20.0).format())
        // The scalar value 100 is expected to come out as 62.137 mph, cut to a whole number.
        assertEquals("62 mph", imperial.createScalarFormatter().setValue(100).format(com.zendelix.format.NumberFormat.wholeNumber()))
    }

    @Test
    fun theStoredPreferenceOverridesTheLocale() {
        // `commit` writes synchronously, so the stored units value is in place before the factory
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getString(AppResources.StringIds.FEATURES_UNITS_SYSTEM), "IMPERIAL")
            .commit()
        val factory = FormatterFactory.create(context, Locale.GERMANY)
        // Imperial units now apply, but the German locale still sets the decimal comma.
        assertEquals("10,0 mi", factory.createDistanceFormatter().formatLongDistance(16_093.44))
        // the elevation setting is separate and still follows the locale
        assertEquals("20 °C", factory.createTemperatureFormatter().setValue(20.0).format())
    }

    @Test
    fun shortDistancesRoundToTheGivenPrecisionAndSpeakTheUnit() {
        val formatter = FormatterFactory.create(context, Locale.UK).createDistanceFormatter()
        // 234 m rounded to the 10 m precision gives 230 m.
        assertEquals("230 m", formatter.format(234.0, 10.0))
        // The accessibility style spells out the unit; 2000 m is expected to switch to kilometres
        // with one decimal place.
        assertEquals("2.0 kilometers", formatter.format(2000.0, FormatStyle.ACCESSIBILITY_LABEL))
        // A value of exactly 1 is expected to use the singular unit name.
        assertEquals("1 meter", formatter.format(1.0, FormatStyle.ACCESSIBILITY_LABEL))
        assertEquals("m", formatter.setValue(5.0).format(FormatStyle.UNIT_ONLY).format())
        assertEquals("km", formatter.formatUnitLabel())
    }
}
