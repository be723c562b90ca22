/*
 * Displays a progress value in a card, both as a PercentageView graphic and as a formatted text
 * label. init inflates the layout into this card and sets default colors. Nothing shows a value
 * until setPercentage is called, which sends the same number to the graphic and to the formatter.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R

class ProgressIndicatorButton(
    context: Context,
    attrs: AttributeSet? = null
) : CardView(context, attrs) {

    private val percentageView: PercentageView
    private val percentageText: TextView

    init {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.view_progress_button, this, true)
        percentageView = view.findViewById(R.id.percentage_view)
        percentageView.setColorOne(R.color.progress_button_color_one)
        percentageView.setColorTwo(R.color.progress_button_color_two)
        percentageText = view.findViewById(R.id.percentage)
    }

    fun setPercentage(percentage: Int) {
        percentageView.setPercentage(percentage)
        // 50 is shown as a percentage of 50.
        percentageText.text = FormatterFactory.create(context).createPercentFormatter().setValue(percentage).format()
    }

    /**
     * Replaces the colors set in init; the values go to PercentageView unchanged.
     */
    fun setColors(colorOne: Int, colorTwo: Int) {
        percentageView.setColorOne(colorOne)
        percentageView.setColorTwo(colorTwo)
    }
}
