/*
 * Shows protected-area information for a region: the area size and its lists of restrictions and
 * rules. The constructor inflates the layout, caches its four text views and hides the whole view.
 * bind then passes this view to detailed.apply. Only handle(region) changes anything, and it makes
 * the view visible when the region has protected-area info. Every other object type leaves the
 * view as it is, and the action listener is not kept.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.format.FormattedText
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Restriction
import com.zendelix.sdk.objects.ooi.Tag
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
import com.zendelix.showcase.framework.TextViewUtils

class OoiRestrictionsView(
    context: Context,
    attrs: AttributeSet
) : ConstraintLayout(context, attrs), OoiDetailedModule, OoiDetailedAction {

    /**
     * These are assigned in initViews, which init runs during construction, so they are set before
     * bind or any handle call can read them.
     */
    private lateinit var textArea: TextView
    private lateinit var labelRestrictions: TextView
    private lateinit var textRestrictions: TextView
    private lateinit var textRules: TextView

    init {
        initViews(context)
    }

    /**
     * The listener is dropped because this module raises no actions.
     */
    override fun setListener(listener: ActionListener) {
        // Nothing to do.
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatterFactory: FormatterFactory,
        detailed: OoiDetailed
    ) {
        // Dispatches on the object's concrete type. Only a Region reaches code that changes this
        // view.
        detailed.apply(this)
    }

    private fun initViews(
        context: Context
    ) {
        // Inflates into this layout, so findViewById on the returned view finds the child text
        // views.
        val view = inflate(context, R.layout.ooi_detailed_module_restrictions, this)

        textArea = view.findViewById(R.id.text_area)
        labelRestrictions = view.findViewById(R.id.label_restrictions)
        textRestrictions = view.findViewById(R.id.text_restrictions)
        textRules = view.findViewById(R.id.text_rules)

        // Starts hidden, so a region without protected-area info, or any other object type, shows
        // nothing.
        visibility = View.GONE
    }

    override fun handle(region: Region) {
        // Without protectedAreaInfo nothing changes, and the view keeps its current visibility,
        // which after construction is GONE.
        region.protectedAreaInfo?.also { info ->
            visibility = View.VISIBLE

            // The area line appears only when an area value exists. Otherwise it is hidden, so no
            // empty template shows.
            info.area?.also { area ->
                textArea.visibility = View.VISIBLE
                val template = FormattedText.ofResource(context, R.string.area_with_placeholder)
                // A fresh formatter is created here instead of using the formatterFactory passed
                // to bindDetailed.
                val areaFormatter = FormatterFactory.create(context).createAreaFormatter()
                // The formatted area is inserted into the area_with_placeholder string resource,
                // and only the resulting text is used.
                textArea.text = template.withValue(areaFormatter.setArea(area).format()).text
            } ?: run {
                textArea.visibility = View.GONE
            }

            // The label and both text views are shown or hidden together. If only one list has
            // entries, the other text view is still shown, with an empty string when its list is
            // empty.
            if (info.restrictions.isNullOrEmpty() && info.rules.isNullOrEmpty()) {
                labelRestrictions.visibility = View.GONE
                textRestrictions.visibility = View.GONE
                textRules.visibility = View.GONE
            } else {
                labelRestrictions.visibility = View.VISIBLE
                textRestrictions.visibility = View.VISIBLE
                textRules.visibility = View.VISIBLE

                // Restrictions use joinToString's default separator, so texts A and B become "A,
                // B".
                TextViewUtils.setTextWithLinks(
                    textRestrictions,
                    info.restrictions.joinToString(transform = Restriction::getText)
                )

                // Rules are joined by tag title with <br> between them, so titles X and Y become
                // "X<br>Y". That string is handed to setTextWithLinks as one value.
                TextViewUtils.setTextWithLinks(
                    textRules,
                    info.rules.joinToString(separator = "<br>", transform = Tag::getTitle)
                )
            }
        }
    }

    /**
     * Every type other than Region leaves this view untouched, so it stays hidden after
     * construction.
     */
    override fun handle(tour: Tour) {
        // Ignore.
    }

    override fun handle(track: Track) {
        // Ignore.
    }

    override fun handle(poi: Poi) {
        // Ignore.
    }

    override fun handle(webcam: Webcam) {
        // Ignore.
    }

    override fun handle(gastronomy: Gastronomy) {
        // Ignore.
    }

    override fun handle(avalancheReport: AvalancheReport) {
        // Ignore.
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        // Ignore.
    }

    override fun handle(comment: Comment) {
        // Ignore.
    }

    override fun handle(condition: Condition) {
        // Ignore.
    }

    override fun handle(event: Event) {
        // Ignore.
    }

    override fun handle(story: Story) {
        // Ignore.
    }

    override fun handle(skiResort: SkiResort) {
        // Ignore.
    }

    override fun handle(user: User) {
        // Ignore.
    }

    override fun handle(lodging: Lodging) {
        // Ignore.
    }

    override fun handle(offer: Offer) {
        // Ignore.
    }

    override fun handle(task: Task) {
        // Ignore.
    }

    override fun handle(organization: Organization) {
        // Ignore.
    }

    override fun handle(facility: Facility) {
        // Ignore.
    }

    override fun handle(knowledgePage: KnowledgePage) {
        // Ignore.
    }

    override fun handle(landingPage: LandingPage) {
        // Ignore.
    }

    override fun handle(customPage: CustomPage) {
        // Ignore.
    }

    override fun handle(guide: Guide) {
        // Ignore.
    }

    override fun handle(hut: Hut) {
        // Ignore.
    }

    override fun handle(literature: Literature) {
        // Ignore.
    }

    override fun handle(basket: Basket) {
        // Ignore.
    }

    override fun handle(image: Image) {
        // Ignore.
    }

    override fun handle(challenge: Challenge) {
        // Ignore.
    }

    override fun handle(document: Document) {
        // Ignore.
    }
}
