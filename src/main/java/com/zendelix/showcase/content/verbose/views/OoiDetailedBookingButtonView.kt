/*
 * Shows a booking button for lodgings, offers and huts when the booking action is available for
 * the object, and keeps itself hidden otherwise. bind passes the view to the detailed object's
 * apply, which calls back the handle overload for that object's type. Only the Lodging, Offer and
 * Hut handlers do work; each goes through bindBookingButton into the shared
 * BookingHelper.configure. configure sets the button's label and click listener and reports
 * whether booking is available, and the view turns visible only on a true result. A click is
 * passed on to the current ActionListener as OPEN_BOOKING.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.Webcam
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.VerboseContentUtils
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.framework.views.StandardButton

class OoiDetailedBookingButtonView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs),
    OoiDetailedAction, OoiDetailedModule {

    /**
     * Both view references are nullable and are filled once by initView; configure accepts nulls
     * and skips whatever is missing.
     */
    private var bookingButton: StandardButton? = null
    private var bookingButtonText: TextView? = null
    /**
     * Read only when the button is clicked, so it can be set before or after bind; with no
     * listener set, a click does nothing.
     */
    private var listener: ActionListener? = null

    init {
        initView(context)
    }

    override fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        // apply(this) calls back the one handle overload matching the object's concrete type, so
        // only Lodging, Offer and Hut can change this view.
        detailed.apply(this)
    }

    private fun initView(context: Context) {
        inflate(context, R.layout.ooi_details_module_booking_button, this)

        bookingButton = findViewById(R.id.ooi_detailed_booking_btn)
        bookingButtonText = findViewById(R.id.ooi_detailed_booking_btn_text)

        // Starts hidden so that objects of other types, or objects without an available booking,
        // take up no space; only bindBookingButton ever makes it visible.
        visibility = View.GONE
    }

    override fun handle(lodging: Lodging) {
        bindBookingButton(lodging)
    }

    override fun handle(offer: Offer) {
        bindBookingButton(offer)
    }

    override fun handle(hut: Hut) {
        bindBookingButton(hut)
    }

    private fun bindBookingButton(detailed: OoiDetailed) {
        // The click lambda reads the listener field when the click happens rather than capturing
        // its current value, so a listener set after binding still gets the OPEN_BOOKING action.
        val shown = BookingHelper.configure(context, detailed, bookingButton, bookingButtonText, View.OnClickListener { listener?.onAction(VerboseAction.OPEN_BOOKING) })

        // A false result leaves visibility as it already is, so a fresh view stays GONE from
        // initView.
        if (shown) {
            visibility = View.VISIBLE
        }
    }

    /// Ignored types
    override fun handle(accessibilityReport: AccessibilityReport) {}

    override fun handle(avalancheReport: AvalancheReport?) {}

    override fun handle(basket: Basket) {}

    override fun handle(challenge: Challenge) {}

    override fun handle(comment: Comment) {}

    override fun handle(condition: Condition) {}

    override fun handle(customPage: CustomPage) {}

    override fun handle(document: Document) {}

    override fun handle(event: Event) {}

    override fun handle(facility: Facility) {}

    override fun handle(gastronomy: Gastronomy) {}

    override fun handle(guide: Guide) {}

    override fun handle(image: Image) {}

    override fun handle(knowledgePage: KnowledgePage) {}

    override fun handle(landingPage: LandingPage) {}

    override fun handle(literature: Literature) {}

    override fun handle(organization: Organization) {}

    override fun handle(poi: Poi) {}

    override fun handle(region: Region) {}

    override fun handle(skiResort: SkiResort) {}

    override fun handle(story: Story) {}

    override fun handle(task: Task) {}

    override fun handle(tour: Tour) {}

    override fun handle(track: Track) {}

    override fun handle(user: User) {}

    override fun handle(webcam: Webcam) {}

    /**
     * Works only on the context, object and views passed to it and keeps no state of its own, so
     * it can be called without an instance of this view.
     */
    companion object BookingHelper {

        /**
         * @return `true` when shown
         */
        fun configure(
            context: Context,
            detailed: OoiDetailed,
            button: StandardButton?,
            view: TextView?,
            listener: View.OnClickListener?
        ): Boolean {
            // Availability is decided entirely by the OPEN_BOOKING action for this object; when it
            // is false, neither the button nor the text view is touched.
            val available = VerboseAction.OPEN_BOOKING.isAvailableFor(context, detailed)

            if (available) {
                val bookingButtonTitle: String?
                val labels = VerboseContentUtils.getBookingLink(detailed)
                bookingButtonTitle = labels.second

                button?.setOnClickListener(listener)
                // A null or empty label falls back to the webpage string; for example, a second
                // value of "" shows the R.string.webpage text, while "Book now" is shown
                // unchanged.
                button?.text =
                    if (bookingButtonTitle.isNullOrEmpty()) context.resources.getString(R.string.webpage) else labels.second

                // Whenever booking is available, the button carries the label and the separate
                // text view is hidden.
                view?.visibility = View.GONE
            }

            // The caller uses this value to decide whether to make the module visible.
            return available
        }
    }
}
