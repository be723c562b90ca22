/*
 * Builds a fragment whose view is a frame sized from a parcelled DividerConfiguration, optionally
 * holding a coloured line. The factory puts the configuration into the argument bundle.
 * onCreateView reads it back and returns no view when it is absent. The outer frame takes size
 * across the divider's axis and fills its parent along it. The inner line takes thickness across
 * the axis, gets margins at both ends when margin is positive, and is placed by the configured
 * gravity.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * Fragment that adds a vertical or horizontal divider view configured by a [DividerConfiguration].
 */
class DividerFragment : BaseFragment() {

    companion object DividerFragmentFactory {
        private const val ARG_DIVIDER_CONFIGURATION = "divider_configuration"

        @JvmStatic
        fun newInstance(dividerConfiguration: DividerConfiguration): DividerFragment {
            val fragment = DividerFragment()

            val args = Bundle()
            args.putParcelable(ARG_DIVIDER_CONFIGURATION, dividerConfiguration)
            fragment.arguments = args

            return fragment
        }
    }

    // region LIFECYCLE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (arguments != null
            && arguments?.containsKey(ARG_DIVIDER_CONFIGURATION) == true
        ) {
            // If the stored value comes back null, the fragment gets no view.
            val dividerConfiguration: DividerConfiguration = arguments?.getParcelable(ARG_DIVIDER_CONFIGURATION)
                ?: return null

            val layout = FrameLayout(requireContext()).also {
                // The sizes are in pixels. With size 20, VERTICAL gives a 20-wide strip at full
                // height, and any other orientation gives a 20-tall strip at full width.
                it.layoutParams = if (dividerConfiguration.orientation == LinearLayout.VERTICAL) {
                    ViewGroup.LayoutParams(dividerConfiguration.size, MATCH_PARENT)
                } else {
                    ViewGroup.LayoutParams(MATCH_PARENT, dividerConfiguration.size)
                }
                // When visible is false, the frame still takes its space but stays empty, acting
                // as a spacer.
                if (dividerConfiguration.visible) {
                    val view = View(context).apply {
                        setBackgroundColor(dividerConfiguration.color)
                    }
                    val viewLayoutParams = if (dividerConfiguration.orientation == LinearLayout.VERTICAL) {
                        FrameLayout.LayoutParams(dividerConfiguration.thickness, MATCH_PARENT).apply {
                            // Margins go at the ends of the line. For example, a vertical line
                            // with margin 8 starts 8 below the top and stops 8 above the bottom.
                            if (dividerConfiguration.margin > 0) {
                                topMargin = dividerConfiguration.margin
                                bottomMargin = dividerConfiguration.margin
                            }
                        }
                    } else {
                        FrameLayout.LayoutParams(MATCH_PARENT, dividerConfiguration.thickness).apply {
                            if (dividerConfiguration.margin > 0) {
                                leftMargin = dividerConfiguration.margin
                                rightMargin = dividerConfiguration.margin
                            }
                        }
                    }
                    // Gravity positions the line inside the frame when thickness is smaller than
                    // size.
                    viewLayoutParams.gravity = dividerConfiguration.gravity
                    it.addView(
                        view,
                        viewLayoutParams
                    )
                }
            }

            return layout
        }

        return null
    }

    // endregion
}
