package com.zendelix.showcase.framework.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.google.android.material.chip.Chip

/**
 * A chip (Material) with a background color and an icon loaded later (e.g. by Glide).
 */
open class ChipView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : Chip(context, attrs) {

    fun setColor(@ColorInt color: Int) {
        chipBackgroundColor = ColorStateList.valueOf(color)
    }

    fun setTextColorRes(@ColorRes color: Int) {
        setTextColor(ContextCompat.getColor(context, color))
    }

    /** Shows the icon at the given size in pixels. */
    fun setIcon(icon: Drawable?, size: Int) {
        chipIcon = icon
        chipIconSize = size.toFloat()
        isChipIconVisible = icon != null
    }
}
