/*
 * Shows the risk description of a detailed object under the current-risks heading and then appends
 * an ad view. The base class supplies the data through onDetailedChanged, and hasRiskDescription
 * lets callers check beforehand whether there is text to show.
 */
package com.zendelix.showcase.content.verbose.detail

import android.content.Context
import android.os.Bundle
import android.view.Gravity

import com.zendelix.hohetauern.R
import com.zendelix.showcase.framework.animation.TransitionUtils
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * A [OoiDetailFragment] displaying the risk description of the detailed ooi.
 */
class RiskDescriptionFragment : OoiDetailFragment() {

    override fun onDetailedChanged(detailed: OoiDetailed) {
        // The header view is added only when texts is non-null, but the ad view is added in every
        // case.
        if (detailed.texts != null) {
            val text = detailed.texts
            addHeaderDescriptionView(R.string.currentRisks, text.riskDescription)
        }

        addAdView()
    }

    companion object {
        @JvmStatic
        fun newInstance(context: Context): RiskDescriptionFragment {
            val bundle = Bundle()
            bundle.putInt("module_title_id", R.string.currentRisks)
            val riskDescriptionFragment = RiskDescriptionFragment()
            riskDescriptionFragment.arguments = bundle
            // The fragment slides in from the end edge.
            riskDescriptionFragment.enterTransition =
                TransitionUtils.createSlideTransition(context, Gravity.END)
            return riskDescriptionFragment
        }

        @JvmStatic
        fun hasRiskDescription(detailed: OoiDetailed): Boolean {
            // Returns true only when texts and riskDescription are both non-null and the text is
            // non-empty. For example, "" gives false, and null texts gives false through the elvis
            // operator.
            return detailed.texts?.riskDescription?.isNullOrEmpty()?.not() ?: false
        }
    }
}
