package com.zendelix.showcase.map

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * The map's scale bar: a line of a round length (1, 2 or 5 times a power of ten, in m or km) that
 * fits into the view, labelled with that length, for the map's [setMetersPerPixel].
 */
class MapScaleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        strokeWidth = resources.displayMetrics.density * 2
        textSize = resources.displayMetrics.scaledDensity * 11
    }
    private var metersPerPixel = 0.0

    fun setMetersPerPixel(metersPerPixel: Double) {
        if (this.metersPerPixel != metersPerPixel) {
            this.metersPerPixel = metersPerPixel
            invalidate()
        }
    }

    fun setPaintColor(color: Int) {
        paint.color = color
        invalidate()
    }

    /** The round length in meters shown for at most [maxPixels]. */
    internal fun scaleMeters(maxPixels: Int): Double {
        val max = maxPixels * metersPerPixel
        if (max <= 0) return 0.0
        val power = 10.0.pow(floor(log10(max)))
        return listOf(5.0, 2.0, 1.0).map { it * power }.first { it <= max }
    }

    override fun onDraw(canvas: Canvas) {
        val meters = scaleMeters(width - paddingLeft - paddingRight)
        if (meters <= 0) return
        val length = (meters / metersPerPixel).toFloat()
        val y = height - paddingBottom - paint.strokeWidth
        canvas.drawLine(paddingLeft.toFloat(), y, paddingLeft + length, y, paint)
        val label = if (meters >= 1000) "${(meters / 1000).toInt()} km" else "${meters.toInt()} m"
        canvas.drawText(label, paddingLeft.toFloat(), y - paint.strokeWidth * 2, paint)
    }
}
