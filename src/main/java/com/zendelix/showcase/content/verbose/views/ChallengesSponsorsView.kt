/*
 * Builds a sponsor block for a challenge detail screen out of views created in code. bind accepts
 * only detailed objects of challenge type, clears earlier children and shared elements, then
 * populateSponsors chooses between two layouts. One sponsor gets a caption, a large logo, a teaser
 * and a name row between two dividers; several sponsors get a caption and one row of logos. Logos
 * and the teaser open the organization through openOrganization, which needs both the listener
 * from setListener and the challenge stored during population. Each logo is recorded by transition
 * name so loadSharedElements can hand the logos to an activity transition.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.request.target.Target
import com.zendelix.formatting.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.framework.animation.TransitionUtils

class ChallengesSponsorsView(context: Context, attrs: AttributeSet) : LinearLayout(
    context, attrs
), OoiDetailedModule, TransitionUtils.SharedElementProvider {

    private var listener: ActionListener? = null
    private var glideRequests: GlideRequests? = null
    /**
     * Set only when the challenge has at least one sponsor; until then openOrganization does
     * nothing.
     */
    private var challenge: Challenge? = null
    /**
     * Collects logo/transition-name pairs as logos are created; it is cleared on each bind, and
     * loadSharedElements drops repeated names.
     */
    private val sharedElements = ArrayList<Pair<View, String>>()

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed
    ) {
        // Both the type tag and the Kotlin type must match; any other object returns here and
        // leaves the current children untouched.
        if (detailed.type !== OoiType.CHALLENGE) {
            return
        }

        if (detailed is Challenge) {

            this.glideRequests = glideRequests

            // Cleanup when old challenge needed new binding
            removeAllViews()
            // Cleared together with the child views so loadSharedElements never returns logos from
            // an earlier binding.
            sharedElements.clear()
            populateSponsors(detailed)
        }
    }

    override fun setListener(newListener: ActionListener) {
        this.listener = newListener
    }

    private fun populateSponsors(challenge: Challenge) {
        // A null or empty sponsor list returns with no views added, which also guarantees at least
        // one sponsor for the width division further down.
        if (challenge.getSponsoredBy().isNullOrEmpty()) {
            return
        }

        this.challenge = challenge
        val padding16dp = DisplayUtils.dpToPxInt(getContext(), 16f)
        val padding06dp = DisplayUtils.dpToPxInt(getContext(), 6f)

        orientation = VERTICAL
        visibility = VISIBLE

        val sponsoredByList = challenge.getSponsoredBy()
        // Exactly one sponsor takes this branch; any count above one takes the else branch.
        if (sponsoredByList != null && sponsoredByList.size == 1) {
            // Just one sponsor - don't make it looks like a list
            val sponsor = challenge.getSponsoredBy()[0]

            addCaption(resources.getString(R.string.sponser_coopWithOurPartner), padding16dp, padding06dp)

            if (sponsor.getPrimaryImage() != null && sponsor.getPrimaryImage()!!.getId() != null) {
                // Twice the standard preview dimension, so the lone logo is larger than the small
                // one in the name row below.
                val previewSize = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size) * 2
                val logo = createLogoView(sponsor, previewSize, true, true)

                addView(logo, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }

            if (sponsor.getTeaserText() != null) {
                addTeaserView(sponsor, padding16dp, padding06dp)
            }

            val dividerView = DividerView(context, false, false)
            // -1 is MATCH_PARENT, so the divider spans the full width; false, false removes both
            // of its margins.
            addView(dividerView, -1, LayoutParams.WRAP_CONTENT)

            // The same sponsor image appears again in this row, so both logos get the same
            // transition name, and loadSharedElements keeps only the large logo added first.
            addSponsorRow(
                sponsor,
                padding16dp,
                padding06dp
            )

            val dividerView2 = DividerView(context, false, false)
            addView(dividerView2, -1, LayoutParams.WRAP_CONTENT)

        } else {
            // Multiple sponsors

            addCaption(resources.getString(R.string.challenges_sponsoredby_multiple), padding16dp, padding06dp)

            // Row with all logos
            val layout = LinearLayout(context)
            layout.orientation = LinearLayout.HORIZONTAL
            layout.setBackgroundColor(ContextCompat.getColor(layout.context, R.color.oa_gray_f3))
            layout.setPadding(0, padding16dp, 0, padding16dp)

            // The screen width is split into twice as many slots as there are sponsors, counting
            // those without an image. For example, 1080 px with 3 sponsors gives 1080 / 6 = 180 px
            // per logo. The early return keeps the divisor above zero.
            val previewSize = resources.displayMetrics.widthPixels / (challenge.getSponsoredBy().size * 2)

            for (sponsor in challenge.getSponsoredBy()) {

                // Sponsors without an image id are skipped because createLogoView reads the id
                // without checking it.
                if (sponsor.getPrimaryImage() == null || sponsor.getPrimaryImage()!!.getId() == null) {
                    continue
                }

                val logo = createLogoView(sponsor, previewSize, true, true)

                layout.addView(
                    logo,
                    LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT
                    )
                )
            }

            // Add logo row
            addView(layout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    private fun addCaption(caption: String, padding: Int, padding06dp: Int) {
        val sponsorText = TextView(context)

        sponsorText.text = caption
        sponsorText.textSize = 14f
        sponsorText.setTextColor(ContextCompat.getColor(sponsorText.context, R.color.oa_gray_6f))

        sponsorText.setPadding(padding, padding06dp, padding, padding06dp)

        addView(sponsorText, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
    }

    private fun addTeaserView(sponsor: OrganizationSnippet, padding: Int, padding06dp: Int) {
        val teaserText = TextView(context)

        teaserText.text = sponsor.getTeaserText()
        teaserText.textSize = 16f
        // The teaser is cut to two lines with an ellipsis at the end, and its 20dp bottom padding
        // separates it from the divider that follows.
        teaserText.maxLines = 2
        teaserText.ellipsize = TextUtils.TruncateAt.END
        teaserText.setBackgroundColor(ContextCompat.getColor(teaserText.context, R.color.oa_gray_f3))
        teaserText.setPadding(padding, 0, padding, DisplayUtils.dpToPxInt(teaserText.context, 20f))

        teaserText.setOnClickListener { openOrganization() }

        addView(teaserText, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
    }

    /**
     * Builds one sponsor logo, starts its Glide load and records it as a shared element. The
     * padding06dp flag sets the gray background, and the padding flag adds 20dp above and below.
     * Callers check the primary image and its id before calling.
     */
    private fun createLogoView(
        sponsor: OrganizationSnippet,
        size: Int,
        padding06dp: Boolean,
        padding: Boolean
    ): ImageView {
        val logo = ImageView(context)
        if (padding06dp) {
            logo.setBackgroundColor(ContextCompat.getColor(logo.context, R.color.oa_gray_f3))
        }

        if (padding) {
            val padding06dp = DisplayUtils.dpToPxInt(logo.context, 20f)
            logo.setPadding(0, padding06dp, 0, DisplayUtils.dpToPxInt(logo.context, 20f))
        }

        val image = sponsor.getPrimaryImage()

        // The transition name comes from the image id alone, so two logos of the same image share
        // a name.
        ViewCompat.setTransitionName(logo, TransitionUtils.buildImageKey(null, image.id))
        // Nothing is loaded while glideRequests is null; bind sets it before populating. The load
        // runs at low priority with alpha kept and ARGB_8888 decoding, and it cross-fades into the
        // view.
        glideRequests?.load(
            OAImage.builder(image.id)
                .alpha(true)
                .maintainAspectWidth(size)
                .build()
        )
            ?.priority(Priority.LOW)
            ?.format(DecodeFormat.PREFER_ARGB_8888)
            ?.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            ?.transition(withCrossFade())
            ?.into(logo)

        logo.setOnClickListener { openOrganization() }

        // Pair equality compares the view as well as the name, and every logo is a new view, so
        // this check lets through entries that share a name. Those duplicates are dropped in
        // loadSharedElements.
        val sharedElement = Pair<View, String>(logo, ViewCompat.getTransitionName(logo)!!)
        if (!sharedElements.contains(sharedElement)) {
            sharedElements.add(sharedElement)
        }

        return logo
    }

    /**
     * Builds a 60dp high horizontal row holding the small logo, when there is one, and the sponsor
     * title, with the theme's selectable item background as touch feedback.
     */
    private fun addSponsorRow(sponsor: OrganizationSnippet, padding: Int, padding16dp: Int) {
        val sponsorLayout = LinearLayout(context)
        sponsorLayout.orientation = LinearLayout.HORIZONTAL

        val typedValue = TypedValue()
        // With resolveRefs set to true, resourceId receives the drawable that is applied on the
        // next line.
        sponsorLayout.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)

        sponsorLayout.setBackgroundResource(typedValue.resourceId)
        sponsorLayout.setPadding(padding, padding16dp, padding, padding16dp)

        val logoSize = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)
        if (sponsor.getPrimaryImage() != null && sponsor.getPrimaryImage()!!.getId() != null) {
            val logo = createLogoView(sponsor, logoSize, false, false)
            val params = LinearLayout.LayoutParams(logoSize, logoSize)
            params.gravity = Gravity.CENTER_VERTICAL
            sponsorLayout.addView(logo, params)
        }

        val name = TextView(context)
        name.text = sponsor.getTitle()
        name.textSize = 16f
        val nameParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        nameParams.gravity = Gravity.CENTER_VERTICAL
        nameParams.setMarginStart(DisplayUtils.dpToPxInt(name.context, 4f))
        sponsorLayout.addView(name, nameParams)

        val sponsorLayoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            DisplayUtils.dpToPxInt(getContext(), 60f)
        )

        addView(sponsorLayout, sponsorLayoutParams)

        setOnClickListener { openOrganization() }
    }

    /**
     * The fields are copied into locals so the null checks can smart-cast them; the action must
     * also be available for the stored challenge.
     */
    private fun openOrganization() {
        val listener = listener
        val challenge = challenge

        if (listener != null && challenge != null && VerboseAction.OPEN_ORGANIZATION.isAvailableFor(getContext(), challenge)) {
            listener.onAction(VerboseAction.OPEN_ORGANIZATION)
        }
    }

    // region SharedElementProvider

    override fun loadSharedElements(vararg extras: Any): List<Pair<View, String>> {
        // Sanitize list from eventual duplicates
        val existingIds = HashSet<String>()
        val sharedElements = ArrayList<Pair<View, String>>()

        // The first pair seen for each transition name wins and creation order is kept, because
        // HashSet.add returns false for a name already seen.
        for (sharedElement in this.sharedElements) {
            if (existingIds.add(sharedElement.second)) {
                sharedElements.add(sharedElement)
            }
        }

        return sharedElements
    }

    // endregion
}
