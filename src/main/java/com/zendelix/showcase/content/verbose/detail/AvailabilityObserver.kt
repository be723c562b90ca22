/*
 * Turns each change of an observed LiveData value into availability rows on an accommodation
 * detail screen. onChanged casts the value to a nullable list of Availability and passes it to
 * showAvailabilities. That method hides the whole section on null or empty input; otherwise it
 * splits the rows between a main and an additional container and sets up the booking button from
 * the fragment's detailed object.
 */
package com.zendelix.showcase.content.verbose.detail

import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.views.OoiDetailedBookingButtonView
import com.zendelix.showcase.framework.views.StandardButton

internal class AvailabilityObserver<T> constructor(
    private val availabilityLayout: View,
    private val showMoreButton: StandardButton,
    private val availabilityContainer: LinearLayout,
    private val availabilityAdditionalContainer: LinearLayout,
    private val checkButton: StandardButton,
    private val fragment: AccommodationDetailsFragment,
    private val objectRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
    private val hut: Hut
) : Observer<T> {

    override fun onChanged(t: T) {
        @Suppress("UNCHECKED_CAST")
        val availabilityList = t as List<Availability>?
        showAvailabilities(availabilityList)
    }

    fun showAvailabilities(availabilityList: List<Availability>?) {
        if (availabilityList.isNullOrEmpty()) {
            availabilityLayout.visibility = View.GONE
        } else {
            availabilityLayout.visibility = View.VISIBLE
            val moreThanFourItems = availabilityList.size > 4
            showMoreButton.visibility = if (moreThanFourItems) View.VISIBLE else View.GONE

            // Rows at index 0 to 3 go into the main container and the rest into the additional
            // one, so a list of 6 puts 4 rows up front and 2 behind the show-more button shown
            // above.
            availabilityList.forEachIndexed { index, availabilityFromServer ->
                val container =
                    if (index < 4) availabilityContainer else availabilityAdditionalContainer
                AccommodationDetailsFragment.addAvailabilityRowFrom(fragment, container, availabilityFromServer)
            }

            // Booking button
            fragment.detailed?.also {
                // configure returns false when the button is not to be shown. The button is only
                // touched when the fragment already has a detailed object.
                val isButtonHidden = !OoiDetailedBookingButtonView.configure(
                    fragment.requireContext(), it, checkButton, null,
                    View.OnClickListener { fragment.dispatchAction(VerboseAction.OPEN_BOOKING) }
                )
                checkButton.visibility = if (isButtonHidden) View.GONE else View.VISIBLE
            }
        }
    }
}
