/*
 * Draws a divider by inflating view_divider into this frame and optionally zeroing the divider's
 * vertical or horizontal margins; by default both margins are kept as inflated.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.zendelix.hohetauern.R

class DividerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    useVerticalMargin: Boolean = true,
    useHorizontalMargin: Boolean = true
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        applyMargins(context, useVerticalMargin, useHorizontalMargin)
    }

    /**
     * Margins change only when a flag is false, and the layout params are assigned back so the
     * divider picks up the new values.
     */
    private fun applyMargins(context: Context, useVerticalMargin: Boolean, useHorizontalMargin: Boolean): Unit {
        val v = View.inflate(context, R.layout.view_divider, this)

        if (!useVerticalMargin || !useHorizontalMargin) {
            val divider: View = v.findViewById(R.id.divider_view)
            val layoutParams: FrameLayout.LayoutParams = divider.layoutParams as FrameLayout.LayoutParams

            if (!useVerticalMargin) {
                layoutParams.bottomMargin = 0
                layoutParams.topMargin = 0
            }

            if (!useHorizontalMargin) {
                layoutParams.leftMargin = 0
                layoutParams.rightMargin = 0
            }

            divider.layoutParams = layoutParams
        }
    }

    /**
     * Lets code create a divider without attributes while still choosing the margins, as
     * ChallengesSponsorsView does with both flags false.
     */
    constructor(context: Context, useVerticalMargin: Boolean, useHorizontalMargin: Boolean)
            : this(context, null, 0, useVerticalMargin, useHorizontalMargin )
}
