/*
 * Creates a TimeFormatter for a duration in milliseconds, using the context and locale given at
 * construction.
 */
package com.zendelix.formatting

import android.content.Context
import com.zendelix.format.TimeFormatter
import java.util.Locale

class FormatterFactory(private val context: Context, private val locale: Locale) {
    fun createDuration(durationInMilliseconds: Long): TimeFormatter
    {
        return TimeFormatter(context, locale, durationInMilliseconds)
    }
}
