/*
 * Shows a ski resort's current state as key-value rows and an optional text section, rebuilt on
 * each new object. Other object types leave the page empty. hasContent offers the page only for a
 * resort that has lift or snow info.
 */
package com.zendelix.showcase.content.verbose.detail

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.showcase.framework.animation.TransitionUtils

/** The current state of a ski resort: open lifts, open slopes, snow, time of the report. */
class SkiResortInfoFragment : OoiDetailFragment() {

    override fun onDetailedChanged(detailed: OoiDetailed) {
        containerLayout?.removeAllViews()
        // A non-resort returns right after clearing, so the page stays blank.
        val resort = detailed as? SkiResort ?: return
        resort.liftsInfo?.let { addKeyValueRow(R.string.lifts, "${it.open} / ${it.total}") }
        // This row is always added. The percentage is truncated, not rounded, so 72.9 shows "72
        // %".
        addKeyValueRow(R.string.openPercent, "${resort.openPercent.toInt()} %")
        resort.snowInfo?.let { addKeyValueRow(R.string.snowfallTotalTop, "${it.snowfallTotalTop} cm") }
        resort.transmissionTime?.let { addKeyValueRow(R.string.transmissionTime, it) }
        resort.texts?.skiText?.takeIf { it.isNotBlank() }?.let { addHeaderDescriptionView(R.string.skiResort, it) }
    }

    companion object {
        @JvmStatic
        fun newInstance(context: Context) = SkiResortInfoFragment().apply {
            arguments = Bundle().apply { putInt("module_title_id", R.string.skiResort) }
            enterTransition = TransitionUtils.createSlideTransition(context, Gravity.END)
        }

        /**
         * The percent, report time and text alone do not count as content here, even though
         * onDetailedChanged would show them.
         */
        @JvmStatic
        fun hasContent(detailed: OoiDetailed) = detailed is SkiResort && (detailed.liftsInfo != null || detailed.snowInfo != null)
    }
}
