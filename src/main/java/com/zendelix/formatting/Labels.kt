/*
 * Wraps DateFormatter for the current time or given millis, and DateFormatSymbols for month names;
 * getMonthName takes a zero-based index, so 0 gives January in the default locale.
 */
package com.zendelix.formatting

import android.content.Context
import com.zendelix.format.DateFormatter
import java.text.DateFormatSymbols

class Labels (
    private val context: Context
) {

    fun getLabel(id: Int) = DateFormatter.ofMillis(context, System.currentTimeMillis()).formatWithFlags(id)

    fun getMonthName(month: Int): String = DateFormatSymbols().months[month]

    fun fromMillis(millis: Long) = DateFormatter.ofMillis(context, millis)

    @JvmOverloads
    fun fromNameAndSuffix(name: String?, suffix: String? = null) = DateFormatter.parse(context, name, suffix)

}
