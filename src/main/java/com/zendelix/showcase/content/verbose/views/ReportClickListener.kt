/*
 * Forwards a day-cell click to every region-view listener, with the region id and the report's
 * position in reports minus one.
 */
package com.zendelix.showcase.content.verbose.views

import android.view.View
import com.zendelix.sdk.objects.ooi.Report

internal class ReportClickListener(
    private val id: String,
    private val report: Report,
    private val view: AvalancheRegionView,
    private val listener: AvalancheDangerLevelView,
    private val reports: ArrayList<Report>
) : View.OnClickListener {
    /**
     * The current report, which is first in reports, gives -1, and the first history entry gives
     * 0.
     */
    override fun onClick(v: View?) {
        // Call onReportClick function with id and index.
        view.listeners.forEach { listener ->
            listener.onReportClick(id, reports.indexOf(report) - 1)
        }
    }
}
