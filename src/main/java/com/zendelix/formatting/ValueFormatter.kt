package com.zendelix.formatting

import android.content.Context
import com.zendelix.format.DurationFormatter
import java.util.Locale

class ValueFormatter(
    private val context: Context,
    private val locale: Locale,
) {

    /**
     * Every overload takes seconds; the Double and Long versions differ only in the type passed
     * on.
     */
    fun format(valueSeconds: Double) = DurationFormatter.factory.create(context, locale, valueSeconds)

    fun format(valueSeconds: Long) = DurationFormatter.factory.create(context, locale, valueSeconds)

    fun formatRounded(valueSeconds: Double) = DurationFormatter.factory.createRounded(context, locale, valueSeconds)

    fun formatCompact(valueSeconds: Double) = DurationFormatter.factory.createCompact(context, locale, valueSeconds)

}
