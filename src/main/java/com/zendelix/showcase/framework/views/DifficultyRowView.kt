/*
 * Shows one row of a difficulty breakdown: a label, a PercentageView and an info line, all
 * inflated from a layout during construction. setDifficulty picks the label and the bar colour.
 * setDistanceInfo makes the bar visible and fills it with this row's share of a total distance.
 * Both setters use the views looked up during construction.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.format.FormatStyle
import com.zendelix.format.FormattedText
import com.zendelix.formatting.DistanceFormatter
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.DifficultyLabel

class DifficultyRowView(context: Context) : LinearLayout(context) {

    private lateinit var mLabelView: TextView
    private lateinit var mPercentageView: PercentageView
    private lateinit var mInfoView: TextView

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Inflating with this as root attaches the layout's children directly to the row, so the
        // findViewById lookups below find them.
        inflate(context, R.layout.view_slope_row, this)
        mLabelView = findViewById(R.id.slope_view_label)
        mPercentageView = findViewById(R.id.slope_view_percentage_view)
        mInfoView = findViewById(R.id.slope_view_info)
    }

    /**
     * Each listed label sets both the bar colour and the text; any other value gives an empty
     * label and leaves the previous bar colour in place.
     */
    fun setDifficulty(difficulty: DifficultyLabel) {
        val text = when (difficulty) {
            DifficultyLabel.EASY -> {
                mPercentageView.setColorOne(R.color.oa_difficulty_easy)
                resources.getString(R.string.difficulty_easy)
            }

            DifficultyLabel.MODERATE -> {
                mPercentageView.setColorOne(R.color.oa_difficulty_moderate)
                resources.getString(R.string.difficulty_medium)
            }

            DifficultyLabel.DIFFICULT -> {
                mPercentageView.setColorOne(R.color.oa_difficulty_difficult)
                resources.getString(R.string.difficulty_difficult)
            }

            DifficultyLabel.UNKNOWN -> {
                mPercentageView.setColorOne(R.color.oa_gray_6f)
                resources.getString(R.string.artificalSnow)
            }

            else -> ""
        }
        mLabelView.text = text
    }

    fun setDistanceInfo(itemDistance: Int, totalDistance: Int, lengthFormatter: DistanceFormatter) {
        mPercentageView.visibility = VISIBLE
        // The share is computed as a double and then truncated: 250 of 1000 gives 25, and 333 of
        // 1000 gives 33.
        mPercentageView.setPercentage((itemDistance.toDouble() / totalDistance * 100).toInt())
        // The info line places the item distance, formatted value-only, and the formatted total
        // into the rate_first_second resource string.
        mInfoView.text = FormattedText.ofResource(context, R.string.rate_first_second)
            .withFirst(lengthFormatter.format(itemDistance.toDouble(), FormatStyle.VALUE_ONLY))
            .withSecond(lengthFormatter.formatValue(totalDistance))
            .text
    }
}
