/*
 * Turns a duration, held as milliseconds fixed at construction, into localized text in several
 * shapes: template sentences (formatShort), joined plural words (formatWords), an "hh:mm:ss"
 * clock, a number of hours (formatAs) and elapsed or remaining phrases (formatTime). Instances
 * come only from the Factory companion, which converts hours, minutes or seconds to milliseconds
 * through Units.durationUnits. formatShort, formatWords and formatClock each split the
 * milliseconds again on every call into days, hours, minutes and seconds, and clamp negative
 * minutes to zero. formatTime instead splits with TimeUnit and rounds the minutes. All text comes
 * from string and plural resources through FormattedText, with the constructor's context.
 */
package com.zendelix.format

import android.content.Context
import com.zendelix.resources.AppResources
import com.zendelix.math.Units
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Formatter for duration values. Accepts values in ms, sec, min or hours as input.
 */
class DurationFormatter private constructor(private val context: Context, private val locale: Locale, private val millis: Long) {

    /**
     * Creates a [String] which represents the object and includes a combination of days, hours and minutes:
     * > "x days, y hours, z minutes"
     *
     * @return the created [String]
     */
    fun format(): String {
        // This is the visual, non-accessibility variant of formatShort.
        return formatShort(false)
    }

    /**
     * Creates a [String] which represents the object and includes a combination of days, hours and minutes:
     * > "x days, y hours and z minutes"
     *
     * @param isUsedForAccessibility if the returned string is used for accessibility or visual representation
     * @return the created [String]
     */
    fun formatShort(isUsedForAccessibility: Boolean): String {
        val formattedText: FormattedText
        // The `.toInt()` drops any fraction of the minute count, and a negative duration is
        // clamped to zero minutes, so the day, hour and minute parts below are never negative.
        var minutes = Units.durationUnits.millisToMinutes(millis).toInt()
        if (minutes < 0) {
            minutes = 0
        }
        // For example, 1500 minutes gives days = 1500 / 1440 = 1, hours = 25 % 24 = 1 and minutes
        // = 1500 % 60 = 0, so the days-and-hours template is chosen.
        val days = (minutes / (24.0f * 60.0f)).toInt()
        val hours = (minutes / 60.0f).toInt() % 24
        minutes %= 60
        // Seconds are taken from the raw milliseconds, not from the clamped minutes, and keep only
        // the remainder within the current minute.
        val seconds = Units.durationUnits.millisToWholeSeconds(millis) % 60

        if (days == 0) {
            if (hours != 0) {
                // The hours-only template is used only for visual text. Accessibility text always
                // uses the hours-and-minutes template, even when the minutes are zero.
                formattedText = if (minutes == 0 && !isUsedForAccessibility) {
                    FormattedText.ofResource(context, AppResources.StringIds.durationHours)
                } else {
                    FormattedText.ofResource(context, AppResources.StringIds.durationHoursMinutes)
                }
                // These calls map the template's positional markers to the named markers that the
                // four withValue calls after the branch fill in. This lets each branch pick any
                // template while the values are set in one place.
                formattedText.replacePlaceholder("{0}", "{value_hours}")
                formattedText.replacePlaceholder("{1}", "{value_minutes}")
            } else if (minutes != 0) {
                // Accessibility text always names the seconds here, even when there are zero
                // seconds.
                formattedText = if (isUsedForAccessibility) {
                    FormattedText.ofResource(context, AppResources.StringIds.durationMinutesSeconds)
                } else {
                    FormattedText.ofResource(context, AppResources.StringIds.durationMinutes)
                }
                formattedText.replacePlaceholder("{0}", "{value_minutes}")
                formattedText.replacePlaceholder("{1}", "{value_seconds}")
            } else if (isUsedForAccessibility) {
                // Below one minute, accessibility text speaks the seconds, for example "45
                // seconds".
                formattedText = FormattedText.ofResource(context, AppResources.StringIds.durationSeconds)

                formattedText.replacePlaceholder("{0}", "{value_seconds}")
            } else {
                // The visual text for a duration under one minute falls back to the minutes
                // template with a value of 0.
                formattedText = FormattedText.ofResource(context, AppResources.StringIds.durationMinutes)
                formattedText.replacePlaceholder("{0}", "{value_minutes}")
            }
        } else if (hours == 0) {
            // From here on a day count is present, so the isUsedForAccessibility flag is no longer
            // consulted and seconds are never shown.
            formattedText =
                    if (minutes == 0) FormattedText.ofResource(context, AppResources.StringIds.durationDays) else FormattedText.ofResource(
                        context,
                        AppResources.StringIds.durationDaysMinutes
                    )

            formattedText.replacePlaceholder("{0}", "{value_days}")
            formattedText.replacePlaceholder("{1}", "{value_minutes}")
        } else if (minutes == 0) {
            formattedText = FormattedText.ofResource(context, AppResources.StringIds.durationDaysHours)

            formattedText.replacePlaceholder("{0}", "{value_days}")
            formattedText.replacePlaceholder("{1}", "{value_hours}")
        } else {
            formattedText = FormattedText.ofResource(context, AppResources.StringIds.durationDaysHoursMinutes)
            formattedText.replacePlaceholder("{0}", "{value_days}")
            formattedText.replacePlaceholder("{1}", "{value_hours}")
            formattedText.replacePlaceholder("{2}", "{value_minutes}")
        }

        // All four values are set whichever template was chosen, so every named marker a template
        // may hold gets a value.
        formattedText.withValueDays("$days")
        formattedText.withValueHours("$hours")
        formattedText.withValueMinutes("$minutes")
        formattedText.withValueSeconds("$seconds")

        return formattedText.text
    }

    /**
     * Creates a [String] which represents the object and includes a combination of days, hours, minutes and
     * seconds with words, for example "2 hours 13 minutes".
     *
     * @param isUsedForAccessibility if seconds are included when neither days nor hours are shown
     * @return the created [String]
     */
    fun formatWords(isUsedForAccessibility: Boolean): String {
        // This is the same clamped split as formatShort. Here each part becomes its own plural
        // phrase, and the phrases are joined with single spaces.
        var minutes = Units.durationUnits.millisToMinutes(millis).toInt()
        if (minutes < 0) {
            minutes = 0
        }
        val days = (minutes / (24.0f * 60.0f)).toInt()
        val hours = (minutes / 60.0f).toInt() % 24
        minutes %= 60
        val seconds = Units.durationUnits.millisToWholeSeconds(millis) % 60

        if (days == 0) {
            if (hours != 0) { // Display hours and minutes
                return if (minutes == 0) { // Only hours
                    FormattedText.ofQuantity(context, AppResources.Plurals.hours, hours)
                        .text
                } else { // Hours and minutes
                    FormattedText.ofQuantity(context, AppResources.Plurals.hours, hours)
                        .text + " " + FormattedText.ofQuantity(
                        context,
                        AppResources.Plurals.minutes,
                        minutes
                    )
                        .text
                }
            } else { // Display minutes and seconds
                // The seconds are appended only for accessibility text and only when they are
                // non-zero. For example, 3 minutes 0 seconds gives just the minutes phrase.
                if (minutes != 0) return if (isUsedForAccessibility && seconds != 0) {
                    FormattedText.ofQuantity(
                        context,
                        AppResources.Plurals.minutes,
                        minutes
                    )
                        .text + " " + FormattedText.ofQuantity(context, AppResources.Plurals.seconds, seconds)
                        .text
                } else {
                    FormattedText.ofQuantity(context, AppResources.Plurals.minutes, minutes)
                        .text
                }
                // This line is reached only when days, hours and minutes are all zero. For 45
                // seconds, accessibility text gives the seconds plural of 45, while visual text
                // gives the minutes plural of 0.
                return if (isUsedForAccessibility) FormattedText.ofQuantity(
                    context,
                    AppResources.Plurals.seconds,
                    seconds
                )
                    .text else FormattedText.ofQuantity(
                    context,
                    AppResources.Plurals.minutes,
                    minutes
                )
                    .text
            }
        } else if (hours == 0) {
            // When days are shown, seconds are always dropped. The minutes are still shown when
            // the hours are zero.
            return if (minutes == 0) {
                FormattedText.ofQuantity(context, AppResources.Plurals.days, days)
                    .text
            } else {
                FormattedText.ofQuantity(context, AppResources.Plurals.days, days)
                    .text + " " + FormattedText.ofQuantity(context, AppResources.Plurals.minutes, minutes)
                    .text
            }
        } else {
            // For example, 1 day 3 hours 0 minutes returns the days phrase and the hours phrase
            // joined by a space.
            if (minutes == 0) {
                return FormattedText.ofQuantity(context, AppResources.Plurals.days, days).text + " " +
                        FormattedText.ofQuantity(context, AppResources.Plurals.hours, hours).text
            }
            return FormattedText.ofQuantity(context, AppResources.Plurals.days, days).text + " " +
                    FormattedText.ofQuantity(context, AppResources.Plurals.hours, hours).text + " " +
                    FormattedText.ofQuantity(context, AppResources.Plurals.minutes, minutes).text
        }
    }

    /**
     * Formats the duration as "hh:mm:ss".
     */
    fun formatClock(): String {
        // The hours are not wrapped into days here. For example, 26 h 5 min 9 s gives "26:05:09".
        var minutes = Units.durationUnits.millisToMinutes(millis).toInt()
        if (minutes < 0) {
            minutes = 0
        }
        val hours = (minutes / 60.0f).toInt()
        minutes %= 60
        val seconds = Units.durationUnits.millisToWholeSeconds(millis) % 60
        var result = twoDigits(hours) + ":"
        result = result + twoDigits(minutes) + ":"
        result = result + twoDigits(seconds)
        return result
    }

    /**
     * Any value of 9 or less gets one leading zero, for example 7 gives "07". Larger values are
     * left as they are, so 100 hours prints "100".
     */
    fun twoDigits(value: Int): String {
        var result = "" + value
        if (value <= 9) {
            result = "0$result"
        }
        return result
    }

    /**
     * Returns a string representation of this duration formatted with the given `format` in this formatter's `locale`.
     *
     * @param format number format to use
     * @return the formatted duration string
     */
    fun formatAs(format: NumberFormat): String {
        // This uses the hours value from Units.durationUnits as a single number, not the day, hour
        // and minute split, and formats it with the caller's NumberFormat and this instance's
        // locale.
        val duration = Units.durationUnits.millisToHours(millis)
        val number = format.format(locale, duration)
        return FormattedText.ofResource(context, AppResources.StringIds.durationValue)
            .withValue(number)
            .text
    }

    fun formatElapsed(): String {
        // The elapsed and remaining phrases differ only in the pair of resources handed to
        // formatTime.
        return formatTime(AppResources.StringIds.elapsedText, AppResources.StringIds.elapsedTextWithValue)
    }

    fun formatRemaining(): String {
        return formatTime(AppResources.StringIds.remainingText, AppResources.StringIds.remainingTextWithValue)
    }

    /**
     * Uses [textResId] when the duration is below one minute, otherwise [textWithValueResId] filled with
     * the hours and minutes, the minutes rounded up when more than 30 seconds remain.
     */
    private fun formatTime(textResId: Int, textWithValueResId: Int): String {
        // TimeUnit conversions truncate, so minutes and seconds here are the remainders left after
        // the whole hours and whole minutes are removed.
        var hours = TimeUnit.MILLISECONDS.toHours(millis)
        var minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours)
        val seconds =
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(
                    minutes
                )

        val formattedText: FormattedText

        // A duration under one whole minute uses the plain text with no value. Rounding happens
        // only in the else branch, so 50 seconds is never shown as 1 minute.
        if (hours == 0L && minutes == 0L) {
            formattedText = FormattedText.ofResource(context, textResId)
        } else {
            formattedText = FormattedText.ofResource(context, textWithValueResId)

            // For example, 59 min 45 s gives minutes 60, which then carries over to hours = 1 and
            // minutes = 0, so the text reads as one hour.
            if (seconds > 30) {
                minutes += 1
                if (minutes == 60L) {
                    hours += 1
                    minutes = 0
                }
            }

            val valueAndUnit: String
            // Minutes are shown on their own only when there are no hours. With hours, a zero
            // minute count leaves only the hours phrase.
            if (hours > 0) {
                valueAndUnit = if (minutes > 0) {
                    FormattedText.ofResource(context, AppResources.StringIds.hoursAndMinutes)
                        .withFirstQuantity(AppResources.Plurals.hours, hours.toInt())
                        .withSecondQuantity(AppResources.Plurals.minutes, minutes.toInt())
                        .text
                } else {
                    FormattedText.ofQuantity(context, AppResources.Plurals.hours, hours.toInt()).text
                }
            } else {
                valueAndUnit = FormattedText.ofQuantity(context, AppResources.Plurals.minutes, minutes.toInt()).text
            }
            formattedText.withValueAndUnit(valueAndUnit)
        }

        val hoursValue = hours.toInt()
        // This check runs after the text has been built and replaces it. A negative duration, or
        // more than 1000 hours after rounding, returns the unknown string instead.
        if (millis < 0 || hoursValue < 0 || hoursValue > 1000) {
            // Hours value outside of a reasonable range
            return context.getString(AppResources.StringIds.unknown)
        }

        return formattedText.text
    }

    /**
     * The constructor is private, so these functions are the only way to create an instance. Each
     * converts its unit to milliseconds through Units.durationUnits.
     */
    companion object Factory {
        fun ofMillis(context: Context, locale: Locale, millis: Long): DurationFormatter {
            return DurationFormatter(context, locale, millis)
        }

        fun ofHours(context: Context, locale: Locale, hours: Double): DurationFormatter {
            return DurationFormatter(context, locale, Units.durationUnits.hoursToMillis(hours))
        }

        fun ofMinutes(context: Context, locale: Locale, minutes: Double): DurationFormatter {
            return DurationFormatter(context, locale, Units.durationUnits.minutesToMillis(minutes))
        }

        fun ofSeconds(context: Context, locale: Locale, seconds: Double): DurationFormatter {
            return DurationFormatter(context, locale, Units.durationUnits.secondsToMillis(seconds))
        }
    }
}
