/*
 * Draws a precipitation chart with one column per day of a weekly forecast, or one column per
 * period of a single day. Each setData overload scans its input for the largest snow and rain
 * amounts, as returned by precipitationScale, and for the highest probability, then calls
 * requestLayout. onMeasure clamps those maxima, derives the grid scale through computeScale, and
 * sets the height, column width, start edge and x direction. draw reads those fields to paint the
 * grid, both axis labels, a smoothed probability curve with its fill, and the rain and snow bars
 * that addPrecipitationBar collects. Every layout field starts as NaN, so positions are only
 * meaningful after a setData call and a measure pass.
 */
package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.zendelix.format.DateFormatter
import com.zendelix.format.FormattedText
import com.zendelix.formatting.AltitudeFormatter
import com.zendelix.formatting.FormatterFactory
import com.zendelix.formatting.Labels
import com.zendelix.formatting.PercentFormatter
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.display.ScreenSize
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.weather.Day
import com.zendelix.sdk.objects.weather.Precipitation
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.framework.membership.interpolatePointsWithHermite
import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Child views are never positioned, because onLayout is empty; everything visible is painted in
 * draw.
 */
class PrecipitationWeatherGraph(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    private val labelPaint: Paint
    private val gridPaint: Paint
    private val linePaint: Paint
    private val fillPaint: Paint

    private val highPaint: Paint
    private val lowPaint: Paint

    /**
     * Mirroring comes from a boolean resource, not from the view's layout direction.
     */
    private var isRightToLeft = resources.getBoolean(R.bool.is_right_to_left)

    /**
     * Space reserved past the far end of the graph (the right side in left-to-right mode), where
     * the probability labels are drawn.
     */
    private var leftAxisWidth = Float.NaN
    private var textHeight = Float.NaN
    private var topOffset = Float.NaN
    /**
     * Space before the graph start, holding the amount labels; graphStartX sits this far from the
     * leading screen edge.
     */
    private var labelWidth = Float.NaN
    private var rowHeight = Float.NaN
    /**
     * Set in onMeasure; in day mode draw replaces columnWidth once it knows how many columns
     * belong to the shown date.
     */
    private var graphStartX: Float = Float.NaN
    private var graphWidth: Float = Float.NaN
    private var columnWidth: Float = Float.NaN

    /**
     * Top of the amount axis in display units, always a whole number of at least 4 after
     * onMeasure.
     */
    private var maxAxis: Double = 0.0
    private var gridSteps = 0
    /**
     * Display units per grid row; probabilityStep is percent per grid row.
     */
    private var valueStep = 1
    private var probabilityStep = 0

    /**
     * Sentinel start values; setData replaces them and onMeasure clamps them before any scale is
     * derived.
     */
    private var maxAmount = Double.NaN
    private var maxProbability = Int.MIN_VALUE

    /**
     * +1 moves x positions rightward from graphStartX, -1 moves them leftward in right-to-left
     * mode.
     */
    private var direction = 0

    private var forecast: WeatherForecast? = null
    private var currentDay: Day? = null

    /**
     * Only the day overload of setData sets this, and after that both onMeasure and draw read
     * currentDay instead of forecast.
     */
    private var showingDay = false

    private var hasRain = false
    private var hasSnow = false

    /**
     * Shared scratch rectangle: every getTextBounds call overwrites it, and later height reads use
     * whatever text was measured last.
     */
    private var textBounds: Rect

    private val dateParser: Labels
    private val probabilityFormatter: PercentFormatter
    private val precipitationScale: AltitudeFormatter

    init {

        setBackgroundResource(R.color.oa_white)

        labelPaint = Paint().apply {
            color = Color.GRAY
            textSize = DisplayUtils.dpToPx(context, 13f)
            isAntiAlias = true
            textAlign = Paint.Align.RIGHT
        }

        gridPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.oa_gray_e7)
            isAntiAlias = true
            strokeWidth = DisplayUtils.dpToPxInt(context, 0.5f).toFloat()
            style = Paint.Style.STROKE
            isDither = true
        }

        linePaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.oa_black)
            isAntiAlias = true
            strokeWidth = DisplayUtils.dpToPxInt(context, 1.5f).toFloat()
            style = Paint.Style.STROKE
            isDither = true
            textAlign = Paint.Align.LEFT
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        fillPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.weather_temperature_between)
            isAntiAlias = true
            strokeWidth = DisplayUtils.dpToPxInt(context, 1.5f).toFloat()
            alpha = 75
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        highPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.weather_temperature_high)
            isAntiAlias = true
            strokeWidth = DisplayUtils.dpToPxInt(context, 1.5f).toFloat()
            style = Paint.Style.FILL_AND_STROKE
        }

        lowPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.weather_temperature_underneath_zero)
            isAntiAlias = true
            strokeWidth = DisplayUtils.dpToPxInt(context, 1.5f).toFloat()
            style = Paint.Style.FILL_AND_STROKE
        }

        // Fixed dp sizes converted to pixels once; onMeasure and draw combine them with the screen
        // width.
        leftAxisWidth = DisplayUtils.dpToPx(context, 35f)
        labelWidth = DisplayUtils.dpToPxInt(context, 38f).toFloat()
        topOffset = DisplayUtils.dpToPx(context, 10f)

        textBounds = Rect()
        labelPaint.getTextBounds("T", 0, 1, textBounds)
        // Pixel height of the glyph T at the label text size, used as the text row height in
        // onMeasure.
        textHeight = (textBounds?.height()
                ?: (DisplayUtils.dpToPxInt(context, 6f)
                + DisplayUtils.dpToPxInt(context, 16f))).toFloat()

        rowHeight = DisplayUtils.dpToPx(context, 25f)

        val formatterFactory = FormatterFactory.create(context)
        dateParser = formatterFactory.createLabels()
        probabilityFormatter = formatterFactory.createPercentFormatter()
        precipitationScale = formatterFactory.createAltitudeFormatter()
    }

    /**
     * When days is null, nothing is recomputed and no layout is requested, so the previous maxima
     * stay in place.
     */
    fun setData(forecast: WeatherForecast) {
        this.forecast = forecast
        forecast.days?.let {
            maxProbability = Int.MIN_VALUE

            // Double.MIN_VALUE is the smallest positive double, but snowHigh and rainHigh are only
            // read when a positive value was seen.
            var snowHigh = Double.MIN_VALUE
            maxAmount = Double.MIN_VALUE
            var rainHigh = Double.MIN_VALUE

            hasSnow = false
            hasRain = false
            for (day in it) {
                // hasSnow and hasRain are reset above, so they reflect only this forecast.
                if (day.forecast.precipitation.snow > 0.0) {
                    hasSnow = true
                    snowHigh = max(day.forecast.precipitation.snow, snowHigh)
                }
                if (day.forecast.precipitation.rain > 0.0) {
                    hasRain = true
                    rainHigh = max(day.forecast.precipitation.rain, rainHigh)
                }
                if (day.forecast.precipitation.probability > 0) {
                    maxProbability = max(day.forecast.precipitation.probability, maxProbability)
                }
            }

            // Both maxima are compared after conversion by precipitationScale, so the axis covers
            // whichever is larger in display units.
            if (hasSnow) {
                maxAmount = precipitationScale.snowDepthValue(snowHigh)
            }
            if (hasRain) {
                maxAmount = max(precipitationScale.rainfallValue(rainHigh), maxAmount)
            }

            requestLayout()
        }
    }

    /**
     * Same scan as the forecast overload, but over the periods of one day, and it also switches
     * the view into day mode.
     */
    fun setData(currentDay: Day) {
        this.currentDay = currentDay
        showingDay = true

        maxProbability = Int.MIN_VALUE
        hasSnow = false
        hasRain = false

        var snowHigh = Double.MIN_VALUE
        maxAmount = Double.MIN_VALUE
        var rainHigh = Double.MIN_VALUE

        for (hour in currentDay.periods) {
            if (hour.forecast.precipitation.snow > 0.0) {
                hasSnow = true
                snowHigh = max(hour.forecast.precipitation.snow, snowHigh)
            }
            if (hour.forecast.precipitation.rain > 0.0) {
                hasRain = true
                rainHigh = max(hour.forecast.precipitation.rain, rainHigh)
            }
            if (hour.forecast.precipitation.probability > 0) {
                maxProbability = max(hour.forecast.precipitation.probability, maxProbability)
            }
        }

        if (hasSnow) {
            maxAmount = precipitationScale.snowDepthValue(snowHigh)
        }
        if (hasRain) {
            maxAmount = max(precipitationScale.rainfallValue(rainHigh), maxAmount)
        }

        requestLayout()
    }

    @Suppress("KotlinConstantConditions")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Example: a maximum of 2.4 becomes 3.0, ceil gives 3, and because that is exact the next
        // check raises maxAxis to 4; a maximum of 4.2 gives 5.
        if (maxAmount < 3) {
            maxAmount = 3.0
        }
        maxAxis = ceil(maxAmount)

        if ((maxAxis - maxAmount) == 0.0) {
            maxAxis += 1
        }

        // Probability is kept within 20 to 100, so probabilityStep always ends up as a positive
        // multiple of 5.
        if (maxProbability < 20) maxProbability = 20

        if (maxProbability > 100) maxProbability = 100

        computeScale()

        // Rows cover the header row plus gridSteps value rows, with text height for the x labels
        // added below.
        var height: Int = (topOffset + (gridSteps + 1) * rowHeight + textHeight).roundToInt()
        // The graph spans the whole screen width minus both label gutters, not the measure spec
        // width.
        graphWidth = ScreenSize.fromContext(context).width - leftAxisWidth - labelWidth

        when {
            // zoomed in to a day
            showingDay -> {
                // With no data, this returns before setMeasuredDimension, so the view keeps the
                // size that super.onMeasure already set.
                val data = currentDay ?: return
                data.periods ?: return

                // Provisional width; draw recomputes it after dropping the periods that belong to
                // a neighbouring date.
                columnWidth = graphWidth / (data.periods.size)

                if (data.periods.isNotEmpty()) {
                    // Adds the height of a formatted time label for the x axis row.
                    val text = dateParser.fromMillis(data.periods[0].begin).formatWithFlags(1)
                    labelPaint.getTextBounds(text, 0, text.length, textBounds)
                    height += textBounds.height()
                }
            }
            // week weather
            else -> {
                val data = forecast ?: return
                data.days ?: return

                columnWidth = graphWidth / (data.days.size)

                if (data.days.isNotEmpty()) {
                    val text = data.days[0].weekdayShort
                    labelPaint.getTextBounds(text, 0, text.length, textBounds)
                    height += textBounds.height()
                }
            }
        }

        // labelWidth is set here to 38dp, the same value as in init, so graphWidth and graphStartX
        // use the same width on every measure.
        labelWidth = DisplayUtils.dpToPxInt(context, 38f).toFloat()

        // In right-to-left mode the graph starts at the right edge, labelWidth in from the screen
        // edge, and draw steps leftward with direction -1.
        graphStartX = when (isRightToLeft) {
            true -> ScreenSize.fromContext(context).width - labelWidth
            false -> labelWidth

        }
        direction = when (isRightToLeft) {
            true -> -1
            false -> 1
        }
        // Keeps the width chosen by super.onMeasure and only replaces the height.
        setMeasuredDimension(measuredWidth, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

    /**
     * Paints the grid and labels first, then the probability fill, rain bars, snow bars and
     * finally the curve, so the curve lies on top.
     */
    override fun draw(canvas: Canvas?) {
        super.draw(canvas)

        val alignmentLeft: Paint.Align
        val alignmentRight: Paint.Align
        if (isRightToLeft) {
            alignmentLeft = Paint.Align.RIGHT
            alignmentRight = Paint.Align.LEFT
        } else {
            alignmentLeft = Paint.Align.LEFT
            alignmentRight = Paint.Align.RIGHT
        }
        //--------draw grid----------------------------------------
        var maxscaleWidth = 0f
        val rtl_xdiff: Float
        // Far edge of the graph: screen width minus leftAxisWidth in left-to-right mode,
        // leftAxisWidth in right-to-left mode.
        rtl_xdiff = when (isRightToLeft) {
            true -> leftAxisWidth
            else -> ScreenSize.fromContext(context).width - leftAxisWidth
        }
        for (i in 0..gridSteps + 1) {
            // the last grid line has no labels
            if (i <= gridSteps) {
                // Row i shows value (gridSteps - i + 1) times the step; with gridSteps 4 and
                // valueStep 1, rows 1 to 4 read 4, 3, 2, 1, and the bottom line is zero.
                var label = ((gridSteps - i + 1) * valueStep).toString()
                var labelprobability = ((gridSteps - i + 1) * probabilityStep).toString()
                // A probability label above 100 is left blank, because probabilityStep is rounded
                // up to a multiple of 5.
                if (labelprobability.toInt() > 100) labelprobability = ""

                var ypos = topOffset + rowHeight * i
                val xpos: Float

                // Row 0 is the header: it shows the unit names in bold, shifted outward by one and
                // a half label widths and aligned toward the graph start.
                if (i == 0) {
                    labelPaint.getTextBounds(label, 0, label.length, textBounds)
                    xpos = graphStartX - DisplayUtils.dpToPxInt(context, 6f) * direction - textBounds.width() * 1.5f * direction
                    labelprobability = probabilityFormatter.formatUnit()
                    label = when {
                        hasSnow && hasRain -> FormattedText.createResource(context, R.string.low_to_high)
                                .withFirst(precipitationScale.snowUnit())
                                .withSecond(precipitationScale.rainfallUnit())
                                .text
                        hasSnow -> precipitationScale.snowUnit()
                        else -> precipitationScale.rainfallUnit()
                    }
                    labelPaint.textAlign = alignmentLeft
                    labelPaint.isFakeBoldText = true
                } else {
                    xpos = graphStartX - DisplayUtils.dpToPxInt(context, 6f) * direction
                    labelPaint.isFakeBoldText = false
                }

                labelPaint.getTextBounds(label, 0, label.length, textBounds)

                ypos += textBounds.height() / 2.0f

                canvas?.drawText(label, xpos, ypos.toFloat(), labelPaint)
                labelPaint.textAlign = alignmentLeft
                // Probability labels sit 6dp beyond the far edge, aligned to read outward from the
                // graph.
                canvas?.drawText(labelprobability, rtl_xdiff + DisplayUtils.dpToPxInt(context, 6f) * direction, ypos, labelPaint) //probability labels

                labelPaint.textAlign = alignmentRight
                // The header row gets labels but no horizontal grid line.
                if (i == 0) continue
            }
            canvas?.drawLine(graphStartX, topOffset + rowHeight * i, rtl_xdiff, topOffset + rowHeight * i, gridPaint)

            // Ends as rowHeight times gridSteps, the pixel distance from the top grid line to the
            // bottom (zero) line.
            maxscaleWidth = max(maxscaleWidth, rowHeight * (i - 1))
        }
        // Baseline for the x labels: bottom grid line, plus the last measured text height, plus a
        // 6dp gap.
        var ypos = topOffset + maxscaleWidth + textBounds.height() + DisplayUtils.dpToPxInt(context, 6f) + rowHeight
        //-----------------------------------------------------------------

        labelPaint.textAlign = Paint.Align.CENTER
        val path = Path()
        val pathFill = Path()
        var xpos: Float
        val positionsTemperatures: MutableList<PointF> = ArrayList()
        // Each bar adds four floats in the order bottom, right, top, left; the drawing loops below
        // read them back in groups of four.
        val rectsWithRain: MutableList<Float> = ArrayList()
        val rectsWithSnow: MutableList<Float> = ArrayList()

        when {
            showingDay -> {
                val day = currentDay ?: return
                val periods = day.periods ?: return
                val lastHour = periods.lastOrNull()
                val previousLastHour = periods.getOrNull(periods.lastIndex - 1)
                val lastHourWithType: Long

                // True when the last period falls on a different date than the one before it.
                val crossNight = if (lastHour != null &&
                    previousLastHour != null
                ) {
                    lastHourWithType = periods[periods.lastIndex - 1].begin
                    val dateLast: DateFormatter = dateParser.fromMillis(lastHour.begin)
                    val datePrev: DateFormatter = dateParser.fromMillis(lastHourWithType)
                    dateLast.formatWithFlags() != datePrev.formatWithFlags()
                } else {
                    false
                }

                // number of columns at the start and end that belong to another date
                var i = if (crossNight) 1 else 0
                val firsthour = periods.firstOrNull()
                if (firsthour != null) {
                    val secondHour = periods.getOrNull(1)
                    if (secondHour != null) {
                        val dateFirst: DateFormatter = dateParser.fromMillis(firsthour.begin)
                        val dateSecond: DateFormatter = dateParser.fromMillis(secondHour.begin)
                        if (dateFirst.formatWithFlags() != dateSecond.formatWithFlags()) ++i
                    }
                }

                // Example: 6 periods whose first and last fall on other dates give i = 2, so the
                // graph width is split into 4 columns.
                columnWidth = graphWidth / (periods.size - i)

                var count = 0
                // Once the first period shares its date with the second, every time label uses
                // begin instead of end.
                var isBegin = false

                for (entry in periods) {
                    var isDateChange = false
                    var printTime = true
                    var realIndex = count

                    if (count == 0) {
                        val secondHour = periods.getOrNull(1)
                        if (secondHour != null) {
                            val entryDate: DateFormatter = dateParser.fromMillis(entry.begin)
                            val secondhourDate: DateFormatter = dateParser.fromMillis(secondHour.begin)
                            if (entryDate.formatWithFlags() != secondhourDate.formatWithFlags()) isDateChange = true else isBegin = true
                        }
                    } else if (count == periods.size - 1) {
                        val secondHour = periods.getOrNull(periods.lastIndex - 1)
                        if (secondHour != null) {
                            val entryDate: DateFormatter = dateParser.fromMillis(entry.begin)
                            val secondhourDate: DateFormatter = dateParser.fromMillis(secondHour.begin)
                            if (entryDate.formatWithFlags() != secondhourDate.formatWithFlags()) {
                                // With both ends on other dates, the last period is pulled back
                                // onto the final grid line and gets no time label.
                                if (i == 2) realIndex--

                                printTime = i != 2
                                isDateChange = true
                            }
                        }
                    }

                    xpos = graphStartX + columnWidth * realIndex * direction

                    if (printTime) {
                        // Example: an end time formatted as 00:00 after the third period is shown
                        // as 24:00, so it closes the day instead of reading as midnight.
                        var hour = dateParser.fromMillis(if (isBegin) entry.begin else entry.end).formatWithFlags(1)

                        val newHourRequired = count > 2 && hour == "00:00"
                        if (newHourRequired) hour = "24:00"
                        // Only every second grid line is labelled, unless the day has 4 periods or
                        // fewer.
                        if (realIndex % 2 == 0 || periods.size <= 4) canvas?.drawText(hour, xpos, ypos.toFloat(), labelPaint)
                    }

                    canvas?.drawLine(xpos, topOffset + rowHeight, xpos, topOffset + maxscaleWidth + rowHeight, gridPaint)

                    // columns at a date change stay on their grid line
                    val exactPositionXForHour = if (!isDateChange && i == 2) {
                        // In right-to-left mode the half-column shift is negated, so the point
                        // still moves back toward graphStartX.
                        if (isRightToLeft) xpos - columnWidth / 2.0f * -1 else xpos - columnWidth / 2.0f
                    } else if (!isDateChange) {
                        if (isRightToLeft) xpos + columnWidth / 2.0f * -1 else xpos + columnWidth / 2.0f
                    } else {
                        xpos
                    }

                    val smoothedPrecipitationBreakpoint: Float
                    val smoothedPrecipitationAtPosition: Float

                    // A period from a neighbouring date is drawn on the boundary line using the
                    // mean of its probability and that of its adjacent period.
                    if (isDateChange) {
                        val additionalIndex = if (count == 0) 1 else -1

                        val value = (entry.forecast.precipitation.probability.toFloat() + periods[count + additionalIndex].forecast.precipitation.probability) / 2

                        // The divisor is at least 5 once onMeasure has run, because maxProbability
                        // is at least 20 and the ceil of a positive value is at least 1.
                        smoothedPrecipitationAtPosition = value / probabilityStep

                        smoothedPrecipitationBreakpoint = topOffset + maxscaleWidth + rowHeight
                    } else {
                        val value = entry.forecast.precipitation.probability.toFloat()
                        smoothedPrecipitationAtPosition = value / probabilityStep

                        smoothedPrecipitationBreakpoint = topOffset + maxscaleWidth + rowHeight
                    }
                    // Example: probability 30 with probabilityStep 15 places the curve point two
                    // rows above the bottom grid line.
                    val precipitationBreakPoint = smoothedPrecipitationBreakpoint - smoothedPrecipitationAtPosition * rowHeight

                    // Bars sit in the column of their curve point, within the shown date's columns.
                    val barColumn = min(max(realIndex - (if (i == 2) 1 else 0), 0), periods.size - i - 1)
                    // Example with i = 2 and 6 periods: counts 0 to 5 use bar columns 0, 0, 1, 2,
                    // 3, 3.
                    addPrecipitationBar(exactPositionXForHour, precipitationBreakPoint, entry.forecast.precipitation, barColumn, maxscaleWidth, rectsWithRain, rectsWithSnow, positionsTemperatures)

                    count++
                }
            }
            else -> {
                val data = forecast ?: return
                val dayWeather = data.days ?: return

                labelPaint.textAlign = Paint.Align.CENTER
                var matrix = 0

                if (isRightToLeft) dayWeather.reversed()

                // Week mode: each day gets a grid line on its left edge, with its label, curve
                // point and bars centred in its column.
                for (entry in dayWeather) {
                    val day = entry.weekdayShort

                    xpos = graphStartX + columnWidth * matrix * direction
                    canvas?.drawLine(xpos, topOffset + rowHeight, xpos, topOffset + maxscaleWidth + rowHeight, gridPaint)
                    xpos += columnWidth / 2 * direction

                    canvas?.drawText(day, xpos, ypos.toFloat(), labelPaint)

                    var precipitationBreakPoint = topOffset + maxscaleWidth + rowHeight
                    // Probability is scaled to rows the same way as in day mode, measured up from
                    // the bottom grid line.
                    precipitationBreakPoint -= entry.forecast.precipitation.probability.toFloat() / probabilityStep * rowHeight

                    addPrecipitationBar(xpos, precipitationBreakPoint, entry.forecast.precipitation, matrix, maxscaleWidth, rectsWithRain, rectsWithSnow, positionsTemperatures)
                    matrix++
                }
            }
        }

        ypos = topOffset + maxscaleWidth + rowHeight
        // The same points feed both the curve and the fill; ypos and topOffset are passed as the
        // bottom and top of the plotting area.
        path.interpolatePointsWithHermite(positionsTemperatures, ypos, topOffset, 0f)
        pathFill.interpolatePointsWithHermite(positionsTemperatures, ypos, topOffset, 0f)

        // Closes the fill shape along the bottom grid line back to the first point; skipped when
        // positionsTemperatures is empty, as last() and first() throw on an empty list.
        if (positionsTemperatures.isNotEmpty()) {
            pathFill.lineTo(positionsTemperatures.last().x, ypos)
            pathFill.lineTo(positionsTemperatures.first().x, ypos)
            pathFill.lineTo(positionsTemperatures.first().x, positionsTemperatures.first().y)
        }

        // Closes the grid with a vertical line at the far edge.
        canvas?.drawLine(rtl_xdiff, topOffset + rowHeight, rtl_xdiff, maxscaleWidth + topOffset + rowHeight, gridPaint)

        labelPaint.textAlign = Paint.Align.RIGHT
        canvas?.drawPath(pathFill, fillPaint)

        // Starting at the last float and stepping back by four, index i is left, i-1 is top, i-2
        // is right and i-3 is bottom.
        for (i in rectsWithRain.size - 1 downTo 0 step 4) {
            // In right-to-left mode the stored right lies left of the stored left, so the two are
            // swapped when drawing.
            if (isRightToLeft) canvas?.drawRect(rectsWithRain[i - 2], rectsWithRain[i - 1], rectsWithRain[i], rectsWithRain[i - 3], lowPaint)
            else canvas?.drawRect(rectsWithRain[i], rectsWithRain[i - 1], rectsWithRain[i - 2], rectsWithRain[i - 3], lowPaint)
        }
        for (i in rectsWithSnow.size - 1 downTo 0 step 4) {
            if (isRightToLeft) canvas?.drawRect(rectsWithSnow[i - 2], rectsWithSnow[i - 1], rectsWithSnow[i], rectsWithSnow[i - 3], highPaint)
            else canvas?.drawRect(rectsWithSnow[i], rectsWithSnow[i - 1], rectsWithSnow[i - 2], rectsWithSnow[i - 3], highPaint)
        }

        canvas?.drawPath(path, linePaint)
    }

    /**
     * Adds the probability curve point at barXPosition and queues rain and snow bar rectangles for
     * the column at index matrix; maxHeight is the pixel span of the grid.
     */
    private fun addPrecipitationBar(barXPosition: Float,
                                    barYPosition: Float,
                                    precipitation: Precipitation,
                                    matrix: Int,
                                    maxHeight: Float,
                                    rectsWithRain: MutableList<Float>,
                                    rectsWithSnow: MutableList<Float>,
                                    positionsPrecipitation: MutableList<PointF>) {
        // After onMeasure, maxProbability is at least 20, so every column adds a curve point.
        if (maxProbability > 0) {
            positionsPrecipitation.add(PointF(barXPosition, barYPosition))
        }

        // 2 when both snow and rain are present, 1 when only one is, 0 when there is neither, in
        // which case no bar is added.
        val rainAndSnow = when {
            precipitation.snow > 0.0 && precipitation.rain > 0.0 -> 2
            precipitation.snow != 0.0 || precipitation.rain != 0.0 -> 1
            else -> 0
        }

        if (rainAndSnow > 0) {
            val width: Float
            // Example at 40px columns with 8dp equal to 16px: a single bar is max(13.2, 16) = 16px
            // wide, and each bar of a pair is min(10, 16) = 10px.
            if (rainAndSnow == 1) {
                width = max(columnWidth * 0.33f, DisplayUtils.dpToPx(context, 8f))
            } else {
                width = min(columnWidth * 0.25f, DisplayUtils.dpToPx(context, 8f))
            }

            // The margin centres the bar or the pair of bars in the column: (40 - 16) / 2 = 12px,
            // or (40 - 20) / 2 = 10px.
            val margin = if (rainAndSnow == 2) (columnWidth - 2 * width) / 2 else (columnWidth - width) / 2

            // Bars use the column's own edge rather than barXPosition, so they stay within the
            // column even when the curve point sits on a grid line.
            val start: Float = graphStartX + columnWidth * matrix * direction + margin * direction
            // Bar bottoms stop one grid stroke width above the bottom grid line.
            val dx = topOffset + maxHeight + rowHeight - gridPaint.strokeWidth
            val dyLine = topOffset + maxHeight + rowHeight
            var left: Float
            var top: Float
            var bottom: Float
            var right: Float

            if (precipitation.snow > 0.0) {
                // With both kinds present, snow sits one bar width after rain; on its own, snow
                // starts at start.
                left = start + (rainAndSnow - 1) * width * direction
                // Height is the display value divided by valueStep, in rows: a value of 4 with
                // valueStep 2 and rowHeight 50px gives a 100px bar.
                top = dyLine - (precipitationScale.snowDepthValue(precipitation.snow) / valueStep.toFloat() * rowHeight).toFloat()
                bottom = dx
                right = left + width * direction

                rectsWithSnow.add(bottom)
                rectsWithSnow.add(right)
                rectsWithSnow.add(top)
                rectsWithSnow.add(left)
            }

            if (precipitation.rain > 0.0) {
                left = start
                top = dyLine - (precipitationScale.rainfallValue(precipitation.rain) / valueStep.toFloat() * rowHeight).toFloat()
                bottom = dx
                right = start + width * direction

                rectsWithRain.add(bottom)
                rectsWithRain.add(right)
                rectsWithRain.add(top)
                rectsWithRain.add(start)
            }
        }
    }

    /**
     * Sets valueStep, an even gridSteps and probabilityStep from maxAxis and maxProbability, and
     * must run before the height is computed in onMeasure.
     */
    private fun computeScale() {
        // Example: maxAxis 15 gives valueStep 3 and 5 rows, rounded up to 6; the axis then reaches
        // 18, so maxAmount is raised by 3.
        if (maxAxis > 7) {
            valueStep = (ceil(maxAxis / 7)).toInt()
            gridSteps = ceil(maxAxis / valueStep).toInt()
            if (gridSteps % 2 == 1) gridSteps += 1
            maxAmount += valueStep * gridSteps - ceil(maxAxis)
        } else {
            // At 7 units or less each row is one unit (valueStep is 1): maxAxis 4
            // gives 4 rows, maxAxis 5 gives 5, bumped to 6.
            valueStep = 1
            gridSteps = min(ceil(maxAxis).toInt(), 7)
            if (gridSteps % 2 == 1) gridSteps += 1
        }

        // Example: maxProbability 100 over 6 rows is 16.7 per row, rounded up to a multiple of 5
        // as 20; 20 over 4 rows gives 5.
        probabilityStep = (ceil(maxProbability.toDouble() / gridSteps / 5.0) * 5.0).toInt()
    }
}
