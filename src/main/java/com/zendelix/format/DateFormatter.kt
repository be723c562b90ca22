/*
 * Wraps an epoch-millisecond instant together with the Context needed to render it, built from raw
 * millis or by parsing text. parse tries a date-time pattern, then a date-only pattern, and falls
 * back to 0 when the text is blank or neither pattern matches. The instance methods format the
 * same millis as a localized label, an ISO 8601 UTC timestamp or a UTC calendar date.
 */
package com.zendelix.format

import android.content.Context
import android.text.format.DateUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateFormatter private constructor(private val context: Context, val millis: Long) {
    companion object {

        fun ofMillis(context: Context, millis: Long): DateFormatter {
            return DateFormatter(context, millis)
        }

        fun parse(context: Context, dateTime: String?, withTimezone: String?): DateFormatter {
            var millis: Long = 0
            // Null, empty or whitespace-only input skips parsing and leaves millis at 0, the
            // epoch.
            if (dateTime?.trim { it <= ' ' }?.isNotEmpty() == true) {
                try {
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                    // Without a zone ID the text is read as GMT, so "2020-01-02T10:00:00" gives
                    // the instant 10:00 UTC.
                    if (withTimezone != null) {
                        dateFormat.timeZone = TimeZone.getTimeZone(withTimezone)
                    } else {
                        dateFormat.timeZone = TimeZone.getTimeZone("GMT")
                    }
                    // Text that does not fit this pattern, such as a bare "2020-01-02", throws
                    // ParseException and moves on to the date-only attempt below.
                    millis = dateFormat.parse(dateTime)?.time ?: 0
                } catch (e: ParseException) {
                    try {
                        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                        if (withTimezone != null) {
                            dateFormat.timeZone = TimeZone.getTimeZone(withTimezone)
                        } else {
                            dateFormat.timeZone = TimeZone.getTimeZone("GMT")
                        }
                        millis = dateFormat.parse(dateTime)?.time ?: 0
                    } catch (e: ParseException) {
                        // When both patterns fail, the failure is only logged and millis stays 0.
                        e.printStackTrace()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                } catch (e: NumberFormatException) {
                    // Handled the same way as a ParseException: the text is retried with the
                    // date-only pattern.
                    try {
                        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                        if (withTimezone != null) {
                            dateFormat.timeZone = TimeZone.getTimeZone(withTimezone)
                        } else {
                            dateFormat.timeZone = TimeZone.getTimeZone("GMT")
                        }
                        millis = dateFormat.parse(dateTime)?.time ?: 0
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                }
            }

            return ofMillis(context, millis)
        }

        fun abbreviatedMonthName(month: Int): String {
            // The day of month is set to 1 first, so setting the month cannot roll over into the
            // following month when that month is shorter.
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            // Calendar.MONTH is zero-based, so 0 gives January's abbreviation and 11 gives
            // December's.
            calendar.set(Calendar.MONTH, month)

            // "LLL" is the stand-alone abbreviated month form in the device's default locale.
            val monthDateFormat = SimpleDateFormat("LLL", Locale.getDefault())
            return monthDateFormat.format(calendar.time)
        }
    }

    @JvmOverloads
    fun formatWithFlags(flags: Int = DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_DATE): String {
        // The output follows the Context's locale and the device time zone; the default flags give
        // a numeric date without a time.
        return DateUtils.formatDateTime(context, millis, flags)
    }

    /** The name most callers use for [formatWithFlags]. */
    @JvmOverloads
    fun getLabel(flags: Int = DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_DATE) = formatWithFlags(flags)

    fun formatIso8601(): String {
        val outputDateFormat = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            Locale.US
        )
        // Formatted in GMT with a literal Z and Locale.US, so the digits stay ASCII whatever the
        // device locale.
        outputDateFormat.timeZone = TimeZone.getTimeZone("GMT")
        return outputDateFormat.format(Date(millis))
    }

    fun formatDate(): String {
        val outputDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // The date is taken in GMT, so 22:00 local time in a zone five hours behind UTC already
        // prints the next day.
        outputDateFormat.timeZone = TimeZone.getTimeZone("GMT")
        return outputDateFormat.format(Date(millis))
    }
}
