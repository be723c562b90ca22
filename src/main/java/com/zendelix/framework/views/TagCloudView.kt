package com.zendelix.framework.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout

/**
 * Lays its children (tags, chips) out in rows, wrapping to the next row when one is full.
 */
open class TagCloudView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FlexboxLayout(context, attrs) {

    init {
        flexWrap = FlexWrap.WRAP
    }

    /** At most this many rows are shown. */
    fun setMaxLines(lines: Int) {
        maxLine = lines
    }

    /** Space between two rows, in pixels. */
    fun setRowPadding(px: Float) {
        setDividerDrawableHorizontal(GradientDrawable().apply { setSize(0, px.toInt()) })
        setShowDividerHorizontal(SHOW_DIVIDER_MIDDLE)
    }

    /** Space between two tags of a row, in pixels. */
    fun setColumnPadding(px: Float) {
        setDividerDrawableVertical(GradientDrawable().apply { setSize(px.toInt(), 0) })
        setShowDividerVertical(SHOW_DIVIDER_MIDDLE)
    }
}
