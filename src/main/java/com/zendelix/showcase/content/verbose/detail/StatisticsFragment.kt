/*
 * Shows a tour's or track's metrics as formatted rows: length, duration, ascent, descent, lowest
 * and highest point. metricsOf picks the metrics from either type, and both onDetailedChanged and
 * hasContent use it, so the page is offered exactly when it has metrics to show. Formatters are
 * created from the context on each call.
 */
package com.zendelix.showcase.content.verbose.detail

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.framework.animation.TransitionUtils

/** The statistics of a tour or track: length, duration, ascent, descent, lowest and highest point. */
class StatisticsFragment : OoiDetailFragment() {

    override fun onDetailedChanged(detailed: OoiDetailed) {
        containerLayout?.removeAllViews()
        // Any other type, or a tour or track without metrics, leaves the page empty after
        // clearing.
        val metrics = metricsOf(detailed) ?: return
        val formatters = FormatterFactory.create(requireContext())
        val distance = formatters.createDistanceFormatter()
        val altitude = formatters.createElevationFormatter()
        // Each row is added only when its value is non-null. The length is widened to Double for
        // the distance formatter.
        metrics.length?.let { addKeyValueRow(R.string.length, distance.format(it.toDouble())) }
        // minimal is multiplied by 60 before the value formatter formats it, so 90 becomes 5400.
        metrics.duration?.let { addKeyValueRow(R.string.duration, formatters.createValueFormatter().format(it.minimal * 60).format()) }
        metrics.elevation?.ascent?.let { addKeyValueRow(R.string.ascent, altitude.formatAltitudeInt(it)) }
        metrics.elevation?.descent?.let { addKeyValueRow(R.string.descent, altitude.formatAltitudeInt(it)) }
        metrics.elevation?.minAltitude?.let { addKeyValueRow(R.string.lowestPoint, altitude.formatAltitudeInt(it)) }
        metrics.elevation?.maxAltitude?.let { addKeyValueRow(R.string.highestPoint, altitude.formatAltitudeInt(it)) }
    }

    companion object {
        /**
         * A Tour's metrics are used first, and a Track's are tried only when the object is not a
         * Tour.
         */
        private fun metricsOf(detailed: OoiDetailed): Metrics? = (detailed as? Tour)?.metrics ?: (detailed as? Track)?.metrics

        @JvmStatic
        fun newInstance(context: Context, id: String) = StatisticsFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.statistics)
                // Unlike the other detail pages, this one also carries the object's id, under
                // "ooi_id".
                putString("ooi_id", id)
            }
            enterTransition = TransitionUtils.createSlideTransition(context, Gravity.END)
        }

        @JvmStatic
        fun hasContent(detailed: OoiDetailed) = metricsOf(detailed) != null
    }
}
