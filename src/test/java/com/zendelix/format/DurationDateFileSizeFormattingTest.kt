/*
 * Checks how durations, dates, file sizes and number patterns are turned into text, with each case
 * run against the `Locale.US` formatters on a Robolectric application context. Most tests build a
 * formatter from a raw amount and compare one of its output methods with a fixed string. One test
 * switches the default locale to Arabic (Egypt) and restores it afterwards, so that
 * machine-readable dates can be checked for Western digits.
 */
package com.zendelix.format

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DurationDateFileSizeFormattingTest {
    private val context = RuntimeEnvironment.getApplication() as Context
    /**
     * 2 h 13 min is 133 minutes, which is 133 × 60,000 = 7,980,000 ms.
     */
    private val twoHours13 = (2 * 60 + 13) * 60_000L

    @Test
    fun formatsDurations() {
        val duration = DurationFormatter.ofMillis(context, Locale.US, twoHours13)
        assertEquals("2 h 13 min", duration.format())
        assertEquals("2 hours 13 minutes", duration.formatWords(false))
        assertEquals("02:13:00", duration.formatClock())
        assertEquals("1 day 3 hours", DurationFormatter.ofHours(context, Locale.US, 27.0).formatWords(false))
        assertEquals("45 seconds", DurationFormatter.ofSeconds(context, Locale.US, 45.0).formatWords(true))
        // 133 minutes is 2.2167 hours, and one decimal place gives 2.2.
        assertEquals("2.2 h", duration.formatAs(NumberFormat.oneDecimal()))
    }

    @Test
    fun remainingTimeRoundsUpTheMinuteAndRejectsOddValues() {
        // 90 min 40 s is expected to round up to 91 minutes, which is then split into 1 hour and
        // 31 minutes.
        val remaining = DurationFormatter.ofMillis(context, Locale.US, (90 * 60 + 40) * 1000L).formatRemaining()
        assertEquals("1 hour 31 minutes remaining", remaining)
        // For 50 seconds, the expected text is the bare word with no amount.
        assertEquals("remaining", DurationFormatter.ofSeconds(context, Locale.US, 50.0).formatRemaining())
        // Elapsed time of 1001 hours is expected to give the unknown text instead of a number.
        assertEquals("unknown", DurationFormatter.ofHours(context, Locale.US, 1001.0).formatElapsed())
    }

    @Test
    fun parsesAndFormatsDates() {
        assertEquals("2020-05-17T10:30:00Z", DateFormatter.parse(context, "2020-05-17T10:30:00", null).formatIso8601())
        assertEquals("2020-05-17", DateFormatter.parse(context, "2020-05-17", null).formatDate())
        // Blank input is expected to give a date at epoch millisecond 0 rather than throw.
        assertEquals(0L, DateFormatter.parse(context, " ", null).millis)
    }

    @Test
    fun formatsFileSizesAndNumberPatterns() {
        assertEquals("500 B", FileSizeFormatter(context, Locale.US, 500).getText())
        assertEquals("1.5 KB", FileSizeFormatter(context, Locale.US, 1536).getText())
        assertEquals("3.0 GB", FileSizeFormatter(context, Locale.US, 3L * 1024 * 1024 * 1024).getText())
        // The fraction of a minute becomes seconds: 0.5 × 60 = 30.
        assertEquals("5:30", NumberFormat.minutesAndSeconds().format(Locale.US, 5.5))
        assertEquals("1,234.5", NumberFormat.oneDecimal().format(Locale.US, 1234.5))
        // `withDecimals(1, 3)` keeps 0.25 at two digits, not padded to three.
        assertEquals("0.25", NumberFormat.withDecimals(1, 3).format(Locale.US, 0.25))
    }

    @Test
    fun machineDatesUseWesternDigits() {
        val default = Locale.getDefault()
        // The default locale of Egypt's Arabic normally formats with Arabic-Indic digits, so this
        // checks that ISO and date output ignore it.
        Locale.setDefault(Locale("ar", "EG"))
        try {
            val date = DateFormatter.parse(context, "2020-05-17T10:30:00", null)
            assertEquals("2020-05-17T10:30:00Z", date.formatIso8601())
            assertEquals("2020-05-17", date.formatDate())
        } finally {
            Locale.setDefault(default)
        }
    }

    @Test
    fun minutesCarryIntoTheWholePartAndNegativeDurationsAreUnknown() {
        // 5.9999 min has 59.994 seconds, which rounds to 60, so the minutes carry to 6 and the
        // seconds print as 00.
        assertEquals("6:00", NumberFormat.minutesAndSeconds().format(Locale.US, 5.9999))
        assertEquals("unknown", DurationFormatter.ofMillis(context, Locale.US, -5 * 60_000L).formatRemaining())
    }
}
