/*
 * Shows the header image pager for a detailed object, first as a single image from a preview and
 * later as the full image set once the detailed object is bound. bindOoi stores the preview id and
 * title and draws one image keyed by object id and image id. bind stores the Glide request manager
 * and passes this view to detailed.apply, whose concrete type selects which handle overload runs.
 * Most overloads go through showPrimaryImage, which picks the primary image, loads every image
 * with an optional overlay and sends gallery clicks to the stored ActionListener. Accessibility
 * reports hide the view, users draw nothing, and organizations take their own path with a
 * placeholder and no image key.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import com.zendelix.hohetauern.R
import com.zendelix.formatting.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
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
import com.zendelix.showcase.content.ViewPagerPrimaryImageView
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.VerboseContentUtils
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.framework.animation.TransitionUtils

class OoiPrimaryImageView(
    context: Context,
    attrs: AttributeSet
) : ViewPagerPrimaryImageView(context, attrs),
    OoiDetailedModule,
    OoiDetailedHandler,
    OoiDetailedAction {

    private var ooiId: String? = null
    private var ooiTitle: String? = null

    /**
     * Read only when a click happens, so a listener given to setListener after bind still receives
     * the click. While it is null, clicks do nothing.
     */
    private var listener: ActionListener? = null

    override fun bindOoi(
        glideRequests: GlideRequests,
        ooiId: String,
        ooiTitle: String?,
        ooiType: OoiType,
        imageId: String?,
        location: ApiLocation?
    ) {
        this.ooiId = ooiId
        this.ooiTitle = ooiTitle

        // Users and organizations get no preview image here. Their images, if any, come only from
        // the matching handle overload after bind.
        when (ooiType) {
            OoiType.USER, OoiType.ORGANIZATION -> {
                // Nothing to do for a user or organization.
            }

            else -> {
                // Show the image with the given image id.
                val imageKey = TransitionUtils.buildImageKey(ooiId, imageId)
                // The key is built from the same kind of ids as in showPrimaryImage, so when the
                // preview image id equals the detailed primary image id both calls produce the
                // same key.
                showImage(glideRequests, imageKey, ooiId, ooiTitle, imageId)
            }
        }
    }

    override fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatterFactory: FormatterFactory,
        detailed: OoiDetailed
    ) {
        // This must happen before apply, because every handle path reads glideRequests from this
        // field rather than receiving it as an argument.
        glideRequests.also {
            this.glideRequests = it
        }

        detailed.apply(this)
    }

    private fun showPrimaryImage(detailed: OoiDetailed, overlayResId: Int) {
        // Falls back to the first image when no primary image is set. For example, with
        // primaryImage null and images [a, b] the id is a. If the list is empty too, the id stays
        // null and is still passed on.
        val primaryImageId = detailed.primaryImage?.id ?: detailed.images.firstOrNull()?.id
        // The timestamp is null when meta or its timestamp is missing, and it is passed along with
        // the key either way.
        val timestamp = detailed.meta?.timestamp?.changedByClientAt
        val imageKey = TransitionUtils.buildImageKey(detailed.id, primaryImageId)

        // Hands over the full list from VerboseContentUtils.getImages together with the chosen id
        // and the overlay resource.
        setImagesWithOverlay(
            glideRequests,
            imageKey,
            detailed.id,
            timestamp,
            primaryImageId,
            VerboseContentUtils.getImages(detailed),
            overlayResId
        )

        // The handler is installed only when the gallery action is available for this object.
        // Otherwise itemClickListener is left as it was.
        if (VerboseAction.OPEN_GALLERY.isAvailableFor(context, detailed)) {
            itemClickListener = {
                listener?.onAction(VerboseAction.OPEN_GALLERY)
            }
        }
    }

    override fun handle(tour: Tour) {
        // Only tours can carry an overlay. A tour with the PREMIUM label gets the premium badge
        // drawable, and every other call in this class passes 0.
        showPrimaryImage(tour, if (tour.hasLabel(Label.PREMIUM)) R.drawable.ic_premium_badge_white_trans_200 else 0)
    }

    override fun handle(track: Track) {
        showPrimaryImage(track, 0)
    }

    override fun handle(poi: Poi) {
        showPrimaryImage(poi, 0)
    }

    override fun handle(webcam: Webcam) {
        showPrimaryImage(webcam, 0)
    }

    override fun handle(gastronomy: Gastronomy) {
        showPrimaryImage(gastronomy, 0)
    }

    override fun handle(region: Region) {
        showPrimaryImage(region, 0)
    }

    override fun handle(avalancheReport: AvalancheReport) {
        showPrimaryImage(avalancheReport, 0)
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        // An accessibility report gets no header image, so the whole view is hidden rather than
        // left empty.
        visibility = GONE
    }

    override fun handle(comment: Comment) {
        showPrimaryImage(comment, 0)
    }

    override fun handle(condition: Condition) {
        showPrimaryImage(condition, 0)
    }

    override fun handle(event: Event) {
        showPrimaryImage(event, 0)
    }

    override fun handle(lodging: Lodging) {
        showPrimaryImage(lodging, 0)
    }

    override fun handle(offer: Offer) {
        showPrimaryImage(offer, 0)
    }

    override fun handle(story: Story) {
        showPrimaryImage(story, 0)
    }

    override fun handle(skiResort: SkiResort) {
        showPrimaryImage(skiResort, 0)
    }

    override fun handle(literature: Literature) {
        showPrimaryImage(literature, 0)
    }

    override fun handle(basket: Basket) {
        showPrimaryImage(basket, 0)
    }

    override fun handle(hut: Hut) {
        showPrimaryImage(hut, 0)
    }

    override fun handle(guide: Guide) {
        showPrimaryImage(guide, 0)
    }

    override fun handle(customPage: CustomPage) {
        showPrimaryImage(customPage, 0)
    }

    override fun handle(landingPage: LandingPage) {
        showPrimaryImage(landingPage, 0)
    }

    override fun handle(knowledgePage: KnowledgePage) {
        showPrimaryImage(knowledgePage, 0)
    }

    override fun handle(user: User) {
        // Nothing to do here.
    }

    override fun handle(organization: Organization) {
        // Organizations skip showPrimaryImage: no key, object id or timestamp is passed, and the
        // first image is used directly. The default profile background is set as the error image
        // resource before the images load.
        val image = organization.images.firstOrNull()
        setErrorImageResId(R.drawable.user_profile_background_default)
        setImagesWithOverlay(glideRequests, null, null, null, image?.id, organization.images, 0)

        if (VerboseAction.OPEN_GALLERY.isAvailableFor(context, organization)) {
            // Unlike showPrimaryImage, the click goes on the whole view through setOnClickListener
            // instead of itemClickListener.
            setOnClickListener {
                listener?.onAction(VerboseAction.OPEN_GALLERY)
            }
        }
    }

    override fun handle(facility: Facility) {
        showPrimaryImage(facility, 0)
    }

    override fun handle(task: Task) {
        showPrimaryImage(task, 0)
    }

    override fun handle(image: Image) {
        showPrimaryImage(image, 0)
    }

    override fun handle(document: Document) {
        showPrimaryImage(document, 0)
    }

    override fun handle(challenge: Challenge) {
        showPrimaryImage(challenge, 0)
    }
}
