/*
 * Holds a value with its MeasureUnit; setFlagged returns this for chaining.
 */
package com.zendelix.units

class UnitValue(
  val value: Double,
  val unit: MeasureUnit
) {
  var isFlagged = false
    private set

  fun setFlagged(flagged: Boolean): UnitValue {
    isFlagged = flagged
    return this
  }
}
