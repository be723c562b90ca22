package com.zendelix.framework.views.rangebar

/** Told whenever a thumb of a [RangeBar] moves to another tick. */
interface RangeBarListener {
    fun onIndexChangeListener(rangeBar: RangeBar, leftThumbIndex: Int, rightThumbIndex: Int)
}
