/*
 * Keeps a running mean of the last windowSize floats in a ring buffer. Once the buffer has
 * wrapped, the sum is updated by subtracting the value being overwritten. A NaN input clears all
 * history and returns NaN.
 */
package com.zendelix.framework.average

import java.util.Arrays

class MovingAverage(private val windowSize: Int) {

    private lateinit var historyValues: FloatArray
    private var index: Int = 0
    private var sum: Float = 0.toFloat()
    private var filled: Boolean = false

    init {
        initialize()
    }

    val isFull: Boolean
        get() = filled

    fun average(): Float =
        sum / if (filled) windowSize else index

    fun add(value: Float): Float {
        if (java.lang.Float.isNaN(value)) {
            initialize()
            return Float.NaN
        }

        // Example with window 3, after adding 1, 2 and 3: adding 4 subtracts the 1 in slot 0, so
        // the sum becomes 9 and the average 3.
        if (filled) {
            sum -= historyValues[index]
        }

        sum += value
        historyValues[index++] = value

        if (index == historyValues.size) {
            index = 0
            filled = true
        }

        return average()
    }

    fun reset() {
        initialize()
    }

    private fun initialize() {
        historyValues = FloatArray(windowSize)
        Arrays.fill(historyValues, java.lang.Float.NaN)
        index = 0
        sum = 0f
        filled = false
    }
}
