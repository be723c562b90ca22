/*
 * Formats a double for display in a locale the caller supplies, using one of three private
 * strategies that the companion factories pick. PatternFormat hands a printf pattern to
 * String.format. DegreeMinuteFormat splits a value into whole units and sixtieths.
 * DecimalPatternFormat assembles a DecimalFormat pattern from digit counts on each call.
 */
package com.zendelix.format

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.roundToLong

abstract class NumberFormat {

    abstract fun format(locale: Locale, doubleValue: Double): String

    private open class PatternFormat(val valueFormat: String) : NumberFormat() {

        override fun format(locale: Locale, doubleValue: Double): String {
            // With "%,.1f" and Locale.US, 1234.56 gives "1,234.6"; a German locale gives
            // "1.234,6".
            return String.format(locale, valueFormat, doubleValue)
        }
    }

    private class DegreeMinuteFormat : PatternFormat("%01d:%02d") {

        override fun format(locale: Locale, doubleValue: Double): String {
            // Minutes are rounded before splitting, so a fraction of 0.9999 carries into the degree part,
            // and negative input shows its sign once in front.
            val totalMinutes = if (doubleValue == 0.0) 0L else (abs(doubleValue) * 60).roundToLong()
            // For -1.5 there are 90 total minutes, so 1 degree and 30 minutes, printed as "-1:30".
            val degreeValue = totalMinutes / 60
            val minValue = totalMinutes % 60
            // The sign is dropped when rounding leaves zero minutes, so -0.001 prints "0:00", not
            // "-0:00".
            val sign = if (doubleValue < 0 && totalMinutes > 0) "-" else ""

            return sign + String.format(locale, valueFormat, degreeValue, minValue)
        }
    }

    private class DecimalPatternFormat(
        private val minDigits: Int,
        private val minDecimalDigits: Int,
        private val maxDecimalDigits: Int) : NumberFormat() {

        override fun format(locale: Locale, doubleValue: Double): String {
            // With minDigits 1, minDecimalDigits 1 and maxDecimalDigits 3 the pattern becomes
            // "#0.0##", so 2.5 shows "2.5" and 2.12345 shows "2.123".
            var formatPattern = appendRepeated(append(appendRepeated("#", "0", minDigits), "."), "0", minDecimalDigits)
            formatPattern = appendRepeated(formatPattern, "#", maxDecimalDigits - minDecimalDigits)

            // Symbols come from the given locale, so the decimal separator follows it even though
            // the pattern is written with a dot.
            val symbols = DecimalFormatSymbols.getInstance(locale)
            val decimalFormat = DecimalFormat(formatPattern, symbols)

            return decimalFormat.format(doubleValue)
        }

        private fun appendRepeated(left: String, right: String, count: Int): String {
            var result = left
            for (i in 0 until count) {
                result = append(result, right)
            }
            return result
        }

        private fun append(left: String, right: String): String {
            return left + right
        }
    }

    companion object {

        @JvmStatic
        fun wholeNumber(): NumberFormat {
            return patternFormat("%,.0f")
        }

        @JvmStatic
        fun oneDecimal(): NumberFormat {
            return patternFormat("%,.1f")
        }

        @JvmStatic
        fun twoDecimals(): NumberFormat {
            return patternFormat("%,.2f")
        }

        @JvmStatic
        fun withDecimals(minDecimalDigits: Int, maxDecimalDigits: Int): NumberFormat {
            return DecimalPatternFormat(1, minDecimalDigits, maxDecimalDigits)
        }

        @JvmStatic
        fun minutes(): NumberFormat {
            // Zero-padded to two places with no decimals, so 5.0 gives "05"; values of 100 and
            // above simply get wider.
            return patternFormat("%02.0f")
        }

        @JvmStatic
        fun seconds(): NumberFormat {
            // The pattern is "#00.0", so 5.3 gives "05.3".
            return DecimalPatternFormat(2, 1, 1)
        }

        @JvmStatic
        fun minutesAndSeconds(): NumberFormat {
            return DegreeMinuteFormat()
        }

        private fun patternFormat(pattern: String): NumberFormat {
            return PatternFormat(pattern)
        }
    }
}
