/*
 * Shows a ski resort's pricing text under a ski-passes header. hasContent offers the page only for
 * a SkiResort with non-blank pricing.
 */
package com.zendelix.showcase.content.verbose.sections

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.showcase.content.verbose.detail.OoiDetailFragment
import com.zendelix.showcase.framework.animation.TransitionUtils

/** The ski passes of a ski resort: its pricing text. */
class SkiPassesFragment : OoiDetailFragment() {

    override fun onDetailedChanged(detailed: OoiDetailed) {
        containerLayout?.removeAllViews()
        // There is no type or blank check here. Any object with non-null pricing gets the header,
        // so hasContent is what keeps other cases from opening the page.
        detailed.texts?.pricing?.let { addHeaderDescriptionView(R.string.skiPasses, it) }
    }

    companion object {
        @JvmStatic
        fun create(context: Context) = SkiPassesFragment().apply {
            arguments = Bundle().apply { putInt("module_title_id", R.string.skiPasses) }
            enterTransition = TransitionUtils.createSlideTransition(context, Gravity.END)
        }

        @JvmStatic
        fun hasContent(detailed: OoiDetailed) = detailed is SkiResort && !detailed.texts?.pricing.isNullOrBlank()
    }
}
