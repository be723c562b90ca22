package com.zendelix.formatting

import android.content.Context
import com.zendelix.format.DurationFormatter
import java.util.Locale

class FormatterFactory(private val context: Context, private val locale: Locale) {
    fun createDuration(durationInMilliseconds: Long): DurationFormatter
    {
        return DurationFormatter.ofMillis(context, locale, durationInMilliseconds)
    }
}
