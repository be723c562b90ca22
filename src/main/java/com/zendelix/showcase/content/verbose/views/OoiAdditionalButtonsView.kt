/*
 * Builds the extra action buttons shown on the detail screen of one detailed object. bind clears
 * the layout and passes this view to the object through apply, which leads to one of the handle
 * overloads. Each overload adds a divider and a fixed, ordered set of labelled buttons for that
 * object type, and some types add nothing at all. Every button goes through addButtonWithText,
 * which keeps it only if its VerboseAction reports itself available for the object. A click on a
 * button forwards that action to the listener given through setListener, and the view is made
 * visible only when binding added at least one child.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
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
import com.zendelix.showcase.content.SectionListLayout
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.VerboseAction

/**
 * One instance plays two roles: it is the module that bind hands an object to, and the
 * OoiDetailedAction that the object calls back. So the same view both receives the data and
 * renders the buttons.
 */
class OoiAdditionalButtonsView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
    SectionListLayout(context, attrs), OoiDetailedAction, OoiDetailedModule {

    /**
     * Only detailed decides what is shown; oax, glideRequests and formatter are not read here.
     */
    override fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed,
    ) {
        // Clearing first keeps a rebind from stacking a second set of dividers and buttons on top
        // of the previous object's.
        removeAllViews()
        // The detailed object receives this view as its OoiDetailedAction, and the handle overload
        // that runs adds the children.
        detailed.apply(this)
        // This only ever turns visibility on. When no child was added it leaves visibility as it
        // was, for example GONE from an earlier handle(tour) call on a plan tour.
        if (childCount > 0) {
            visibility = View.VISIBLE
        }
    }

// --------------------------------------------------------------------------------------------
// OoiDetailedAction
// --------------------------------------------------------------------------------------------

    override fun handle(region: Region) {
        // addDivider gets the current child count, which right after bind's removeAllViews is
        // normally 0, before any button of this object exists.
        addDivider(childCount)
        // A region gets at most a literature button, and only when OPEN_LITERATURE is available
        // for it.
        addButtonForResourceWithAction(R.string.literature, VerboseAction.OPEN_LITERATURE, region)
    }

    override fun handle(story: Story) {
        addDivider(childCount)
        // A story offers only related content, and only if OPEN_OOIS passes its availability
        // check.
        addRelatedContentButton(story)
    }

    /**
     * Images add neither divider nor button, so childCount can stay 0 and bind then leaves
     * visibility unchanged.
     */
    override fun handle(image: Image) {
        // do nothing
    }

    /**
     * Each button here is guarded twice: its count in stats must be positive, and the action must
     * then pass isAvailableFor. With publishedToursCount of 0 the tours button is skipped even if
     * the action would be available. The divider is added first whether or not any button follows.
     */
    override fun handle(organization: Organization) {
        addDivider(childCount)
        val stats = organization.stats
        if (stats.publishedToursCount > 0) {
            addButtonForResourceWithAction(R.string.tours, VerboseAction.OPEN_ORGANIZATION_TOURS, organization)
        }
        if (stats.publishedListsCount > 0) {
            addButtonForResourceWithAction(R.string.lists, VerboseAction.OPEN_ORGANIZATION_LISTS, organization)
        }
        if (stats.activeAuthorsCount > 0) {
            addButtonForResourceWithAction(R.string.authors, VerboseAction.OPEN_AUTHORS, organization)
        }
        if (stats.publishedConditionsCount > 0) {
            addButtonForResourceWithAction(R.string.currentConditions, VerboseAction.OPEN_ORGANIZATION_CONDITIONS, organization)
        }
        if (stats.publishedLodgingsCount > 0) {
            addButtonForResourceWithAction(R.string.lodgings, VerboseAction.OPEN_LODGINGS, organization)
        }
        if (stats.publishedHutsCount > 0) {
            addButtonForResourceWithAction(R.string.huts, VerboseAction.OPEN_HUTS, organization)
        }
        if (stats.publishedPoisCount > 0) {
            addButtonForResourceWithAction(R.string.sights, VerboseAction.OPEN_POIS, organization)
        }
    }

    /**
     * From here through handle(customPage) these types add no divider and no button.
     */
    override fun handle(knowledgePage: KnowledgePage) {
        // no buttons for these
    }

    override fun handle(user: User) {
        // no buttons for these
    }

    override fun handle(task: Task) {
        // no buttons for these
    }

    override fun handle(basket: Basket) {
        // no buttons for these
    }

    override fun handle(document: Document) {
        // no buttons for these
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        // no buttons for these
    }

    override fun handle(avalancheReport: AvalancheReport) {
        // no buttons for these
    }

    override fun handle(guide: Guide) {
        // no buttons for these
    }

    override fun handle(comment: Comment) {
        // no buttons for these
    }

    override fun handle(landingPage: LandingPage) {
        // no buttons for these
    }

    override fun handle(customPage: CustomPage) {
        // no buttons for these
    }

    /**
     * The order of these calls is the order the buttons appear; any action unavailable for the poi
     * simply leaves a gap-free shorter list.
     */
    override fun handle(poi: Poi) {
        addDivider(childCount)
        addButtonForResourceWithAction(R.string.contact, VerboseAction.OPEN_CONTACT, poi)
        addButtonForResourceWithAction(R.string.details, VerboseAction.OPEN_DETAILS, poi)
        addButtonForResourceWithAction(R.string.gettingThere, VerboseAction.OPEN_GETTING_THERE_MODULE, poi)
        addButtonForResourceWithAction(R.string.poi_tourRecommendations, VerboseAction.OPEN_TOUR_RECOMMENDATIONS, poi)
        addButtonForResourceWithAction(R.string.accessibility, VerboseAction.OPEN_ACCESSIBILITY_REPORT, poi)
    }

    /**
     * A tour carrying Label.PLAN hides the whole view and adds no children. Because bind sets
     * VISIBLE only when children exist, the view stays hidden for such a tour.
     */
    override fun handle(tour: Tour) {
        if (tour.hasLabel(Label.PLAN)) {
            visibility = View.GONE
        } else {
            addDivider(childCount)
            addButtonForResourceWithAction(R.string.elevation_profile_and_way_types, VerboseAction.EXTENDED_ELEVATION_PROFILE, tour)
            addButtonForResourceWithAction(R.string.details, VerboseAction.OPEN_DETAILS, tour)
            addButtonForResourceWithAction(R.string.directions, VerboseAction.OPEN_ROADBOOK, tour)
            addButtonForResourceWithAction(R.string.gettingThere, VerboseAction.OPEN_GETTING_THERE_MODULE, tour)
            addButtonForResourceWithAction(R.string.restStop, VerboseAction.OPEN_REST_STOPS, tour)
            addButtonForResourceWithAction(R.string.literature, VerboseAction.OPEN_LITERATURE, tour)
            addButtonForResourceWithAction(R.string.currentInfos, VerboseAction.OPEN_CURRENT_INFORMATION, tour)
            // Both stage buttons use the same label and differ only in action. Each action is
            // checked on its own, so both, one or neither may appear.
            addButtonForResourceWithAction(R.string.stages, VerboseAction.OPEN_STAGES, tour)
            addButtonForResourceWithAction(R.string.stages, VerboseAction.OPEN_PART_OF_STAGES, tour)
            addButtonForResourceWithAction(R.string.statistics, VerboseAction.OPEN_STATISTICS, tour)
            addButtonForResourceWithAction(R.string.accessibility, VerboseAction.OPEN_ACCESSIBILITY_REPORT, tour)
        }
    }

    /**
     * A track only offers current information.
     */
    override fun handle(track: Track) {
        addDivider(childCount)
        addButtonForResourceWithAction(R.string.currentInfos, VerboseAction.OPEN_CURRENT_INFORMATION, track)
    }

    /**
     * Gastronomy gets the same five candidate buttons, in the same order, as a poi.
     */
    override fun handle(gastronomy: Gastronomy) {
        addDivider(childCount)
        addButtonForResourceWithAction(R.string.contact, VerboseAction.OPEN_CONTACT, gastronomy)
        addButtonForResourceWithAction(R.string.details, VerboseAction.OPEN_DETAILS, gastronomy)
        addButtonForResourceWithAction(R.string.gettingThere, VerboseAction.OPEN_GETTING_THERE_MODULE, gastronomy)
        addButtonForResourceWithAction(R.string.poi_tourRecommendations, VerboseAction.OPEN_TOUR_RECOMMENDATIONS, gastronomy)
        addButtonForResourceWithAction(R.string.accessibility, VerboseAction.OPEN_ACCESSIBILITY_REPORT, gastronomy)
    }

    /**
     * A webcam has no tour recommendations or accessibility entry, only contact, details and
     * getting there.
     */
    override fun handle(webcam: Webcam) {
        addDivider(childCount)
        addButtonForResourceWithAction(R.string.contact, VerboseAction.OPEN_CONTACT, webcam)
        addButtonForResourceWithAction(R.string.details, VerboseAction.OPEN_DETAILS, webcam)
        addButtonForResourceWithAction(R.string.gettingThere, VerboseAction.OPEN_GETTING_THERE_MODULE, webcam)
    }

    /**
     * Related content comes last, after the event's dates button.
     */
    override fun handle(event: Event) {
        addDivider(childCount)
        addButtonForResourceWithAction(R.string.details, VerboseAction.OPEN_DETAILS, event)
        addButtonForResourceWithAction(R.string.gettingThere, VerboseAction.OPEN_GETTING_THERE_MODULE, event)
        addButtonForResourceWithAction(R.string.allDates, VerboseAction.OPEN_ALL_DATES, event)
        addRelatedContentButton(event)
    }

    /**
     * Related content follows the risk and weather buttons.
     */
    override fun handle(condition: Condition) {
        addDivider(childCount)
        addButtonForResourceWithAction(R.string.currentRisks, VerboseAction.OPEN_CURRENT_RISKS, condition)
        addButtonForResourceWithAction(R.string.current_weather, VerboseAction.OPEN_CURRENT_WEATHER, condition)
        addRelatedContentButton(condition)
    }

    /**
     * A facility gets document, task and signpost buttons, with no divider-free case: the divider
     * is always added first.
     */
    override fun handle(facility: Facility) {
        addDivider(childCount)
        addButtonForResourceWithAction(R.string.document, VerboseAction.OPEN_FACILITY_DOCUMENTS, facility)
        addButtonForResourceWithAction(R.string.tasks, VerboseAction.OPEN_TASKS, facility)
        addButtonForResourceWithAction(R.string.signpost, VerboseAction.OPEN_SIGNPOST_DETAILS, facility)
    }

    /**
     * Lodging matches the poi set minus tour recommendations.
     */
    override fun handle(lodging: Lodging) {
        addDivider(childCount)
        addButtonForResourceWithAction(R.string.contact, VerboseAction.OPEN_CONTACT, lodging)
        addButtonForResourceWithAction(R.string.details, VerboseAction.OPEN_DETAILS, lodging)
        addButtonForResourceWithAction(R.string.gettingThere, VerboseAction.OPEN_GETTING_THERE_MODULE, lodging)
        addButtonForResourceWithAction(R.string.accessibility, VerboseAction.OPEN_ACCESSIBILITY_REPORT, lodging)
    }

    /**
     * An offer gets details, getting there and related content.
     */
    override fun handle(offer: Offer) {
        addDivider(childCount)
        addButtonForResourceWithAction(R.string.details, VerboseAction.OPEN_DETAILS, offer)
        addButtonForResourceWithAction(R.string.gettingThere, VerboseAction.OPEN_GETTING_THERE_MODULE, offer)
        addRelatedContentButton(offer)
    }

    /**
     * Literature only offers related content.
     */
    override fun handle(literature: Literature) {
        addDivider(childCount)
        addRelatedContentButton(literature)
    }

    /**
     * Current information here uses the ski-resort action rather than OPEN_CURRENT_INFORMATION,
     * and the details button is labelled theSkiresort.
     */
    override fun handle(skiResort: SkiResort) {
        addDivider(childCount)
        addButtonForResourceWithAction(R.string.currentInfos, VerboseAction.OPEN_SKI_RESORT_CURRENT_INFORMATION, skiResort)
        addButtonForResourceWithAction(R.string.theSkiresort, VerboseAction.OPEN_DETAILS, skiResort)
        addButtonForResourceWithAction(R.string.skipasses, VerboseAction.OPEN_SKIPASSES, skiResort)
        addButtonForResourceWithAction(R.string.skiresort_reststops, VerboseAction.OPEN_SKI_RESORT_REST_STOPS, skiResort)
        addButtonForResourceWithAction(R.string.lodgings, VerboseAction.OPEN_SKI_LODGINGS, skiResort)
        addButtonForResourceWithAction(R.string.accessibility, VerboseAction.OPEN_ACCESSIBILITY_REPORT, skiResort)
        addButtonForResourceWithAction(R.string.gettingThere, VerboseAction.OPEN_GETTING_THERE_MODULE, skiResort)
        addButtonForResourceWithAction(R.string.contact, VerboseAction.OPEN_CONTACT, skiResort)
        addRelatedContentButton(skiResort)
    }

    /**
     * Four buttons send OPEN_DETAILS under different labels, so tapping rules, prizes or terms
     * sends the same action as details; the listener receives only the action, not which label was
     * tapped. If texts is null, the safe calls make all three text checks fail, leaving details
     * and possibly questions.
     */
    override fun handle(challenge: Challenge) {
        addDivider(childCount)
        addButtonForResourceWithAction(R.string.details, VerboseAction.OPEN_DETAILS, challenge)
        if (challenge.texts?.rules != null) {
            addButtonForResourceWithAction(R.string.rules, VerboseAction.OPEN_DETAILS, challenge)
        }
        if (challenge.texts?.prizes != null) {
            addButtonForResourceWithAction(R.string.challenges_prizes, VerboseAction.OPEN_DETAILS, challenge)
        }
        // The questions button depends on allowUserComments, not on any text being present.
        if (challenge.allowUserComments()) {
            addButtonForResourceWithAction(R.string.contribution_questions, VerboseAction.OPEN_QUESTIONS, challenge)
        }
        if (challenge.texts?.terms != null) {
            addButtonForResourceWithAction(R.string.challenge_challengeTerms, VerboseAction.OPEN_DETAILS, challenge)
        }
    }

    /**
     * A hut has the longest list after the ski resort: seven candidates, including transit and
     * access tours.
     */
    override fun handle(hut: Hut) {
        addDivider(childCount)
        addButtonForResourceWithAction(R.string.contact, VerboseAction.OPEN_CONTACT, hut)
        addButtonForResourceWithAction(R.string.details, VerboseAction.OPEN_DETAILS, hut)
        addButtonForResourceWithAction(R.string.gettingThere, VerboseAction.OPEN_GETTING_THERE_MODULE, hut)
        addButtonForResourceWithAction(R.string.nearbyTours, VerboseAction.OPEN_TOUR_RECOMMENDATIONS, hut)
        addButtonForResourceWithAction(R.string.transitionsToFurtherHuts, VerboseAction.OPEN_TRANSIT_TOURS, hut)
        addButtonForResourceWithAction(R.string.access_tours_section_title, VerboseAction.OPEN_ACCESS_TOURS, hut)
        addButtonForResourceWithAction(R.string.accessibility, VerboseAction.OPEN_ACCESSIBILITY_REPORT, hut)
    }

    /**
     * Shared by every type that offers related content, so the label and OPEN_OOIS action stay the
     * same across them.
     */
    private fun addRelatedContentButton(ooiDetailed: OoiDetailed) {
        addButtonForResourceWithAction(R.string.related_content, VerboseAction.OPEN_OOIS, ooiDetailed)
    }

    /**
     * The string resource is resolved through the view's context on each call, before availability
     * is checked.
     */
    private fun addButtonForResourceWithAction(textRes: Int, action: VerboseAction, ooiDetailed: OoiDetailed) {
        addButtonWithText(context.getString(textRes), action, ooiDetailed)
    }

    /**
     * A button is created only when isAvailableFor passes; otherwise nothing is added and no error
     * is raised. The click lambda reads listener when tapped, so a listener set after bind still
     * gets clicks, and with none set a click does nothing.
     */
    private fun addButtonWithText(text: String, action: VerboseAction, ooiDetailed: OoiDetailed) {
        if (action.isAvailableFor(context, ooiDetailed)) {
            addButton(text).setOnClickListener {
                listener?.onAction(action)
            }
        }
    }

// --------------------------------------------------------------------------------------------
// Callback
// --------------------------------------------------------------------------------------------

    private var listener: ActionListener? = null

    /**
     * Only one listener is kept, and it is shared by every button, including those added before
     * this call; a new call replaces the old one.
     */
    override fun setListener(listener: ActionListener) {
        this.listener = listener
    }
}
