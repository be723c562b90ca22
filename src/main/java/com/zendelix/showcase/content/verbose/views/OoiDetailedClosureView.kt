/*
 * Shows a clickable closure notice on a tour's detail screen, but only for a closed tour that has
 * at least one condition report. bind hands the view to the object's apply, which calls back the
 * handle overload for that type, and only the Tour handler does any work. That handler either
 * shows the view and attaches a click listener or hides it and removes the listener. A click sends
 * OPEN_CURRENT_INFORMATION to whatever ActionListener is set at that moment.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.CommunityInfo
import com.zendelix.sdk.objects.ooi.OpenState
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
import com.zendelix.showcase.content.verbose.VerboseAction

/**
 * Shows at the top of a tour move to the current info screen.
 * Always gone initially.
 */
class OoiDetailedClosureView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), OoiDetailedAction,
    OoiDetailedModule {

    /**
     * Read only inside the click lambda, so setting it after bind still takes effect; with none
     * set, a click does nothing.
     */
    private var listener: ActionListener? = null
    private lateinit var closureMessage: LinearLayout

    init {
        initView(context)
    }

    override fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        // For any type other than Tour the matching handle does nothing, so the view keeps its
        // current visibility, which is GONE for a fresh view.
        detailed.apply(this)
    }

    private fun initView(context: Context) {
        inflate(context, R.layout.ooi_details_module_closure_view, this)

        closureMessage = findViewById(R.id.closure_message)

        visibility = View.GONE
    }

    /**
     * Both conditions are needed: a CLOSED tour with a conditionCount of 3 is shown, while a
     * CLOSED tour with a count of 0, or an open tour with any count, falls through and is hidden.
     */
    override fun handle(tour: Tour) {
        if (tour.openState == OpenState.CLOSED) {
            val communityInfo: CommunityInfo? = tour.communityInfo
            // A missing communityInfo or a null count is treated as 0, which keeps the notice
            // hidden.
            val conditions = communityInfo?.conditionCount ?: 0

            if (conditions > 0) {
                visibility = View.VISIBLE
                // The click listener is attached only while the notice is visible, so a hidden
                // view cannot trigger the action.
                setOnClickListener { listener?.onAction(VerboseAction.OPEN_CURRENT_INFORMATION) }
                // Returning early skips the reset below, which would otherwise hide the view
                // straight after showing it.
                return
            }
        }
        // Hiding the view and clearing its listener here undoes an earlier bind, so rebinding the
        // view to a tour that no longer qualifies leaves no visible notice and no active click.
        visibility = View.GONE
        setOnClickListener(null)
    }

    /**
     * The remaining object types have no closure notice, so their handlers leave the view
     * unchanged.
     */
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

    override fun handle(hut: Hut) {}

    override fun handle(image: Image) {}

    override fun handle(knowledgePage: KnowledgePage) {}

    override fun handle(landingPage: LandingPage) {}

    override fun handle(literature: Literature) {}

    override fun handle(lodging: Lodging) {}

    override fun handle(offer: Offer) {}

    override fun handle(organization: Organization) {}

    override fun handle(poi: Poi) {}

    override fun handle(region: Region) {}

    override fun handle(skiResort: SkiResort) {}

    override fun handle(story: Story) {}

    override fun handle(task: Task) {}

    override fun handle(track: Track) {}

    override fun handle(user: User) {}

    override fun handle(webcam: Webcam) {}
}
