/*
 * Converts between bytes, kilobytes, megabytes and gigabytes using binary multiples of 1024.
 */
package com.zendelix.math

import kotlin.math.roundToLong

class ByteUnits {

    private companion object {
        private const val KILO = 1024
        /**
         * 1024 × 1024 = 1,048,576, so megabytesToBytes(1.0) returns 1048576.
         */
        private const val MEGA = KILO * KILO
        private const val KILO_DOUBLE = 1024.0
    }

    fun kilobytesToBytes(kiloBytes: Double): Long {
        // Rounds to the nearest byte, so 1.5 kilobytes gives 1536.
        return (kiloBytes * KILO).roundToLong()
    }

    fun megabytesToBytes(megaBytes: Double): Long {
        return (megaBytes * MEGA).roundToLong()
    }

    fun bytesToKilobytes(bytes: Long): Double {
        return bytes.toDouble() / KILO
    }

    fun kilobytesToMegabytes(kiloBytes: Double): Double {
        return kiloBytes / KILO_DOUBLE
    }

    fun megabytesToKilobytes(megaBytes: Double): Double {
        return megaBytes * KILO_DOUBLE
    }

    fun megabytesToGigabytes(megaBytes: Double): Double {
        return megaBytes / KILO_DOUBLE
    }

    /**
     * 2.0 gives 2048.0 megabytes.
     */
    fun gigabytesToMegabytes(gigaBytes: Double): Double {
        return gigaBytes * KILO_DOUBLE
    }
}
