package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PathEffect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A ring around the view's centre (e.g. the compass scale): its radius, stroke, color and dash
 * pattern are set in code. With a start angle the ring is drawn as an arc from the start, over
 * the end angle (degrees clockwise; Android's 0 is east, so a start of 270 is north).
 */
open class CircleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val bounds = RectF()
    private var radius = 0f
    private var start: Float? = null
    private var sweep = 0f

    fun setColor(alpha: Int, red: Int, green: Int, blue: Int) {
        paint.color = Color.argb(alpha, red, green, blue)
        invalidate()
    }

    fun setCircleRadius(radius: Float) {
        this.radius = radius
        invalidate()
    }

    fun setStrokeWidth(width: Float) {
        paint.strokeWidth = width
        invalidate()
    }

    fun setDash(effect: PathEffect?) {
        paint.pathEffect = effect
        invalidate()
    }

    fun setCircleStart(degrees: Float) {
        start = degrees
        invalidate()
    }

    /** How far the arc reaches from its start, in degrees. */
    fun setCircleEnd(degrees: Float) {
        sweep = degrees
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val from = start
        if (from == null) {
            canvas.drawCircle(cx, cy, radius, paint)
        } else {
            bounds.set(cx - radius, cy - radius, cx + radius, cy + radius)
            canvas.drawArc(bounds, from, sweep, false, paint)
        }
    }
}
