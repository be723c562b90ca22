/*
 * Draws a sunshine-hours bar chart with hour grid rows, y-axis labels and x-axis labels, for
 * either the days of a WeatherForecast or the periods of a single Day. Either setData overload
 * stores its source, records the largest hoursOfSun value and requests layout. onMeasure then
 * derives the hour scale through computeHourScale, the column width and start x, and sets the
 * height. draw relies on those measured fields: it writes the y labels and horizontal grid lines,
 * then one column per day or period with a vertical line, an x label and a bar from
 * drawSunshineBar. When rightToLeft is true, columns advance leftward from startX.
 */
package com.zendelix.showcase.content.verbose.views.weather

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.zendelix.formatting.FormatterFactory
import com.zendelix.formatting.Labels
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.display.ScreenSize
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.weather.Day
import com.zendelix.sdk.objects.weather.WeatherForecast

import java.util.TimeZone

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A view which draws a sunshine hours bar graph, either for the days of a forecast or for the
 * periods of a single day.
 */
class SunshineWeatherGraph(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    private var forecast: WeatherForecast? = null
    private var day: Day? = null
    /**
     * Selects which source onMeasure and draw use; only setData(Day) sets it.
     */
    private var showingDay = false

    private var columnWidth: Float = Float.NaN
    private var rowHeight: Float = Float.NaN
    /**
     * Hours represented by one grid row, chosen by computeHourScale.
     */
    private var hourStep = 1
    private var maxSunshineHours = 0.0
    private var hoursAxisMax = 0.0
    /**
     * Number of numbered grid rows; row 0 above them holds only the unit label.
     */
    private var hourLineCount = 0
    /**
     * Gap between the graph's far edge and the screen edge; the y labels sit on the opposite side,
     * inside endInset.
     */
    private var labelAreaWidth: Float = Float.NaN
    private var textHeight: Float = Float.NaN
    private var topPadding: Float = Float.NaN
    private var endInset: Float = Float.NaN

    private val rightToLeft: Boolean = resources.getBoolean(R.bool.is_right_to_left)
    /**
     * X of the graph edge next to the y labels; columns extend from here by columnWidth per index,
     * rightward or leftward.
     */
    private var startX: Float = Float.NaN
    private var graphWidth: Float = Float.NaN

    private val labelPaint: Paint
    private val gridPaint: Paint

    private val barPaint: Paint

    /**
     * Shared scratch rectangle: every getTextBounds call overwrites it, so each read must follow
     * the call whose text it needs.
     */
    private val textBounds: Rect = Rect()
    private val timeFormatter: Labels = FormatterFactory.create(context).createLabels()

    /**
     * Nothing is laid out as a child; all content is painted in draw.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        /* nop, we don't position children */
    }

    fun setData(forecast: WeatherForecast) {
        this.forecast = forecast

        // Double.MIN_VALUE is the smallest positive double, so an empty list leaves a tiny value
        // that onMeasure raises to 3.
        maxSunshineHours = Double.MIN_VALUE
        forecast.days.forEach {
            maxSunshineHours = max(it.forecast.main.hoursOfSun.toDouble(), maxSunshineHours)
        }

        requestLayout()
    }

    fun setData(currentDay: Day) {
        this.day = currentDay
        this.showingDay = true

        maxSunshineHours = Double.MIN_VALUE
        currentDay.periods.forEach {
            maxSunshineHours = max(it.forecast.main.hoursOfSun.toDouble(), maxSunshineHours)
        }

        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // A floor of 3 hours keeps at least 4 rows even for dull weather.
        if (maxSunshineHours < 3) {
            maxSunshineHours = 3.0
        }

        // add 1 extra hour and don't round up
        hoursAxisMax = (maxSunshineHours + 1)
        computeHourScale()

        // Height covers top padding, the unit row plus the numbered rows, and one text height;
        // with 4 numbered rows that is 10dp + 5 × 25dp + textHeight, before the x-label height is
        // added below.
        var h = (topPadding + (hourLineCount + 1) * rowHeight + textHeight).roundToInt()

        // Uses the screen width rather than the measure spec, and the endInset value already set
        // when this runs.
        graphWidth = ScreenSize.fromContext(context).width - labelAreaWidth - endInset

        if (showingDay) {
            // An early return leaves the size already set by super.onMeasure.
            val day = this.day ?: return
            if (day.periods == null) return
            columnWidth = graphWidth / day.periods.size

            if (day.periods.size > 0) {
                val firstTime = timeFormatter.fromMillis(day.periods[0].begin).getLabel(1)
                labelPaint.getTextBounds(firstTime, 0, firstTime.length, textBounds)
                textBounds?.let {
                    h += it.height()
                }
            }
        } else {
            val forecast = this.forecast ?: return
            if (forecast.days == null) return
            columnWidth = graphWidth / forecast.days.size

            if (forecast.days.size > 0) {
                val firstDayOfWeek = forecast.days[0].weekdayShort
                labelPaint.getTextBounds(firstDayOfWeek, 0, firstDayOfWeek.length, textBounds)
                textBounds?.let {
                    h += it.height()
                }
            }
        }

        // endInset is set here to 38dp, the same value as in init, so graphWidth and startX use the
        // same inset on every measure.
        endInset = DisplayUtils.dpToPxInt(context, 38f).toFloat()
        startX = if (rightToLeft) {
            ScreenSize.fromContext(context).width - endInset
        } else {
            endInset
        }

        // Width stays as super.onMeasure set it; only the height is replaced.
        setMeasuredDimension(measuredWidth, h)
    }

    /**
     * Overrides draw rather than onDraw, so the background from super.draw is painted first and
     * the graph goes on top.
     */
    override fun draw(canvas: Canvas?) {
        super.draw(canvas)

        /* max text width */
        var hourTextWidth = 0

        // Far end of the horizontal grid lines; together with startX it spans graphWidth in either
        // direction.
        val rightX = if (rightToLeft) labelAreaWidth else ScreenSize.fromContext(context).width - labelAreaWidth

        /* y labels */
        val rowsRange = 0..hourLineCount
        // First pass only measures the widest y label, needed to shift right-aligned labels in
        // right-to-left mode.
        rowsRange.forEach { row ->
            val labelText = if (row == 0) {
                resources.getString(R.string.shortHour)
            } else {
                (hourStep * (hourLineCount - row + 1)).toString()
            }

            labelPaint.getTextBounds(labelText, 0, labelText.length, textBounds)
            hourTextWidth = hourTextWidth.coerceAtLeast(textBounds?.width() ?: 0)
        }

        /* grid */
        var y = 0f
        ((0..hourLineCount + 1)).forEach { row ->
            if (row <= hourLineCount) {
                // The label anchor lies 6dp outside startX, on the label side of the graph.
                var xRef = if (rightToLeft) {
                    ScreenSize.fromContext(context).width - endInset + DisplayUtils.dpToPxInt(context, 6f)
                } else {
                    endInset - DisplayUtils.dpToPxInt(context, 6f)
                }
                val labelText = if (row == 0) {
                    // Fake bold is switched per row, so the unit label alone is bold.
                    labelPaint.isFakeBoldText = true
                    resources.getString(R.string.shortHour)
                } else {
                    labelPaint.isFakeBoldText = false
                    (hourStep * (hourLineCount - row + 1)).toString()
                }

                if (rightToLeft) {
                    xRef += hourTextWidth
                }

                labelPaint.textAlign = Paint.Align.RIGHT
                labelPaint.getTextBounds(labelText, 0, labelText.length, textBounds)
                // Adding half the text height to the baseline centres the label on its grid line.
                val yRef = topPadding + rowHeight * row + (textBounds?.height() ?: 0) / 2f
                canvas?.drawText(labelText, xRef, yRef, labelPaint)

                /* the first row only holds the unit label, no grid line */
                if (row == 0) {
                    return@forEach
                }
            }
            canvas?.drawLine(startX, topPadding + rowHeight * row, rightX, topPadding + rowHeight * row, gridPaint)
            // After the loop y equals rowHeight × hourLineCount, so topPadding + y + rowHeight is
            // the baseline, the last grid line.
            y = max(y, rowHeight * (row - 1))
        }

        // Baseline of the x labels, 6dp plus a text height below the graph base; textBounds still
        // holds the last measured y label here.
        val y2 = topPadding + y + (textBounds?.height() ?: 0) + DisplayUtils.dpToPxInt(context, 6f) + rowHeight
        labelPaint.textAlign = Paint.Align.CENTER

        if (showingDay) {
            /* show the given day */
            val day = this.day ?: return
            val periods = day.periods ?: return
            periods.forEachIndexed { index, period ->
                val timeText = timeFormatter.fromMillis(period.begin).getLabel(1)
                val direction = if (rightToLeft) -1 else 1
                // Period labels sit on column boundaries, not centres.
                val x = startX + (columnWidth * index) * direction
                canvas?.drawLine(x, topPadding + rowHeight, x, topPadding + y + rowHeight, gridPaint)

                /* x axis labels */
                if (index % 2 == 0 || periods.size <= 4) {
                    canvas?.drawText(timeText, x, y2, labelPaint)
                }

                if (index == periods.size - 1) {
                    val finalPeriodEnd = timeFormatter.fromMillis(period.end).getLabel(1)
                    // A final boundary that comes out as "00:00" is shown as "24:00", the end of
                    // the day.
                    val finalPeriodEndText = if (finalPeriodEnd == "00:00") "24:00" else finalPeriodEnd
                    canvas?.drawText(finalPeriodEndText, x + columnWidth * direction, y2, labelPaint)
                }

                drawSunshineBar(period.forecast.main.hoursOfSun.toDouble(), canvas, index, y)
            }
        } else {
            /* show a whole week */
            val forecast = this.forecast ?: return
            val days = forecast.days ?: return
            labelPaint.textAlign = Paint.Align.CENTER

            if (rightToLeft) {
                days.reversed()
            }

            days.forEachIndexed { dayIndex, day ->
                val dayOfWeek = day.weekdayShort

                // Same boundary formula as in the day branch; the weekday label is then set half a
                // column further in.
                val startXPosition = startX + if (rightToLeft) (columnWidth * dayIndex) * -1.0f else columnWidth * dayIndex
                canvas?.drawLine(startXPosition, topPadding + rowHeight, startXPosition, topPadding + y + rowHeight, gridPaint)
                val xPos = if (rightToLeft) {
                    startXPosition - columnWidth / 2
                } else {
                    startXPosition + columnWidth / 2.0f
                }
                canvas?.drawText(dayOfWeek, xPos, y2, labelPaint)

                drawSunshineBar(day.forecast.main.hoursOfSun.toDouble(), canvas, dayIndex, y)
            }
        }

        // Closes the grid with a vertical line at the far end.
        canvas?.drawLine(rightX, topPadding + rowHeight, rightX, topPadding + y + rowHeight, gridPaint)

        // Restores the alignment draw starts with on the next frame.
        labelPaint.textAlign = Paint.Align.RIGHT
    }

    private fun drawSunshineBar(hours: Double, canvas: Canvas?, index: Int, lastY: Float) {

        // Bar is a third of the column, at least 8dp; e.g. a 100px column gives 33px, centred by a
        // 33.5px offset.
        val proposedBarWidth = (0.33f * columnWidth).coerceAtLeast(DisplayUtils.dpToPx(context, 8f))
        var barOffsetHorizontal = (columnWidth - proposedBarWidth) / 2

        var direction = if (rightToLeft) -1 else 1
        // X is the bar's edge nearest startX; in right-to-left mode the rectangle extends leftward
        // from it.
        val x = startX + direction * (index * columnWidth) + direction * barOffsetHorizontal
        /* the bar ends one grid stroke width above the base line */
        val y = topPadding + lastY + rowHeight - gridPaint.strokeWidth
        val t = topPadding + lastY + rowHeight

        // Zero or negative hours draw no bar.
        if (hours > 0) {
            // Height scales by rows: 5 hours with hourStep 2 and 75px rows gives 187.5px above the
            // baseline.
            val absBarHeight = hours.toFloat() / hourStep * rowHeight
            val barTop = t - absBarHeight
            if (rightToLeft) {
                canvas?.drawRect(x - proposedBarWidth, barTop, x, y, barPaint)
            } else {
                canvas?.drawRect(x, barTop, x + proposedBarWidth, y, barPaint)
            }
        }
    }

    private fun computeHourScale() {
        // Example: hoursAxisMax 11 gives hourStep 2, hourLineCount 6, and maxSunshineHours rises
        // by 1 to fill the 12-hour axis.
        if (hoursAxisMax > 7) { /* keep at most 7 rows */
            hourStep = ceil(hoursAxisMax / 7.0).toInt()
            hourLineCount = ceil(hoursAxisMax / hourStep).toInt()
            maxSunshineHours += hourStep * hourLineCount - hoursAxisMax
        } else {
            hourStep = 1
            // Below the limit each row is one hour; a fractional axis maximum is truncated, e.g.
            // 4.5 gives 4 rows.
            hourLineCount = min(hoursAxisMax, 7.0).toInt()
        }
    }

    /**
     * Runs after the property initializers declared above it, so textBounds and the resources it
     * reads are already set.
     */
    init {
        setBackgroundResource(R.color.oa_white)

        val textSize = DisplayUtils.dpToPx(context, 13f)

        labelPaint = Paint().apply {
            color = Color.GRAY
            this.textSize = textSize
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

        barPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.weather_sunshine_hours)
            isAntiAlias = true
            strokeWidth = DisplayUtils.dpToPxInt(context, 1.5f).toFloat()
            style = Paint.Style.FILL_AND_STROKE
        }

        labelAreaWidth = DisplayUtils.dpToPx(context, 35f)
        // Left and right outer spacing in pixels; onMeasure assigns the same 38dp value again.
        endInset = DisplayUtils.dpToPxInt(context, 38f).toFloat()

        topPadding = DisplayUtils.dpToPx(context, 10f)

        // The height of a capital T in the label paint serves as the text height used in
        // onMeasure.
        labelPaint.getTextBounds("T", 0, 1, textBounds)
        var textHeight = 0

        textBounds?.let {
            textHeight = it.height()
        } ?: run {
            /* fallback if no text bounds are available */
            textHeight += DisplayUtils.dpToPxInt(context, 6f)
            textHeight += DisplayUtils.dpToPxInt(context, 16f)
        }

        this.textHeight = textHeight.toFloat()
        rowHeight = DisplayUtils.dpToPx(context, 25f)
    }
}
