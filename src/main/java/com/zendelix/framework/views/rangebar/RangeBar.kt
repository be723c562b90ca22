/*
 * A touch picks the nearer thumb, snaps it to the tick under the finger and reports index changes.
 * Drawing maps each index to an x position along a bar inset at both ends. Ticks are evenly
 * spaced, so xOf and indexAt convert between index and position.
 */
package com.zendelix.framework.views.rangebar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A horizontal bar with [tickCount] ticks and two thumbs that snap to them. The part between the
 * thumbs is drawn as the connecting line; the listener hears every index change.
 */
class RangeBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * At least two ticks keep tickCount - 1, the divisor in xOf and indexAt, above zero. Setting
     * it resets the thumbs to the first and last tick.
     */
    var tickCount = 2
        set(value) { field = value.coerceAtLeast(2); setIndexRange(0, field - 1) }
    var tickHeight = 0f
    var barColor = 0xff6f6f6f.toInt()
    var barWeight = 2f
    var connectingLineColor = 0xff3399ff.toInt()
    var connectingLineWeight = 4f
    var thumbColorNormal = 0xff272727.toInt()
    var thumbColorPressed = 0xff272727.toInt()
    var thumbRadius = 12f
    /** Whether each thumb's tick index is written above it. */
    var isLabelsVisible = true
    var leftThumb: Bitmap? = null
    var rightThumb: Bitmap? = null

    var leftIndex = 0
        private set
    var rightIndex = 1
        private set

    private var thumbText: String? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var listener: RangeBarListener? = null
    private var dragging: Boolean? = null // true: left thumb, false: right thumb

    fun setOnRangeBarChangeListener(listener: RangeBarListener?) {
        this.listener = listener
    }

    fun setThumbText(text: String?, color: Int) {
        thumbText = text
        paint.color = color
        invalidate()
    }

    /** Puts the thumbs on the given ticks (clamped, left never right of right). */
    fun setIndexRange(left: Int, right: Int) {
        // Right is clamped first and left is then limited to it: with 5 ticks, (4, 2) gives 2..2
        // and (3, 9) gives 3..4. The listener is not told.
        val r = right.coerceIn(0, tickCount - 1)
        leftIndex = left.coerceIn(0, r)
        rightIndex = r
        invalidate()
    }

    /**
     * The bar is inset by the thumb diameter, because thumbs are drawn with radius thumbRadius *
     * 2, so the end thumbs stay in view.
     */
    private val barLeft get() = paddingLeft + thumbRadius * 2
    private val barRight get() = width - paddingRight - thumbRadius * 2

    private fun xOf(index: Int) = barLeft + (barRight - barLeft) * index / (tickCount - 1)

    /**
     * With the bar from 24 to 224 and 5 ticks, x = 170 gives 146 / 200 * 4 = 2.92, so index 3.
     */
    private fun indexAt(x: Float) = (((x - barLeft) / (barRight - barLeft)) * (tickCount - 1)).roundToInt().coerceIn(0, tickCount - 1)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = (thumbRadius * 5).roundToInt() + paddingTop + paddingBottom
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val y = height / 2f
        // Here the paint's colour is the thumb text colour set by setThumbText. It is saved
        // because the bar and thumbs recolour the same paint.
        val textColor = paint.color
        paint.color = barColor
        paint.strokeWidth = barWeight
        canvas.drawLine(barLeft, y, barRight, y, paint)
        paint.color = connectingLineColor
        paint.strokeWidth = connectingLineWeight
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, paint)
        drawThumb(canvas, xOf(leftIndex), y, leftThumb, dragging == true, textColor)
        drawThumb(canvas, xOf(rightIndex), y, rightThumb, dragging == false, textColor)
        paint.color = textColor
    }

    private fun drawThumb(canvas: Canvas, x: Float, y: Float, icon: Bitmap?, pressed: Boolean, textColor: Int) {
        paint.color = if (pressed) thumbColorPressed else thumbColorNormal
        canvas.drawCircle(x, y, thumbRadius * 2, paint)
        paint.color = textColor
        if (isLabelsVisible) {
            paint.textSize = thumbRadius * 2
            paint.textAlign = Paint.Align.CENTER
            // The label is computed back from x, which gives the thumb's own index since x came
            // from xOf.
            canvas.drawText(indexAt(x).toString(), x, y - thumbRadius * 3, paint)
        }
        // thumbText is drawn only on a thumb without an icon.
        if (icon != null) {
            canvas.drawBitmap(icon, null, RectF(x - thumbRadius, y - thumbRadius, x + thumbRadius, y + thumbRadius), paint)
        } else thumbText?.let {
            paint.textSize = thumbRadius * 2
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(it, x, y + thumbRadius * 0.7f, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            // When both thumbs share a tick, the side of it the touch lands on picks the thumb, so
            // either thumb can move away. A touch exactly midway between separate thumbs takes the
            // right one.
            MotionEvent.ACTION_DOWN -> {
                // The nearer thumb is taken; on a tie the left one unless it is at the right end.
                dragging = abs(event.x - xOf(leftIndex)) < abs(event.x - xOf(rightIndex)) ||
                    (leftIndex == rightIndex && event.x < xOf(leftIndex))
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> moveTo(indexAt(event.x))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                moveTo(indexAt(event.x))
                dragging = null
            }
        }
        invalidate()
        return true
    }

    private fun moveTo(index: Int) {
        // The dragged thumb stops at the other one: with 1..3, the left thumb dragged to tick 4
        // ends at 3. With no thumb held, nothing changes.
        val left = if (dragging == true) index.coerceAtMost(rightIndex) else leftIndex
        val right = if (dragging == false) index.coerceAtLeast(leftIndex) else rightIndex
        // Moves within one tick do not reach the listener.
        if (left != leftIndex || right != rightIndex) {
            leftIndex = left
            rightIndex = right
            listener?.onIndexChangeListener(this, left, right)
        }
    }
}
