/*
 * Builds one TextView dot per rating step in the constructor and keeps the rating and the dots in
 * step. Every change, from a tap or from code, goes through setClassification, which clamps the
 * value and redraws all dots; only taps reach the listener.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Picks a rating from 1 to [MAX_CLASSIFICATION] (0 = none) with a row of dots: the dots up to the
 * value are filled. Tapping the current value again clears it.
 */
class ClassificationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface ClassificationListener {
        fun onClassificationChanged(value: Int)
    }

    private var listener: ClassificationListener? = null

    var classification = 0
        private set

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        for (value in 1..MAX_CLASSIFICATION) {
            addView(TextView(context).apply {
                textSize = 24f
                setPadding(8, 0, 8, 0)
                setOnClickListener {
                    // Each click closure captures its own value from 1 to 6; with 3 set, tapping
                    // the third dot gives 0 and tapping the fifth gives 5.
                    val newValue = if (value == classification) 0 else value
                    setClassification(newValue)
                    listener?.onClassificationChanged(newValue)
                }
            })
        }
        // Must follow the loop, because setClassification only draws the children that already
        // exist.
        setClassification(0)
    }

    fun setListener(listener: ClassificationListener?) {
        this.listener = listener
    }

    fun setClassification(value: Int) {
        // Out-of-range values are clamped, so 9 becomes 6 and -1 becomes 0; child i is filled when
        // i < value, so 2 fills the first two dots.
        classification = value.coerceIn(0, MAX_CLASSIFICATION)
        for (i in 0 until childCount) {
            (getChildAt(i) as TextView).text = if (i < classification) "\u25CF" else "\u25CB"
        }
    }

    companion object {
        const val MAX_CLASSIFICATION = 6
    }
}
