/*
 * Renders the accessibility report of a detailed object into one vertical container, working as a
 * visitor: bind empties the container and passes this view to the object, which calls back the
 * handle overload for its own type. Only the AccessibilityReport overload builds views and makes
 * the module visible; the other overloads do nothing. That overload adds certificate rows, then
 * one collapsible section per non-null impairment through addImpairmentSection, then a prepared-by
 * line with a certification date range. Each section gets an ExpandToggleListener that shares its
 * arrow, hidden content block and leading divider, while icon and report-link taps start
 * activities built by IntentFactory.
 */
package com.zendelix.showcase.content.verbose.views

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.format.FormattedText
import com.zendelix.formatting.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Impairment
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
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.membership.accessibilityIconResIds

/**
 * The layout is inflated in the constructor, so contentContainer is assigned before any bind or
 * handle call can use it.
 */
class OoiAccessibilityView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs), OoiDetailedAction, OoiDetailedModule {
    /**
     * Passed to accessibilityIconResIds so that each impairment section picks its own icon set for
     * the same classification name.
     */
    enum class ImpairmentType {
        WALKINGDISABILITY, HEARINGIMPAIRMENT, VISUALIMPAIRMENT, COGNITIVDISABILITY
    }

    /**
     * Parent of every generated row; bind empties it, so the rows always reflect only the most
     * recent report.
     */
    private lateinit var contentContainer: LinearLayout
    private var listener: ActionListener? = null

    init {
        inflateLayout(context)
    }

    override fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    override fun bind(
        oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed
    ) {
        // clear content
        contentContainer.removeAllViews()
        // Clearing first keeps repeated binds from stacking old rows; apply then calls the handle
        // overload matching the concrete type of detailed.
        detailed.apply(this)
    }

    private fun inflateLayout(context: Context) {
        // With this view as the root, the layout is attached as its children and the returned view
        // is this view, so findViewById searches the inflated content.
        val layout = inflate(context, R.layout.ooi_detailed_module_accessibility_view, this)
        contentContainer = layout.findViewById(R.id.accessibility_content_container)

        // default is gone
        visibility = GONE
    }

    /**
     * Builds in a fixed order: certificate rows, the four impairment sections, then the
     * prepared-by and date-range block.
     */
    override fun handle(accessibilityReport: AccessibilityReport) {
        visibility = VISIBLE
        if (accessibilityReport.certified.certificates.isNotEmpty()) {
            // Each certificate appends its own headline followed by a horizontal row holding its
            // icon and title.
            for (tag in accessibilityReport.certified.certificates) {
                val largePx = DisplayUtils.dpToPxInt(getContext(), 22f)

                // Accessibility Headline
                val headline = TextView(getContext())
                headline.setText(R.string.accessibility)
                headline.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                headline.setTypeface(null, Typeface.BOLD)
                headline.setPadding(0, 0, 0, largePx)
                contentContainer.addView(headline, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

                //icon section
                val accessibilityLayout = LinearLayout(getContext())
                // The LayoutTransition animates any later child changes in this row.
                accessibilityLayout.setLayoutTransition(LayoutTransition())
                accessibilityLayout.setOrientation(LinearLayout.HORIZONTAL)
                accessibilityLayout.setGravity(Gravity.CENTER)
                val icon = ImageView(getContext())
                // The icon is loaded asynchronously from the certificate's iconUrl, so the row can
                // appear before its image.
                OAGlide.with(icon).load(tag.iconUrl).into(icon)
                // A tap opens whatever screen IntentFactory resolves from the certificate tag's
                // name.
                icon.setOnClickListener(IconClickListener(icon, tag))
                val widthLayoutParams = DisplayUtils.dpToPxInt(getContext(), 32f)
                // The icon is fixed at 32dp wide while its height wraps the loaded image.
                accessibilityLayout.addView(icon, widthLayoutParams, ViewGroup.LayoutParams.WRAP_CONTENT)

                val text = TextView(getContext())
                text.setText(tag.title)
                text.setTypeface(null, Typeface.BOLD)
                text.setGravity(Gravity.CENTER_VERTICAL)
                // The 22dp left padding keeps the title clear of the 32dp icon.
                text.setPadding(
                    largePx, 0, 0, 0
                ) // To separate icons from text
                accessibilityLayout.addView(
                    text, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                contentContainer.addView(accessibilityLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            }
        }
        // Each call returns without adding views when its impairment is null, so absent
        // impairments leave no section behind.
        addImpairmentSection(
            accessibilityReport.walkingDisability, R.string.accessibilityReport_walkingDisability, ImpairmentType.WALKINGDISABILITY
        )
        addImpairmentSection(
            accessibilityReport.hearingImpairment, R.string.accessibilityReport_hearingImpairment, ImpairmentType.HEARINGIMPAIRMENT
        )
        addImpairmentSection(
            accessibilityReport.visualImpairment, R.string.accessibilityReport_visualImpairment, ImpairmentType.VISUALIMPAIRMENT
        )
        addImpairmentSection(
            accessibilityReport.cognitiveDisability,
            R.string.accessibilityReport_cognitiveDisability,
            ImpairmentType.COGNITIVDISABILITY
        )


        //Prepared by line
        if (accessibilityReport.certified != null && accessibilityReport.meta?.source?.name?.isNotEmpty() == true) {
            val smallPx = DisplayUtils.dpToPxInt(getContext(), 11f)
            val preparedBy = TextView(getContext())
            preparedBy.setText(
                FormattedText.ofResource(preparedBy.context, R.string.accessibilityReport_prepairedBy)
                    .withFirst(accessibilityReport.meta!!.source!!.name!!).text
            )
            preparedBy.setPadding(0, smallPx, 0, 0)
            contentContainer.addView(preparedBy, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

            //Certification range line
            val labels = FormatterFactory.create(context).createLabels()
            // 131092: show date and year in numeric form
            val to: String = labels.fromMillis(accessibilityReport.certified.to).getLabel(131092)
            // Both dates pass through the same label format; the template receives from first and
            // to second, the reverse of the order in which they are computed.
            val from: String = labels.fromMillis(accessibilityReport.certified.from).getLabel(131092)
            val label = TextView(getContext())
            label.setText(
                FormattedText.ofResource(label.context, R.string.accessibility_certification_fromToText).withFirst(from).withSecond(to).text)
            label.setPadding(0, smallPx, 0, smallPx)
            contentContainer.addView(label, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

            // Separator line at the end
            val divider = View(getContext())
            divider.setBackgroundResource(R.color.oa_gray_divider)
            val dividerHeight = DisplayUtils.dpToPxInt(getContext(), 1f)
            // A 1dp gray line closes the certification block.
            contentContainer.addView(divider, ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight))
        }
    }

    /**
     * Appends an icon row, a tappable headline with an arrow, a leading divider, and a collapsed
     * content block with checkmarked properties, the linked text, an optional full-report link and
     * a trailing divider. A null impairment adds nothing.
     */
    private fun addImpairmentSection(impairment: Impairment?, @StringRes titleRes: Int, type: ImpairmentType) {
        if (impairment == null) {
            return
        }
        val smallPx = DisplayUtils.dpToPxInt(getContext(), 11f)
        val largePx = DisplayUtils.dpToPxInt(getContext(), 22f)
        // Negative value used as left padding on the icon row to shift the icons 14dp to the left
        // of the container edge.
        val offsetPx = -DisplayUtils.dpToPxInt(getContext(), 14f)

        // Icons
        val ids = (Tag.builder().name(impairment.classification).build() as Tag).accessibilityIconResIds(type)
        // The classification is wrapped in a Tag so accessibilityIconResIds can map it, together
        // with type, to drawable ids; every id becomes one icon in this row.
        val iconLayout = LinearLayout(getContext())
        iconLayout.setLayoutTransition(LayoutTransition())
        iconLayout.setOrientation(LinearLayout.HORIZONTAL)
        iconLayout.setGravity(Gravity.START)
        iconLayout.setPadding(offsetPx, 0, 0, largePx)
        contentContainer.addView(iconLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        var i = 0
        for (id in ids) {
            val icon = ImageView(getContext())
            // adjustViewBounds together with the 32dp maximum width and height keeps each icon's
            // aspect ratio inside a 32 by 32 box.
            icon.adjustViewBounds = true
            icon.setMaxWidth(DisplayUtils.dpToPxInt(icon.context, 32f))
            icon.setMaxHeight(DisplayUtils.dpToPxInt(icon.context, 32f))
            icon.setImageResource(id)
            icon.scaleType = ImageView.ScaleType.FIT_CENTER

            // The running index i appends icons in the order the ids were returned.
            iconLayout.addView(icon, i++, layoutParams)
        }

        // headline
        val headlineLayout = LinearLayout(getContext())
        headlineLayout.setLayoutTransition(LayoutTransition())
        headlineLayout.setOrientation(LinearLayout.HORIZONTAL)
        // With a weight sum of 10, zero-width children share the row by weight: the headline takes
        // 8.5 and the arrow 1.5, so on a 400px row they get 340px and 60px.
        headlineLayout.setWeightSum(10f)
        headlineLayout.setPadding(0, 0, 0, smallPx)
        contentContainer.addView(headlineLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        val headline = TextView(getContext())
        headline.setText(titleRes)
        headline.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        headline.setTypeface(null, Typeface.BOLD)
        headlineLayout.addView(headline, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 8.5f))

        val arrow = ImageView(getContext())
        arrow.setImageResource(R.drawable.ic_arrowhead_down_16dp)
        // The arrow cell is 32dp tall and 1.5 weight wide, giving the row a consistent tap target
        // height.
        val params2 = LinearLayout.LayoutParams(0, DisplayUtils.dpToPxInt(getContext(), 32f), 1.5f)
        headlineLayout.addView(arrow, params2)

        // Separator line at the start to separate section
        val divider = View(getContext())
        // This leading divider separates sections while they are collapsed; the toggle hides it
        // while the content block is open.
        divider.setBackgroundResource(R.color.oa_gray_divider)
        val dividerHeight = DisplayUtils.dpToPxInt(getContext(), 1f)
        contentContainer.addView(divider, ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight))

        //Actual Content
        val contentLayout = LinearLayout(getContext())
        contentLayout.setOrientation(LinearLayout.VERTICAL)
        // Sections start collapsed; only the headline click reveals the content block.
        contentLayout.setVisibility(GONE)
        contentContainer.addView(contentLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        //checkmark text
        for (tag in impairment.properties) {
            // One bold checkmarked row per property; an empty property list adds no rows and the
            // content block starts with the text.
            val textView = TextView(getContext())
            textView.setText(tag.title)
            textView.setGravity(Gravity.CENTER_VERTICAL)
            textView.setTypeface(null, Typeface.BOLD)
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_checkmark, 0, 0, 0)
            textView.setCompoundDrawablePadding(DisplayUtils.dpToPxInt(textView.context, 12f))
            textView.setPadding(0, 0, 0, smallPx)
            contentLayout.addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }

        val textView = TextView(getContext())
        // The description goes through TextViewUtils.setTextWithLinks so links inside
        // impairment.text are rendered through that helper.
        TextViewUtils.setTextWithLinks(textView, impairment.text)
        textView.setPadding(0, largePx, 0, smallPx)
        contentLayout.addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        //Report-url
        if (!impairment.reportUrl.isNullOrEmpty()) {
            // Added only when reportUrl is neither null nor empty; the link text template is
            // filled with the same section title resource.
            val url = TextView(getContext())
            val urlText: CharSequence = FormattedText.ofResource(url.context, R.string.accessibilityReport_viewFullReport)
                .withFirstResource(titleRes).text
            url.setText(urlText)
            url.setTextColor(ContextCompat.getColor(url.context, R.color.customer_colors__link))
            url.setPadding(0, 0, 0, largePx)
            // The listener reads impairment.reportUrl at tap time and opens it through
            // IntentFactory.
            url.setOnClickListener(ReportLinkClickListener(url, titleRes, largePx, impairment))
            contentLayout.addView(url, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }

        // Separator line at the end
        val divider2 = View(getContext())
        // This trailing divider sits inside the content block, so it shows only when expanded,
        // taking the place of the hidden leading divider.
        divider2.setBackgroundResource(R.color.oa_gray_divider)
        val dividerHeight2 = DisplayUtils.dpToPxInt(getContext(), 1f)
        contentLayout.addView(divider2, ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight2))

        // Wired last because the listener needs the arrow, the content block and the leading
        // divider, all created above.
        headlineLayout.setOnClickListener(ExpandToggleListener(arrow, contentLayout, divider))
    }

    /**
     * Builds the intent from the certificate tag's name and starts it with the icon's context.
     */
    private class IconClickListener(private val icon: ImageView, private val tag: Tag) : View.OnClickListener {
        override fun onClick(view: View) {
            ContextCompat.startActivity(icon.context, IntentFactory.createIntent(icon.context, tag.name), null)
        }
    }

    /**
     * Opens the impairment's reportUrl through IntentFactory using the link view's context.
     */
    private class ReportLinkClickListener(
        private val url: TextView,
        @StringRes private val titleRes: Int,
        private val largePx: Int,
        private val impairment: Impairment
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            ContextCompat.startActivity(url.context, IntentFactory.createIntent(url.context, impairment.reportUrl), null)
        }
    }

    /**
     * Shares one section's arrow, content block and leading divider so every tap flips that
     * section between collapsed and expanded.
     */
    private class ExpandToggleListener(
        private val arrow: ImageView,
        private val contentLayout: LinearLayout,
        private val divider: View
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            // Rotation is relative, so each tap adds 180 degrees and the arrow alternates between
            // pointing down and up.
            arrow.animate().rotationBy(180f).setInterpolator(LinearInterpolator()).start()
            // Exactly one divider is visible in either state: collapsed shows the leading divider,
            // expanded shows the content with its trailing divider.
            if (contentLayout.visibility == GONE) {
                contentLayout.visibility = VISIBLE
                divider.visibility = GONE
            } else {
                divider.visibility = VISIBLE
                contentLayout.visibility = GONE
            }
        }
    }

    /**
     * This and every following overload leave the container and visibility untouched, so
     * non-report objects add no accessibility content.
     */
    override fun handle(avalancheReport: AvalancheReport) {
        // Not needed
    }

    override fun handle(basket: Basket) {
        // Not needed
    }

    override fun handle(challenge: Challenge) {
        // Not needed
    }

    override fun handle(comment: Comment) {
        // Not needed
    }

    override fun handle(condition: Condition) {
        // Not needed
    }

    override fun handle(customPage: CustomPage) {
        // Not needed
    }

    override fun handle(document: Document) {
        // Not needed
    }

    override fun handle(event: Event) {
        // Not needed
    }

    override fun handle(facility: Facility) {
        // Not needed
    }

    override fun handle(gastronomy: Gastronomy) {
        // Not needed
    }

    override fun handle(guide: Guide) {
        // Not needed
    }

    override fun handle(hut: Hut) {
        // Not needed
    }

    override fun handle(image: Image) {
        // Not needed
    }

    override fun handle(knowledgePage: KnowledgePage) {
        // Not needed
    }

    override fun handle(landingPage: LandingPage) {
        // Not needed
    }

    override fun handle(literature: Literature) {
        // Not needed
    }

    override fun handle(lodging: Lodging) {
        // Not needed
    }

    override fun handle(offer: Offer) {
        // Not needed
    }

    override fun handle(organization: Organization) {
        // Not needed
    }

    override fun handle(poi: Poi) {
        // Not needed
    }

    override fun handle(region: Region) {
        // Not needed
    }

    override fun handle(skiResort: SkiResort) {
        // Not needed
    }

    override fun handle(story: Story) {
        // Not needed
    }

    override fun handle(task: Task) {
        // Not needed
    }

    override fun handle(tour: Tour) {
        // Not needed
    }

    override fun handle(track: Track) {
        // Not needed
    }

    override fun handle(user: User) {
        // Not needed
    }

    override fun handle(webcam: Webcam) {
        // Not needed
    }
}
