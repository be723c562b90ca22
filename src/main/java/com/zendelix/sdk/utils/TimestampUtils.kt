package com.zendelix.sdk.utils

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.JvmStatic

object TimestampUtils {

    /**
     * Returns the current date as an ISO 8601 timestamp.
     *
     * @param includeMillis An optional parameter to include the milliseconds part of the date into the result (default: false)
     * @return The ISO 8601 timestamp
     */
    @JvmStatic
    @JvmOverloads
    fun iso8601Timestamp(includeMillis: Boolean = false): String =
        createIso8601Formatter(includeMillis).format(Date())

    /**
     * Returns the supplied [millis] representing unix time as an ISO 8601 timestamp.
     *
     * @param millis the date expressed as milliseconds of unix time
     * @param includeMillis An optional parameter to include the milliseconds part of the date into the result (default: false)
     * @return The ISO 8601 timestamp
     */
    @JvmStatic
    @JvmOverloads
    fun iso8601Timestamp(millis: Long, includeMillis: Boolean = false): String =
        createIso8601Formatter(includeMillis).format(Date(millis))

    /**
     * Converts an ISO 8601 timestamp to the milliseconds of unix time.
     *
     * @param timestamp An ISO 8601 timestamp
     * @return The given date as milliseconds of unix time. Returns 0 if the parsing failed.
     */
    @JvmStatic
    fun millisFromIso8601Timestamp(timestamp: String?): Long {
        // Null input returns 0, the same value used for unparsable input.
        timestamp ?: return 0

        return try {
            // The pattern without milliseconds is tried first; input with fractional seconds fails
            // here and falls to the retry.
            createIso8601Formatter(false).parse(timestamp)?.time ?: 0
        } catch (e: ParseException) {
            e.printStackTrace()
            // Retry with the pattern that includes milliseconds
            try {
                (createIso8601Formatter(true).parse(timestamp)?.time ?: 0)
            } catch (e: ParseException) {
                e.printStackTrace()
                // 0 is the epoch, so callers cannot tell a failure from a real timestamp of 0.
                0
            }
        }
    }

    /**
     * Creates a [DateFormat] object with an ISO 8601 format pattern.
     *
     * @param includeMillis Whether to include the milliseconds
     * part of the date into the format pattern
     * @return the [DateFormat] object with an ISO 8601 format pattern
     */
    private fun createIso8601Formatter(includeMillis: Boolean): DateFormat {
        val pattern: String = when {
            includeMillis -> {
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
            }
            else -> {
                "yyyy-MM-dd'T'HH:mm:ss'Z'"
            }
        }

        // A new formatter for each call, since SimpleDateFormat holds mutable state; ENGLISH keeps
        // the digits ASCII.
        return SimpleDateFormat(pattern, Locale.ENGLISH).apply {
            // The literal 'Z' in the pattern only holds if the formatter works in UTC.
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }
}
