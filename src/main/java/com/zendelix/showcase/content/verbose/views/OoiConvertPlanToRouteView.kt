/*
 * Offers a create-route button on a tour's detail page, shown only to the tour's owner. The view
 * starts hidden. bind passes the view to the detail object's apply as an OoiDetailedAction. Of all
 * the handle overloads, only handle(Tour) has a body, so every other type leaves the view hidden.
 * For an owned tour it wires the button to send a request action to the stored ActionListener. It
 * then shows the view only when the convert action reports itself available for that tour.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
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
import com.zendelix.showcase.framework.views.StandardButton

class OoiConvertPlanToRouteView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs),
    OoiDetailedAction, OoiDetailedModule {

    /**
     * Nullable because it is assigned in initViews after inflation; the safe calls below tolerate
     * a layout without this id.
     */
    private var createRouteButton: StandardButton? = null
    /**
     * Read at click time, so a listener set after bind still receives the action; with none set,
     * clicks do nothing.
     */
    private var listener: ActionListener? = null

    init {
        initViews(context)
    }

    override fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    override fun bind(
        oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed
    ) {
        // No handle overload resets visibility, so whatever handle(Tour) decided stays until
        // another tour is handled.
        detailed.apply(this)
    }

    private fun initViews(context: Context) {
        inflate(
            context, R.layout.ooi_detailed_module_convert_plan_to_route, this
        )

        createRouteButton = findViewById(R.id.ooi_detailed_create_route_btn)
        visibility = View.GONE // Hide by default
    }

    /**
     * Ownership is checked first; for someone else's tour the method returns before wiring the
     * button, so the view keeps its default GONE.
     */
    override fun handle(tour: Tour) {
        // Only show this view for the content owner
        val isOwnedContent = RepositoryManager.instance(context).utils().isOwnedContent(tour)
        if (isOwnedContent.not()) return

        // The click sends the REQUEST_CONVERT_PLAN_TO_ROUTE action, while visibility below is
        // decided by CONVERT_PLAN_TO_ROUTE.
        createRouteButton?.setOnClickListener {
            listener?.onAction(VerboseAction.REQUEST_CONVERT_PLAN_TO_ROUTE)
        }

        visibility = if (VerboseAction.CONVERT_PLAN_TO_ROUTE.isAvailableFor(context, tour)) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Every non-tour type does nothing, leaving the view in whatever state it already has.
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
