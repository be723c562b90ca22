/*
 * Draws a two-part bar in onDraw from the stored percentage. setPercentage clamps the value and
 * the color setters resolve color resources; each of them invalidates, so the next draw uses the
 * new value.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * A horizontal bar filled to a percentage: the filled part in color one, the rest in color two.
 */
open class PercentageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * These apply until setColorOne or setColorTwo is called: opaque grey for the filled part and
     * translucent black for the rest.
     */
    private val paintOne = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF808080.toInt() }
    private val paintTwo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x1F000000 }

    /** The filled share, 0 to 100; other values are clamped. */
    var percentage = 0
        private set

    fun setPercentage(percentage: Int) {
        this.percentage = percentage.coerceIn(0, 100)
        invalidate()
    }

    fun setColorOne(@ColorRes color: Int) {
        paintOne.color = ContextCompat.getColor(context, color)
        invalidate()
    }

    fun setColorTwo(@ColorRes color: Int) {
        paintTwo.color = ContextCompat.getColor(context, color)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The split is computed in floats rather than rounded down. With width 250 and 33 percent,
        // 8250 / 100f ends the fill at 82.5 px, and the rest runs from there to 250.
        val filled = width * percentage / 100f
        canvas.drawRect(0f, 0f, filled, height.toFloat(), paintOne)
        canvas.drawRect(filled, 0f, width.toFloat(), height.toFloat(), paintTwo)
    }
}
