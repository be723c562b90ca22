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
