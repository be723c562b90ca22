package com.zendelix.formatting

import android.content.Context
import com.zendelix.format.DurationFormatter
import java.util.Locale

class ValueFormatter(
    private val context: Context,
    private val locale: Locale,
) {

    /**
     * Takes seconds; the Double and Long versions differ only in the type passed on.
     */
    fun format(valueSeconds: Double) = DurationFormatter.ofSeconds(context, locale, valueSeconds)

    fun format(valueSeconds: Long) = DurationFormatter.ofSeconds(context, locale, valueSeconds.toDouble())

    /** Takes hours (e.g. hours of sunshine), shown as one number through formatAs. */
    fun formatRounded(valueHours: Double) = DurationFormatter.ofHours(context, locale, valueHours)

    fun formatCompact(valueSeconds: Double) = DurationFormatter.ofSeconds(context, locale, valueSeconds)

}
