/*
 * Draws a span's text as a rounded badge: a filled rounded rectangle, an optional border, an
 * optional dot on the left, and the text scaled by relativeSize. getSize measures the scaled text
 * into textBounds and derives dotSize and dotSpacing. draw reads those fields, so it needs getSize
 * to have run first for the same range. Both methods borrow the caller's Paint and put back its
 * text size, and draw also restores the alignment and colour.
 */
package com.zendelix.showcase.framework.views

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.style.ReplacementSpan
import kotlin.math.roundToInt

class RoundedBadgeSpan : ReplacementSpan {

    companion object

    private var backgroundColor = 0
    private var foregroundColor = 0
    private var relativeSize = 0f
    private var textBounds: Rect? = null
    private var horizontalPadding = 0f
    private var verticalPadding = 0f
    private var borderRadius = 0f
    /**
     * dotColor and borderColor use -1 to mean no dot and no border; a borderWidth of -1 means the
     * paint's stroke width is kept.
     */
    private var dotColor = -1
    private var dotSize = 0f
    private var dotSpacing = 0f
    private var borderColor = -1
    private var borderWidth = -1f

    constructor(
        backgroundColor: Int,
        foregroundColor: Int,
        relativeSize: Float,
        horizontalPadding: Float,
        verticalPadding: Float,
        borderRadius: Float,
        dotColor: Int,
        borderColor: Int,
        borderWidth: Float,
    ) : super() {
        setup(
            backgroundColor,
            foregroundColor,
            relativeSize,
            horizontalPadding,
            verticalPadding,
            borderRadius,
            dotColor,
            borderColor,
            borderWidth,
        )
    }

    private fun setup(
        backgroundColor: Int,
        foregroundColor: Int,
        relativeSize: Float,
        horizontalPadding: Float,
        verticalPadding: Float,
        borderRadius: Float,
        dotColor: Int,
        borderColor: Int,
        borderWidth: Float,
    ) {
        this.backgroundColor = backgroundColor
        this.foregroundColor = foregroundColor
        this.relativeSize = relativeSize
        textBounds = Rect()
        this.horizontalPadding = horizontalPadding
        this.verticalPadding = verticalPadding
        this.borderRadius = borderRadius
        this.dotColor = dotColor
        this.borderColor = borderColor
        this.borderWidth = borderWidth
    }

    /**
     * Example: a text size of 40 and relativeSize 0.5 give size 20, so with a dot, dotSize is 12
     * and dotSpacing is 18. With a bounds width of 30 and horizontal padding 8, the span is 30 +
     * 16 + 18 = 64 px wide.
     */
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val textSize = paint.textSize
        val size = textSize * relativeSize

        dotSize = if (dotColor != -1) size * 0.6f else 0f
        dotSpacing = dotSize * 1.5f
        // Bounds are measured at the scaled size, and then the original size is restored because
        // the paint is shared with the surrounding text.
        paint.textSize = size
        paint.getTextBounds(text.toString(), start, end, textBounds)
        paint.textSize = textSize
        return (textBounds?.let { it.width() + horizontalPadding * 2 + dotSpacing }?.roundToInt() ?: 0)
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val originTextSize = paint.textSize
        val textSize = originTextSize * relativeSize
        val originAlign = paint.textAlign
        val originColor = paint.color

        paint.color = backgroundColor

        // Vertical center of the line
        val middle = top + ((bottom - top) / 2f).roundToInt()

        textBounds?.let {
            val textCenter = middle.toFloat()
            // paint.textSize is still the unscaled size here, so the badge is that size plus
            // verticalPadding tall: size 40 and padding 4 give halfHeight 18 and a 44 px rect
            // centred on middle.
            val halfHeight = (paint.textSize - verticalPadding) / 2f
            val dotPadding = verticalPadding

            // The rect's width equals the value getSize returned, so the badge fills exactly the
            // space reserved for it.
            val clipRect = RectF(
                x,
                textCenter - halfHeight - dotPadding,
                x + it.width() + (horizontalPadding * 2) + dotSpacing,
                textCenter + halfHeight + dotPadding,
            )
            canvas.drawRoundRect(clipRect, borderRadius, borderRadius, paint)

            // Draw border
            if (borderColor != -1) {
                // With borderWidth -1 the paint's current stroke width is kept; it is
                // restored afterwards.
                val originStrokeWidth = paint.strokeWidth
                if (borderWidth != -1f) {
                    paint.strokeWidth = borderWidth
                }
                paint.style = Paint.Style.STROKE
                paint.color = borderColor
                canvas.drawRoundRect(clipRect, borderRadius, borderRadius, paint)
                paint.strokeWidth = originStrokeWidth
                paint.color = backgroundColor
                paint.style = Paint.Style.FILL
            }

            // Draw dot
            if (dotColor != -1) {
                paint.color = dotColor

                // The dot centre uses x, dotSize and padding, so it is placed from the
                // badge's left edge.
                val dotCenterX = x + dotSize / 2f + dotPadding
                // The circle's radius is dotSize / 2, so its lower edge sits exactly on the text
                // baseline computed for drawText below.
                val dotCenterY = textCenter + textSize / 2f - dotPadding / 2f - dotSize / 2f
                val dotRadiusHalf = dotSize / 2f

                canvas.drawCircle(dotCenterX, dotCenterY, dotRadiusHalf, paint)
            }

            // Draw text
            paint.textSize = textSize
            paint.textAlign = Paint.Align.CENTER
            paint.color = foregroundColor
            // With centre alignment, x is the middle of the area after the left padding and the
            // dot spacing. With x 0, width 30, padding 8 and spacing 18 this gives 41, the centre
            // of the span from 26 to 56.
            canvas.drawText(
                text.subSequence(start, end).toString(),
                x + it.width() / 2f + horizontalPadding + dotSpacing,
                textCenter + textSize / 2f - verticalPadding / 2f,
                paint,
            )

            // Reset paint's values
            paint.textSize = originTextSize
            paint.textAlign = originAlign
            paint.color = originColor
        }
    }
}
