@file:JvmName("RoundingKt")

package com.zendelix.showcase.framework.membership

import java.math.BigDecimal
import kotlin.math.roundToLong

fun Double.roundToScale(scale: Int): Double {
    // NaN and infinite values are returned unchanged because BigDecimal cannot represent them.
    return if (isInfinite() || isNaN()) {
        this
    } else {
        // Rounds half up, so 2.345 at scale 2 becomes 2.35 when its binary value is at least
        // 2.345; the BigDecimal is built from the exact double.
        BigDecimal(this).setScale(scale, BigDecimal.ROUND_HALF_UP).toDouble()
    }
}

fun Double.roundToLong(): Long {
    return if (!isInfinite() && !isNaN()) {
        // NaN and infinite values map to -1 instead of throwing
        roundToLong()
    } else -1L
}

/** The value rounded to a whole number, as text ("1235" for 1234.5; NaN and infinity as they are). */
fun Double.formatRounded(): String = if (isNaN() || isInfinite()) toString() else Math.round(this).toString()

/** The value with [decimals] decimal places, as text with a decimal point ("3.14"). */
fun Double.formatDecimals(decimals: Int): String = String.format(java.util.Locale.US, "%.${decimals}f", this)
