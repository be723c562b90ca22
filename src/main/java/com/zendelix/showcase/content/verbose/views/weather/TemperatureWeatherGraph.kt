/*
 * Draws a temperature chart as a ViewGroup with no children. It shows either one column per
 * forecast day with high and low curves, or one column per period of a single day with a high
 * curve only. Each setData overload stores its data, finds the lowest and highest temperature in
 * display units, lets updateScale turn them into rows and degrees per row, and requests layout.
 * onMeasure derives the height from rowCount and sets columnSpacing, and draw reads the same scale
 * fields to place grid rows, labels, column lines and curves. showingCurrentDay, set only by the
 * Day overload, picks which data measure and draw use.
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
import com.zendelix.formatting.AngleFormatter
import com.zendelix.formatting.FormatterFactory
import com.zendelix.formatting.Labels
import com.zendelix.formatting.TemperatureFormatter
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.display.ScreenSize
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.weather.Day
import com.zendelix.sdk.objects.weather.WeatherForecast
import com.zendelix.showcase.framework.membership.interpolatePointsWithHermite
import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Displays the temperature in a graph depending on the time or the day
 */
class TemperatureWeatherGraph(
    context: Context,
    attrs: AttributeSet?,
) : ViewGroup(context, attrs) {

    // --- Data fields ---

    private var forecast: WeatherForecast? = null
    private var currentDay: Day? = null

    // Is currentDay set or forecast?
    private var showingCurrentDay = false

    // --- Configuration fields ---

    private val rightToLeft = resources.getBoolean(R.bool.is_right_to_left)
    /**
     * Number of grid rows below the header row, set by updateScale; it stays 0 until bounds in
     * range arrive, which leaves only the header row.
     */
    private var rowCount = 0

    /**
     * Horizontal distance between columns; NaN until onMeasure sets it, and draw recomputes it
     * when showing a single day.
     */
    private var columnSpacing = Float.NaN
    private var rowHeight = Float.NaN
    /**
     * Degrees spanned by one grid row: 1 for a range up to 7, otherwise ceil(range / 7), which
     * keeps rowCount at 7 or less.
     */
    private var degreesPerRow = 1
    /**
     * Span from one degree below minTemp to one degree above maxTemp, e.g. 3 to 9 gives 10 - 2 =
     * 8.
     */
    private var tempRange = 0
    /**
     * Lowest low in the forecast's own unit, taken before the scale formatter, unlike minTemp.
     */
    private var minLow = Int.MAX_VALUE
    /**
     * Bounds in the unit the labels show; the extreme start values make the first compare replace
     * them, and updateScale ignores them while they lie outside -1000..1000.
     */
    private var minTemp = Int.MAX_VALUE
    private var maxTemp = Int.MIN_VALUE

    // --- Paints ---

    private val textPaint: Paint
    private val gridPaint: Paint
    /**
     * Stroke for the curve of highs.
     */
    private val highPaint: Paint
    /**
     * Stroke for the curve of lows, which only the forecast mode fills with points.
     */
    private val lowPaint: Paint
    /**
     * Keeps the default fill style at alpha 75, for the band between the curves or the area under
     * the high curve.
     */
    private val betweenPaint: Paint

    // --- Bounds ---

    private val textBounds: Rect

    // --- Dimensions ---

    private var leftPadding = 0f
    private var rightPadding = 0f
    private var topPadding = 0f
    private var bottomPadding = 0f
    private var graphWidth = 0f

    // --- Helpers ---

    private val scale: TemperatureFormatter
    /**
     * Formats the degree values of the row labels.
     */
    private val labelFormatter: AngleFormatter
    /**
     * Turns epoch millis into the period labels and into the values compared to detect date
     * changes.
     */
    private val dateParser: Labels

    // --- Public functions ---

    fun setData(forecast: WeatherForecast) {
        this.forecast = forecast

        // Determine minimum and maximum values for scale
        maxTemp = Int.MIN_VALUE
        minTemp = Int.MAX_VALUE
        minLow = Int.MAX_VALUE
        for (day in forecast.days) {
            // The bounds are compared after passing through the scale formatter, so they are in
            // the unit the labels show. They are reset above, so they reflect only this forecast.
            maxTemp = max(scale.setValue(day.forecast.temperature.high).getValue().toInt(), maxTemp)
            minTemp = min(scale.setValue(day.forecast.temperature.low).getValue().toInt(), minTemp)
            // Kept unconverted, in the forecast's own unit.
            minLow = min(day.forecast.temperature.low, minLow)
        }
        // Must follow the loop, since it reads both bounds and may raise maxTemp.
        updateScale()

        // The height depends on rowCount, so a new scale needs a new measure pass.
        requestLayout()
    }

    fun setData(currentDay: Day) {
        this.currentDay = currentDay
        showingCurrentDay = true

        // Determine minimum and maximum values for scale
        val minTemp = scale.setValue(currentDay.forecast.temperature.low).getValue().toInt()
        val maxTemp = scale.setValue(currentDay.forecast.temperature.high).getValue().toInt()
        this.minTemp = minTemp
        this.maxTemp = maxTemp
        updateScale()

        requestLayout()
    }

    init {
        setBackgroundResource(R.color.oa_white)

        textPaint = Paint().apply {
            setColor(Color.GRAY)
            textSize = DisplayUtils.dpToPx(getContext(), 13f)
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
        highPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.weather_graph_temperature_high)
            isAntiAlias = true
            strokeWidth = DisplayUtils.dpToPxInt(context, 1.5f).toFloat()
            style = Paint.Style.STROKE
            isDither = true
            textAlign = Paint.Align.LEFT
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
        lowPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.weather_temperature_underneath_zero)
            isAntiAlias = true
            strokeWidth = DisplayUtils.dpToPxInt(context, 1.5f).toFloat()
            style = Paint.Style.STROKE
            isDither = true
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        betweenPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.weather_temperature_between)
            isAntiAlias = true
            strokeWidth = DisplayUtils.dpToPxInt(context, 1.5f).toFloat()
            alpha = 75
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        textBounds = Rect()
        // Measures "T" once to get a text height for bottomPadding; textBounds is shared and
        // overwritten by every later measure.
        textPaint.getTextBounds("T", 0, 1, textBounds)

        // --- Dimensions ---

        leftPadding = DisplayUtils.dpToPx(getContext(), 35f)
        rightPadding = DisplayUtils.dpToPxInt(getContext(), 38f).toFloat()
        topPadding = DisplayUtils.dpToPx(getContext(), 10f)
        // Room below the grid: one text height plus 6dp plus 16dp.
        bottomPadding = textBounds.height().plus(DisplayUtils.dpToPxInt(getContext(), 6f))
            .plus(DisplayUtils.dpToPxInt(getContext(), 16f)).toFloat()
        // Width comes from the screen, not the measure spec; onMeasure recomputes it the same way.
        graphWidth = ScreenSize.fromContext(getContext()).width - leftPadding - rightPadding

        val formatterFactory = FormatterFactory.create(getContext())
        scale = formatterFactory.createTemperatureFormatter()
        labelFormatter = formatterFactory.createAngleFormatter()
        dateParser = formatterFactory.createLabels()

        rowHeight = DisplayUtils.dpToPx(getContext(), 25f)
    }

    // --- Views ---

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Sets measuredWidth from the spec, kept below while the height is replaced; the early
        // returns leave this call's height in place.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Covers rowCount + 1 rows, one of them the header, e.g. 7 rows give 8 rows of 25dp, so
        // 200dp plus paddings.
        var measuredHeight = (topPadding + rowHeight * (rowCount + 1) + bottomPadding).roundToInt()
        graphWidth = ScreenSize.fromContext(getContext()).width - leftPadding - rightPadding

        // Consider height of dates and decide how many columns
        if (showingCurrentDay) {
            val periods = currentDay?.periods ?: return
            // Puts the first and last period on the two edges; draw replaces this value for a
            // single day.
            columnSpacing = graphWidth / (periods.size - 1)
            if (periods.isNotEmpty()) {
                // Adds the height of the first period's label, formatted with flag 1 as in draw.
                val time = dateParser.fromMillis(periods[0].begin).formatWithFlags(1)
                textPaint.getTextBounds(time, 0, time.length, textBounds)
                measuredHeight += textBounds.height()
            }
        } else {
            val days = forecast?.days ?: return
            columnSpacing = graphWidth / (days.size - 1)
            if (days.isNotEmpty()) {
                // Adds the height of the first day's short weekday label.
                val date = days[0].weekdayShort
                textPaint.getTextBounds(date, 0, date.length, textBounds)
                measuredHeight += textBounds.height()
            }
        }

        // Consider temperature labels on the left
        rightPadding = DisplayUtils.dpToPxInt(getContext(), 38f).toFloat()

        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Abstract in ViewGroup; this view has no children to lay out
    }

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        // In left-to-right layouts right is the start edge at rightPadding and left the far edge;
        // in right-to-left layouts they swap sides. Columns are placed from right toward left in
        // both cases.
        val left = if (rightToLeft) leftPadding else ScreenSize.fromContext(getContext()).width - leftPadding
        val right = if (rightToLeft) ScreenSize.fromContext(getContext()).width - rightPadding else rightPadding
        // Keeps the smallest label end edge seen while drawing the row labels.
        var labelWidthEnd = Float.MAX_VALUE

        // Draw temperature lines
        var numOfLines = 0f
        // Y of the lowest grid line, which stands for minTemp - 1.
        val bottom = topPadding + rowHeight * (rowCount + 1)
        // Runs rowCount + 2 times. Each i from 1 draws a line at topPadding + rowHeight * i, and
        // each i up to rowCount draws a label centred on its line, so the lowest line gets no
        // label.
        for (i in 0..rowCount + 1) {
            if (i > 0) {
                canvas?.drawLine(
                    right,
                    topPadding + rowHeight * i,
                    left,
                    topPadding + rowHeight * i,
                    gridPaint,
                )
            }
            numOfLines = max(rowHeight * (i - 1), numOfLines)
            if (i < rowCount + 1) {
                // Row 0 shows the scale formatter's header text. Row i shows minTemp - 1 +
                // degreesPerRow * (rowCount - i + 1), e.g. minTemp 3 with 2 degrees per row and 4
                // rows gives 10, 8, 6, 4, and the unlabelled bottom line stands for 2.
                var text = if (i == 0) scale.formatValue() else labelFormatter
                    .setDegrees(minTemp - 1 + degreesPerRow * (rowCount - i + 1))
                    .format()
                textPaint.getTextBounds(text, 0, text.length, textBounds)
                val y = topPadding + rowHeight * i + textBounds.height() / 2f
                // Labels are right aligned, so in right-to-left layouts adding the text width
                // makes a label start 6dp past right; otherwise it ends 6dp before right.
                val x = if (rightToLeft) {
                    right + DisplayUtils.dpToPxInt(
                        getContext(),
                        6f,
                    ) + textBounds.width()
                } else {
                    right + DisplayUtils.dpToPxInt(
                        getContext(),
                        6f,
                    ).times(-1)
                }

                val finalLabelWidthEnd = if (rightToLeft) x + textBounds.width() else x - textBounds.width()

                if (finalLabelWidthEnd < labelWidthEnd) {
                    labelWidthEnd = finalLabelWidthEnd.toFloat()
                }
                // Only the header row is bold; the flag is set again for every row.
                textPaint.isFakeBoldText = i == 0
                canvas?.drawText(text, x, y, textPaint)
            }
        }

        // Draw date lines
        val bottomOfXAxisLabels = topPadding + numOfLines + textBounds.height()
        val bottomOfChartMargin = DisplayUtils.dpToPx(getContext(), 6f)
        // Baseline of the x-axis labels: the lowest grid line plus one text height and 6dp.
        val bottomOfChart = bottomOfXAxisLabels + bottomOfChartMargin + rowHeight
        val highPath = Path()
        val lowPath = Path()
        val betweenPath = Path()
        // Centred for the x-axis labels, then set back to right alignment below so the next draw's
        // row labels keep theirs.
        textPaint.textAlign = Paint.Align.CENTER
        var x: Float
        var y: Float
        val highPoints = ArrayList<PointF>()
        val lowPoints = ArrayList<PointF>()

        if (showingCurrentDay) {
            val periods = currentDay?.periods ?: return
            // Counts ends to hide: 1 when the last two periods format differently with
            // formatWithFlags(), plus 1 below when the first two do, giving 0, 1 or 2.
            val lastItem = periods.lastOrNull()
            val lastItemNeighbour = periods.getOrNull(periods.lastIndex - 1)
            var shouldHideLastItemBecauseSwitchingDates = if (lastItem == null || lastItemNeighbour == null) {
                0
            } else {
                val lastDate = dateParser.fromMillis(lastItem.begin)
                val lastDateNeighbour = dateParser.fromMillis(lastItemNeighbour.begin)
                if (lastDate.formatWithFlags() != lastDateNeighbour.formatWithFlags()) {
                    1
                } else {
                    0
                }
            }

            val firstItem = periods.firstOrNull()
            if (firstItem != null) {
                val firstItemNeighbour = periods.getOrNull(1)
                if (firstItemNeighbour != null) {
                    val firstDate = dateParser.fromMillis(firstItem.begin)
                    val firstDateNeighbour = dateParser.fromMillis(firstItemNeighbour.begin)
                    if (firstDate.formatWithFlags() != firstDateNeighbour.formatWithFlags()) {
                        shouldHideLastItemBecauseSwitchingDates++
                    }
                }
            }

            // Example: 8 periods with both ends on another date give graphWidth / 6.
            columnSpacing = graphWidth / (periods.size - shouldHideLastItemBecauseSwitchingDates)

            var currentDayIteratedOnce = false
            periods.forEachIndexed { i, it ->
                var indexIncludingHidden = i
                var shouldShowLabel = true
                var isDateChange = false

                // currentDayIteratedOnce turns true only here, when the first two periods share a
                // date; every label then uses begin instead of end.
                if (i == 0) {
                    val neighbourPeriod = periods.getOrNull(1)
                    if (neighbourPeriod != null) {
                        val thisDate = dateParser.fromMillis(it.begin)
                        val nextDate = dateParser.fromMillis(neighbourPeriod.begin)
                        isDateChange = thisDate.formatWithFlags() != nextDate.formatWithFlags()
                        if (!isDateChange) {
                            currentDayIteratedOnce = true
                        }
                    }
                } else if (i == periods.size - 1) {
                    // When the last period starts a new date and both ends are hidden, it moves
                    // back to the previous column and gets no label.
                    val neighbourPeriod = periods.getOrNull((periods.lastIndex - 1))
                    if (neighbourPeriod != null) {
                        val thisDate = dateParser.fromMillis(it.begin)
                        val nextDate = dateParser.fromMillis(neighbourPeriod.begin)
                        if (thisDate.formatWithFlags() != nextDate.formatWithFlags()) {
                            isDateChange = true
                            indexIncludingHidden -= (if (shouldHideLastItemBecauseSwitchingDates == 2) 1 else 0)
                            shouldShowLabel = shouldHideLastItemBecauseSwitchingDates != 2
                        }
                    }
                }

                x = if (rightToLeft) right - columnSpacing * indexIncludingHidden else columnSpacing * indexIncludingHidden + right

                if (shouldShowLabel) {
                    val rawText = if (currentDayIteratedOnce) it.begin else it.end
                    val currentTimezone = TimeZone.getDefault().id
                    var iconLabel = dateParser.fromMillis(rawText).formatWithFlags(1)
                    // From the fourth period on, a midnight label reads "24:00".
                    if (i > 2 && iconLabel == "00:00") {
                        iconLabel = "24:00"
                    }
                    // Labels every other column, or every column when there are 4 periods or
                    // fewer.
                    if (indexIncludingHidden % 2 == 0 || periods.size <= 4) {
                        canvas?.drawText(iconLabel, x, bottomOfChart, textPaint)
                    }
                }

                // The column line spans from the first grid line to the last.
                canvas?.drawLine(
                    x,
                    topPadding + rowHeight,
                    x,
                    topPadding + numOfLines + rowHeight,
                    gridPaint,
                )

                // Points that are not a date change move half a column, back toward the start when
                // both ends are hidden and forward otherwise, so they sit between column lines;
                // date-change points stay on their line.
                if (!isDateChange && shouldHideLastItemBecauseSwitchingDates == 2) {
                    x -= (if (rightToLeft) -1 * columnSpacing / 2f else columnSpacing / 2f)
                } else if (!isDateChange) {
                    x += (if (rightToLeft) -1 * columnSpacing / 2f else columnSpacing / 2f)
                }

                y = if (isDateChange) {
                    val direction = if (shouldHideLastItemBecauseSwitchingDates == 2 || indexIncludingHidden == 0) 1 else -1
                    val value1 = periods[indexIncludingHidden].forecast.temperature.high
                    // With direction 1 this reads index indexIncludingHidden + 1, which exists at
                    // the first period or because the last index was shifted down by one above.
                    val value2 = periods[indexIncludingHidden + direction].forecast.temperature.high
                    // At a date change the point sits halfway between this period's high and its
                    // neighbour's. The neighbour is the previous period, or the next one for the
                    // first period or when both ends are hidden.
                    bottom - (scale.setValue((value1.toDouble() + value2) / 2).getValue().toFloat() - (minTemp - 1)) / degreesPerRow * rowHeight
                } else {
                    // Maps a temperature to y at one row per degreesPerRow above minTemp - 1, e.g.
                    // minTemp 3, 2 degrees per row and a high of 6 sit 2 rows above bottom.
                    bottom - (scale.setValue(it.forecast.temperature.high).getValue().toFloat() - (minTemp - 1)) / degreesPerRow * rowHeight
                }

                // previousIndex is two before the current index, floored at 0: index 5 gives 3,
                // and indexes 2 and 1 both give 0.
                val neighbourWithWrap = max(0, indexIncludingHidden - 1)
                val previousIndex = neighbourWithWrap.let { if (it > 0) it - 1 else it }
                val previousY = bottom - (scale.setValue(periods[previousIndex].forecast.temperature.high).getValue().toFloat() - (minTemp - 1)) / degreesPerRow * rowHeight
                // Points other than the last index and date changes average their y with that
                // earlier period's, which flattens the curve.
                val yToUse = if (indexIncludingHidden != periods.size - 1 && !isDateChange) {
                    (y + previousY) / 2
                } else {
                    y
                }

                // Only highs are collected here, so lowPoints stays empty and the fill below runs
                // down to the grid.
                highPoints.add(PointF(x, yToUse))
            }
        } else {
            val days = forecast?.days ?: return
            // Uses columnSpacing from onMeasure, so the first and last day land on the two edges.
            days.forEachIndexed { i, day ->
                val dayLabel = day.weekdayShort
                x = if (rightToLeft) right - columnSpacing * i else columnSpacing * i + right
                canvas?.drawText(dayLabel, x, bottomOfChart, textPaint)

                canvas?.drawLine(
                    x,
                    topPadding + rowHeight,
                    x,
                    topPadding + numOfLines + rowHeight,
                    gridPaint,
                )

                y = bottom - (scale.setValue(day.forecast.temperature.high).getValue().toFloat() - (minTemp - 1)) / degreesPerRow * rowHeight
                val yLow = bottom - (scale.setValue(day.forecast.temperature.low).getValue().toFloat() - (minTemp - 1)) / degreesPerRow * rowHeight
                // Each day adds a high and a low point at the same x.
                highPoints.add(PointF(x, y))
                lowPoints.add(PointF(x, yLow))
            }
        }

        highPath.interpolatePointsWithHermite(highPoints, topPadding + numOfLines + rowHeight, 0f)
        // The band follows the highs, drops to the last low, returns along the reversed lows and
        // joins the first high; close() below shuts it.
        if (lowPoints.size > 0) {
            lowPath.interpolatePointsWithHermite(lowPoints, topPadding + numOfLines + rowHeight, 0f)
            betweenPath.interpolatePointsWithHermite(highPoints, topPadding + numOfLines + rowHeight, 0f)
            betweenPath.lineTo(lowPoints.last().x, lowPoints.last().y)
            betweenPath.interpolatePointsWithHermite(
                lowPoints.reversed(),
                topPadding + numOfLines + rowHeight,
                0f,
            )
            betweenPath.lineTo(highPoints.first().x, highPoints.first().y)
        } else if (highPoints.isNotEmpty()) {
            betweenPath.interpolatePointsWithHermite(highPoints, topPadding + numOfLines + rowHeight, 0f)
            betweenPath.lineTo(highPoints.last().x, topPadding + numOfLines + rowHeight)
            betweenPath.lineTo(highPoints.first().x, topPadding + numOfLines + rowHeight)
            betweenPath.lineTo(highPoints.first().x, highPoints.first().y)
        }
        textPaint.textAlign = Paint.Align.RIGHT

        betweenPath.close()
        // Fill first, then lows, then highs, so the high curve ends up on top.
        canvas?.drawPath(betweenPath, betweenPaint)
        canvas?.drawPath(lowPath, lowPaint)
        canvas?.drawPath(highPath, highPaint)
    }

    /**
     * Acts only when both bounds lie in -1000..1000, so an empty forecast leaves the previous
     * scale. Above a range of 7, maxTemp is raised until the range divides evenly into rows, e.g.
     * 0 to 11 gives range 13, 2 degrees per row, 7 rows and maxTemp 12.
     */
    private fun updateScale() {
        if (minTemp in -1000..1000 && maxTemp in -1000..1000) {
            // The range gets one degree of margin on each side; the stored bounds stay unchanged
            tempRange = (maxTemp + 1) - (minTemp - 1)
            if (tempRange > 7) {
                degreesPerRow = ceil(tempRange / 7.0).toInt()
                rowCount = ceil(tempRange.toDouble() / degreesPerRow).toInt()
                maxTemp += degreesPerRow * rowCount - tempRange
            } else {
                // For a range of 7 or less each row is one degree.
                degreesPerRow = 1
                rowCount = min(tempRange, 7)
            }
        }
    }
}
