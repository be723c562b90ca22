/*
 * Works with AvailabilityObserver, which puts rows past the fourth into the additional container
 * and shows the button. A click here makes those rows visible and hides the button.
 */
package com.zendelix.showcase.content.verbose.detail

import android.view.View
import android.widget.LinearLayout
import com.zendelix.showcase.framework.views.StandardButton

/**
 * Shows the additional availability view and hides the show-more button
 */
internal class ShowMoreClickListener(
    private val availabilityAdditionalContainer: LinearLayout,
    private val showMoreButton: StandardButton
) : View.OnClickListener {

    override fun onClick(v: View) {
        availabilityAdditionalContainer.visibility = View.VISIBLE
        showMoreButton.visibility = View.GONE
    }
}
