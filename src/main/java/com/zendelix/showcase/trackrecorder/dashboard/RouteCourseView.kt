/*
 * Builds a horizontal row of equal-width cells from a list of types and forwards each refresh to
 * the cells that can take it. The constructor maps each type to one cell, in list order, and adds
 * it as a child. Route course updates reach only the cells that are RouteCourseRenderers, and data
 * collector bundles reach only the ValueBinders. The plain View made for a null type is neither,
 * so it receives nothing.
 */
package com.zendelix.showcase.trackrecorder.dashboard

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.showcase.routecourse.CrossingView
import com.zendelix.showcase.routecourse.RouteCourseCallbackView
import com.zendelix.showcase.routecourse.RouteCourseRenderer

/**
 * One row of the recorder's dashboard: a cell per [ViewType] (a null type leaves its cell empty), updated
 * from the route course (navigation values) and from the data collector (track values).
 */
class RouteCourseView(context: Context, types: List<ViewType?>) : LinearLayout(context), RouteCourseRenderer, ValueBinder {

    /**
     * Each constant maps to one cell class and label in createCell. The row's layout follows the
     * order of the list passed in, not the order of this enum.
     */
    enum class ViewType {
        CROSSING_VIEW,
        REMAINING_DISTANCE_VIEW,
        REMAINING_TIME_VIEW,
        CURRENT_ALTITUDE_VIEW,
        RECORDING_TIME_VIEW,
        CURRENT_SPEED_VIEW,
        AVERAGE_SPEED_VIEW
    }

    /**
     * Fixed at construction; its order matches both the types list and the order of the layout's
     * children.
     */
    private val cells: List<View>

    init {
        orientation = HORIZONTAL
        cells = types.map { type -> createCell(context, type) }
        // Zero width with weight 1 gives each cell the same share of the row. With four types,
        // each cell gets a quarter, empty cells included.
        cells.forEach { addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
    }

    /**
     * The when covers the nullable enum exhaustively, so a new constant needs a branch here.
     */
    private fun createCell(context: Context, type: ViewType?): View = when (type) {
        null -> View(context)
        ViewType.CROSSING_VIEW -> CrossingView(context)
        ViewType.REMAINING_DISTANCE_VIEW -> RouteCourseCallbackView(context, R.string.route_course_remaining_distance, -1) { view, course, formatter ->
            view.text = NavigationUtils.formatDistance(formatter, course.remainingDistance.toDouble())
        }
        // A null remainingTimeMillis shows a dash. Otherwise integer division turns milliseconds
        // into whole seconds before clock formatting, so 90500 ms becomes 90 s.
        ViewType.REMAINING_TIME_VIEW -> RouteCourseCallbackView(context, R.string.route_course_remaining_time, -1) { view, course, formatter ->
            view.text = course.remainingTimeMillis?.let { formatter.createValueFormatter().format(it / 1000L).formatClock() } ?: "-"
        }
        ViewType.CURRENT_ALTITUDE_VIEW -> CallbackTextValueView(context, R.string.route_course_altitude, -1) { view, data, formatter ->
            view.text = formatter.createAltitudeFormatter().formatAltitude(data.currentAltitude)
        }
        // The recorded milliseconds are truncated to whole seconds the same way, so 59999 ms shows
        // as 59 s.
        ViewType.RECORDING_TIME_VIEW -> CallbackTextValueView(context, R.string.route_course_recording_time, -1) { view, data, formatter ->
            view.text = formatter.createValueFormatter().format(data.recordedMilliseconds / 1000L).formatClock()
        }
        // Both speed cells hand the collector's speed to the scalar formatter as metres per
        // second.
        ViewType.CURRENT_SPEED_VIEW -> CallbackTextValueView(context, R.string.route_course_speed, -1) { view, data, formatter ->
            view.text = formatter.createScalarFormatter().setFromMetersPerSecond(data.currentSpeed).format()
        }
        ViewType.AVERAGE_SPEED_VIEW -> CallbackTextValueView(context, R.string.route_course_average_speed, -1) { view, data, formatter ->
            view.text = formatter.createScalarFormatter().setFromMetersPerSecond(data.averageSpeed).format()
        }
    }

    /**
     * Each route course refresh is handed to every renderer cell in row order; the other cells
     * ignore it.
     */
    override fun update(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, routeCourse: RouteCourse) {
        cells.filterIsInstance<RouteCourseRenderer>().forEach { it.update(oa, glideRequests, formatter, routeCourse) }
    }

    /**
     * The same fan-out for track data, to the ValueBinder cells only. A row without such cells
     * does nothing here.
     */
    override fun bind(oax: OAX, glide: GlideRequests, formatter: FormatterFactory, dataCollectorBundle: DataCollectorBundle) {
        cells.filterIsInstance<ValueBinder>().forEach { it.bind(oax, glide, formatter, dataCollectorBundle) }
    }
}
