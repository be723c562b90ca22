/*
 * Builds the details page of a hut or lodging as rows in the base page's container. Each new
 * object empties the container and fills it again. The holder, landlord, hours and fee come first,
 * and a hut then gets an availability block. Rows in that block are filled by an observer of the
 * view model's availabilities, and addAvailabilityRowFrom formats each one. canShow accepts the
 * same two types that onDetailedChanged reads, and newInstance sets the page title argument and
 * its slide-in transition.
 */
package com.zendelix.showcase.content.verbose.detail

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.animation.TransitionUtils
import com.zendelix.showcase.framework.views.StandardButton

/**
 * The "details" page: the facts of a hut or lodging (holder, landlord, opening hours, fees) and, for
 * a hut, its availability by date with a booking button.
 */
class AccommodationDetailsFragment : OoiDetailFragment() {

    override fun onDetailedChanged(detailed: OoiDetailed) {
        // Clearing first means that a second object replaces the rows instead of stacking a second
        // copy under the first.
        containerLayout?.removeAllViews()
        // A Hut's holder is tried first, and a Lodging's only when that gives null. Each row below
        // is added only for a non-null value, so a missing club or section leaves no empty row.
        val holder = (detailed as? Hut)?.holderInfo ?: (detailed as? Lodging)?.holderInfo
        holder?.alpineClub?.name?.let { addKeyValueRow(R.string.alpineClub, it) }
        holder?.section?.name?.let { addKeyValueRow(R.string.section, it) }
        val landlord = (detailed as? Hut)?.landlordInfo ?: (detailed as? Lodging)?.landlordInfo
        landlord?.name?.let { addKeyValueRow(R.string.landlord, it) }
        // Blank texts are skipped just like null ones, so no header appears without a body.
        detailed.texts?.businessHours?.takeIf { it.isNotBlank() }?.let { addHeaderDescriptionView(R.string.businessHours, it) }
        detailed.texts?.fee?.takeIf { it.isNotBlank() }?.let { addHeaderDescriptionView(R.string.fee, it) }
        // The availability block is added last, so it sits below all the facts.
        if (detailed is Hut) addAvailability(detailed)
    }

    /**
     * Stacks a title, the first rows (container), the further rows (additional), the show-more
     * button and a check button whose text is not set here. The observer fills them later.
     */
    private fun addAvailability(hut: Hut) {
        val context = requireContext()
        val availabilityLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val container = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // additional starts hidden. The show-more click shows it and hides the button, and nothing
        // here reverses that.
        val additional = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; visibility = GONE }
        val showMore = StandardButton(context).apply { setText(R.string.showMore) }
        val check = StandardButton(context)
        showMore.setOnClickListener { additional.visibility = VISIBLE; showMore.visibility = GONE }
        availabilityLayout.addView(TextView(context).apply { setText(R.string.availability) })
        listOf(container, additional, showMore, check).forEach { availabilityLayout.addView(it) }
        addViewWithSize(availabilityLayout, MATCH_PARENT, WRAP_CONTENT)
        // The observer gets all five views, this fragment and the hut, and it lives as long as
        // lifecycleOwner().
        viewModel.loadAvailabilities(hut.id, hut.type).observe(lifecycleOwner(), AvailabilityObserver<List<Availability>>(
            availabilityLayout, showMore, container, additional, check, this, kotlin.jvm.internal.Ref.ObjectRef<Any>(), hut))
    }

    companion object {
        private const val GONE = android.view.View.GONE
        private const val VISIBLE = android.view.View.VISIBLE

        @JvmStatic
        fun newInstance(context: Context) = AccommodationDetailsFragment().apply {
            // The title's string id is passed under "module_title_id", the same key the other
            // detail pages use.
            arguments = Bundle().apply { putInt("module_title_id", R.string.details) }
            enterTransition = TransitionUtils.createSlideTransition(context, Gravity.END)
        }

        @JvmStatic
        fun canShow(detailed: OoiDetailed) = detailed is Hut || detailed is Lodging

        /** One row: the date and the free places (or "booked out"). */
        @JvmStatic
        fun addAvailabilityRowFrom(fragment: AccommodationDetailsFragment, container: LinearLayout, availability: Availability) {
            val context = fragment.requireContext()
            val free = availability.freeUnits
            // Being booked out wins over any count. An available date with freeUnits 3 shows
            // "date: 3", and one with null freeUnits shows the "available" text.
            val value = if (!availability.isAvailable) context.getString(R.string.bookedOut)
                else free?.toString() ?: context.getString(R.string.available)
            container.addView(TextView(context).apply { text = "${availability.date}: $value" })
        }
    }
}
