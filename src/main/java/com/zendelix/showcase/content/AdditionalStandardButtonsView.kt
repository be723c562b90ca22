/*
 * Shows a vertical, centered column of extra buttons for an object's detail view, and which
 * buttons appear depends on the object's type. bind clears the column and lets the object dispatch
 * itself back to the matching handle overload through apply. The view is revealed only when some
 * handler added a button. Only the challenge handler adds anything: a leave button whose click
 * forwards a leave request to the listener set through setListener. Outside the layout editor the
 * view starts GONE, so it stays hidden for every other type.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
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
import com.zendelix.showcase.content.challenge.ChallengeFormatter
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.views.OoiDetailedModule
import com.zendelix.showcase.framework.views.StandardButton

class AdditionalStandardButtonsView : LinearLayout, OoiDetailedAction, OoiDetailedModule {

    /**
     * Receives the actions raised by button clicks; it is null until setListener is called, and
     * clicks before then do nothing.
     */
    private var listener: ActionListener? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        orientation = VERTICAL
        gravity = Gravity.CENTER

        // Hidden until bind finds at least one button; the editor preview skips this so the layout
        // stays visible while designing.
        if (!isInEditMode) {
            visibility = GONE
        }
    }

    override fun bind(
        client: OAX,
        requests: GlideRequests,
        formatterFactory: FormatterFactory,
        data: OoiDetailed
    ) {
        // Clears buttons from any earlier bind, so binding the same object again does not stack
        // duplicates.
        removeAllViews()
        // apply calls back one handle overload on this view for the object's concrete type; of
        // these, only handle(Challenge) can add a child.
        data?.let { _data ->
            _data.apply(this)
        }

        // Because the earlier children were removed above, childCount here counts only the buttons
        // created during this bind.
        if (childCount > 0) {
            visibility = VISIBLE
        }
    }

    override fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    /**
     * Creates and appends one button. When secondary is true it uses the link-text theme with a
     * borderless style, otherwise the group-button theme with a colored style.
     */
    private fun createButton(secondary: Boolean): StandardButton {
        val button = StandardButton(
            ContextThemeWrapper(
                context,
                if (secondary) R.style.AppTheme_Base_LinkTextButton else R.style.AppTheme_Base_GroupBButton
            ),
            null,
            if (secondary) com.zendelix.skyline.R.style.Widget_AppCompat_Button_Borderless else com.zendelix.skyline.R.style.Widget_AppCompat_Button_Colored
        )
        button.gravity = Gravity.CENTER
        button.textAlignment = View.TEXT_ALIGNMENT_CENTER
        // The button is appended at the end, so buttons appear in creation order; -1 and -2 are
        // MATCH_PARENT width and WRAP_CONTENT height.
        addView(button, childCount, LinearLayout.LayoutParams(-1, -2))
        return button
    }

    /**
     * Types without extra actions add nothing, which leaves the column empty and hidden.
     */
    override fun handle(event: Event) {
        // empty
    }

    override fun handle(literature: Literature) {
        // empty
    }

    override fun handle(hut: Hut) {
        // empty
    }

    override fun handle(facility: Facility) {
        // empty
    }

    override fun handle(user: User) {
        // empty
    }

    override fun handle(webcam: Webcam) {
        // empty
    }

    override fun handle(image: Image) {
        // empty
    }

    override fun handle(poi: Poi) {
        // empty
    }

    override fun handle(comment: Comment) {
        // empty
    }

    override fun handle(challenge: Challenge) {
        // Leaving is offered only when the user takes part, the challenge is not yet done by
        // ChallengeFormatter's rule, and the challenges flag resource is on. If any of these
        // fails, no button is made.
        if (challenge.challengeParticipant != null && !ChallengeFormatter(context).isDone(challenge) && resources.getBoolean(R.bool.challenges__enabled)) {
            val button = createButton(true)
            button.text = button.resources.getString(R.string.challenges_leavechallenge)
            button.setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View?) {
                    // Availability is checked again on each click, not only at bind time; when it
                    // fails or no listener is set, the click does nothing.
                    if (listener != null && VerboseAction.REQUEST_CHALLENGE_LEAVE.isAvailableFor(button.context, challenge)) {
                        listener?.onAction(VerboseAction.REQUEST_CHALLENGE_LEAVE)
                    }
                }
            })
        }
    }

    override fun handle(tour: Tour) {
        // empty
    }

    override fun handle(document: Document) {
        // empty
    }

    override fun handle(region: Region) {
        // empty
    }

    override fun handle(organization: Organization) {
        // empty
    }

    override fun handle(landingPage: LandingPage) {
        // empty
    }

    override fun handle(guide: Guide) {
        // empty
    }

    override fun handle(customPage: CustomPage) {
        // empty
    }

    override fun handle(basket: Basket) {
        // empty
    }

    override fun handle(offer: Offer) {
        // empty
    }

    override fun handle(task: Task) {
        // empty
    }

    override fun handle(knowledgePage: KnowledgePage) {
        // empty
    }

    override fun handle(track: Track) {
        // empty
    }

    override fun handle(condition: Condition) {
        // empty
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        // empty
    }

    override fun handle(avalancheReport: AvalancheReport) {
        // empty
    }

    override fun handle(skiResort: SkiResort) {
        // empty
    }

    override fun handle(gastronomy: Gastronomy) {
        // empty
    }

    override fun handle(loding: Lodging) {
        // empty
    }

    override fun handle(story: Story) {
        // empty
    }
}
