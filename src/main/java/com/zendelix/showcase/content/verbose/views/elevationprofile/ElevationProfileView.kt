/*
 * Draws an altitude-over-distance chart of a line and lets a touch select one of its points.
 * setData keeps the points that have an altitude and builds cumulative distances for them. Drawing
 * and touch both map distance to x through the current range, so the range decides what part of
 * the line is visible and touchable. The selection is an index into the points and is reset
 * whenever the data changes. Touches tell the profile listener when a drag starts and ends and
 * report each newly selected point.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.content.verbose.ActionListener

/**
 * The elevation chart: altitude over distance of a tour's, track's or template's line. A touch (on
 * the chart, or only near the selected dot) selects a point and reports its location; a range and
 * the user's progress are drawn as fractions of the whole distance.
 */
class ElevationProfileView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * With TOUCH_DOT, a gesture is taken only if it starts within TOUCH_SLOP pixels of the
     * selected dot. TOUCH_EVERYWHERE takes any gesture.
     */
    enum class InteractionMode { TOUCH_EVERYWHERE, TOUCH_DOT }

    interface ProfileInteractionListener {
        fun onDragStarted()
        fun onDragEnded()
        /**
         * This view always passes null as the snippet.
         */
        fun onPositionChanged(location: ApiLocation?, snippet: String?)
    }

    /**
     * Holds only points that have an altitude. Its indexes match those of distances and selected.
     */
    private var points: List<ApiLocation> = emptyList()
    /** Distance from the start to each point, in meters. */
    private var distances = DoubleArray(0)
    private var pois: List<OoiSnippet> = emptyList()
    private var waypoints: List<Waypoint> = emptyList()
    private var listener: ProfileInteractionListener? = null
    private var actionListener: ActionListener? = null
    private var interactionMode = InteractionMode.TOUCH_EVERYWHERE
    private var rangeStart = 0.0
    private var rangeEnd = 1.0
    /**
     * NaN means no progress line is drawn.
     */
    private var userDistance = Double.NaN
    /**
     * -1 means no point is selected; any other value is an index into points.
     */
    private var selected = -1
    private var static = false
    private var simplification = false
    var withWayInfo = false
    var withPois = false
    var withWaypoints = false

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 4f; color = Color.rgb(0, 110, 60) }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.argb(60, 0, 110, 60) }
    private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 3f; color = Color.rgb(220, 80, 0) }

    fun setData(tour: Tour) = setData(tour.path?.asGeoJson())

    fun setData(track: Track) = setData(track.path?.asGeoJson())

    fun setData(template: GeoJsonFeatureCollection?) {
        // With simplification on and more than MAX_POINTS points, only every (size / 500 + 1)th
        // point is kept: 1200 points give a step of 3 and leave 400. Points without an altitude
        // are dropped before this.
        points = template?.joinedCoordinates().orEmpty().filter { it.hasAltitude() }
            .let { if (simplification && it.size > MAX_POINTS) it.filterIndexed { i, _ -> i % (it.size / MAX_POINTS + 1) == 0 } else it }
        distances = DoubleArray(points.size)
        // distances[0] stays 0 and each entry adds the step from the previous point, so the last
        // entry is the total length.
        for (i in 1 until points.size) distances[i] = distances[i - 1] + points[i - 1].distanceTo(points[i])
        selected = -1
        // Fewer than two points hides the view. hasData, onDraw and onTouchEvent use the same
        // threshold.
        visibility = if (points.size > 1) VISIBLE else GONE
        invalidate()
    }

    fun hasData() = points.size > 1

    fun setPois(pois: List<OoiSnippet>?) { this.pois = pois.orEmpty(); invalidate() }

    fun setWaypoints(waypoints: List<Waypoint>?) { this.waypoints = waypoints.orEmpty(); invalidate() }

    fun setProfileListener(listener: ProfileInteractionListener?) { this.listener = listener }

    fun setListener(listener: ActionListener) { actionListener = listener }

    fun setInteractionMode(mode: InteractionMode) { interactionMode = mode }

    /** Shows only the part between the two fractions of the distance. */
    fun setDistanceRange(start: Double, end: Double) { rangeStart = start; rangeEnd = end; invalidate() }

    /** The fraction of the distance the user has covered; NaN draws none. */
    fun setUserDistance(fraction: Double) { userDistance = fraction; invalidate() }

    fun setStatic(enabled: Boolean) { static = enabled }

    /**
     * This takes effect only at the next setData call, because the thinning happens there.
     */
    fun setSimplificationEnabled(enabled: Boolean) { simplification = enabled }

    fun isSimplificationEnabled() = simplification

    fun clearSelection() { selected = -1; invalidate() }

    /**
     * The total is 0 when there are no points.
     */
    private val total get() = distances.lastOrNull() ?: 0.0

    /**
     * Maps rangeStart·total to 0 and rangeEnd·total to the width. For example, with a total of
     * 10000 m, a range of 0.2 to 0.7 and a width of 1000, 4500 m gives (4500 − 2000) / 5000 × 1000
     * = 500. An empty span puts everything at 0.
     */
    private fun xOf(distance: Double): Float {
        val from = rangeStart * total
        val span = (rangeEnd - rangeStart) * total
        return if (span <= 0) 0f else ((distance - from) / span * width).toFloat()
    }

    /**
     * The lowest point sits at the bottom padding and the highest at the top padding. A spread
     * under 1 counts as 1, so a flat line lies on the bottom instead of dividing by zero.
     */
    private fun yOf(altitude: Double, min: Double, max: Double): Float =
        (height - paddingBottom - (altitude - min) / (max - min).coerceAtLeast(1.0) * (height - paddingTop - paddingBottom)).toFloat()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (points.size < 2) return
        // The minimum and maximum come from all the points, not just the visible range, so
        // narrowing the range does not rescale the chart vertically.
        val min = points.minOf { it.altitude }
        val max = points.maxOf { it.altitude }
        val line = Path()
        points.forEachIndexed { i, p ->
            val x = xOf(distances[i]); val y = yOf(p.altitude, min, max)
            if (i == 0) line.moveTo(x, y) else line.lineTo(x, y)
        }
        // The fill is closed down to the view's bottom edge, not the padded one.
        val fill = Path(line).apply { lineTo(xOf(total), height.toFloat()); lineTo(xOf(0.0), height.toFloat()); close() }
        canvas.drawPath(fill, fillPaint)
        canvas.drawPath(line, linePaint)
        if (!userDistance.isNaN()) {
            val x = xOf(userDistance * total)
            canvas.drawLine(x, 0f, x, height.toFloat(), markPaint)
        }
        if (selected >= 0) {
            // setData resets selected, so the index here always fits the current points.
            canvas.drawCircle(xOf(distances[selected]), yOf(points[selected].altitude, min, max), 10f, markPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false leaves the touch to the parent.
        if (static || points.size < 2) return false
        val index = indexAt(event.x)
        // Declining the down event means Android sends the view none of the rest of this gesture.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && interactionMode == InteractionMode.TOUCH_DOT
            && (selected < 0 || Math.abs(xOf(distances[selected]) - event.x) > TOUCH_SLOP)) {
            return false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> listener?.onDragStarted()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener?.onDragEnded()
        }
        // The listener hears only about a change of point, so moving within one point's span does
        // not repeat the report.
        if (index != selected) {
            selected = index
            listener?.onPositionChanged(points[index], null)
            invalidate()
        }
        return true
    }

    private fun indexAt(x: Float): Int {
        // This is the inverse of xOf: x becomes a distance, then the first point at or past it is
        // chosen, and the last point is used beyond the end. With range 0 to 1, a total of 10000 m
        // and a width of 1000, x = 250 gives 2500 m. Forcing the width to at least 1 avoids
        // dividing by zero before layout.
        val distance = rangeStart * total + x / width.coerceAtLeast(1) * (rangeEnd - rangeStart) * total
        val i = distances.indexOfFirst { it >= distance }
        return if (i < 0) points.size - 1 else i
    }

    private companion object {
        const val MAX_POINTS = 500
        /**
         * This value is in raw pixels, not density-independent units.
         */
        const val TOUCH_SLOP = 48f
    }
}
