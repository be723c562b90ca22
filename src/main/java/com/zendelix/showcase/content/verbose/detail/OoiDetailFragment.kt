/*
 * Shows the details of one object: it reads the object's id, optional type and share token from
 * the fragment's arguments, asks a view model to load it, and observes the result. Each non-null
 * result is stored in detailed and handed to the object together with this fragment as its
 * OoiDetailedAction. Every handle overload funnels its concrete type into onDetailedChanged, the
 * single hook for subclasses. The protected add helpers append rows, headers, dividers and an ad
 * view to the vertical container built in onCreateView. The order is onCreate (view model), then
 * onCreateView (views), then onActivityCreated (load), and helpers called before the container
 * exists add nothing.
 */
package com.zendelix.showcase.content.verbose.detail

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.hohetauern.R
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
import com.zendelix.showcase.viewmodel.AvailabilityViewModel
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.content.verbose.views.HeaderDescriptionView
import com.zendelix.showcase.framework.AdMobBanners
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.views.AdMobView
import com.zendelix.showcase.framework.views.StandardButton

/**
 * Open base for detail screens: subclasses get the loading and type dispatch from this class and
 * only need to override onDetailedChanged and build their rows with the helpers.
 */
open class OoiDetailFragment : NavigationRequest(), Observer<OoiDetailed>, OoiDetailedAction {

    /**
     * Scoped to the parent fragment when there is one, so fragments under the same parent get the
     * same AvailabilityViewModel instance through ViewModelProvider.
     */
    protected lateinit var viewModel: AvailabilityViewModel

    /**
     * The current [OoiDetailed].
     */
    var detailed: OoiDetailed? = null
        /**
         * Only this class and subclasses write it; showOoi assigns it before the object is
         * dispatched.
         */
        protected set

    /**
     * Looked up in onCreateView and stays null if the inflated layout has no such view; this class
     * never reads it again.
     */
    protected var actionButton: StandardButton? = null

    /**
     * Target of every add helper; it is null until onCreateView runs, and addView goes through a
     * null-safe call, so views added earlier are dropped.
     */
    protected var containerLayout: LinearLayout? = null

    /**
     * A listener for actions, triggered by children.
     */
    @BaseFragment.ChildListener
    private var listener: ActionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Falls back to this fragment when it is not nested, so getting the view model never needs
        // a parent.
        val host = parentFragment ?: this
        viewModel = ViewModelProvider(host).get(AvailabilityViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_content_module_ooi, inflater, container)

        // The cast is to a nullable type, so a layout without these ids yields null instead of
        // throwing; setupToolbar receives the value as is.
        val toolbar = layoutHolder.findView(R.id.toolbar) as Toolbar?
        actionButton = layoutHolder.findView(R.id.standard_action_button) as StandardButton?

        setupToolbar(toolbar)

        // Must be set before setupContentView and any later add helper, since those append into
        // it.
        containerLayout = layoutHolder.findView(R.id.linear_layout_container) as LinearLayout?

        val view = layoutHolder.rootView
        setupContentView(view)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A parent's arguments win whenever they are non-null, even if they lack an id; this
        // fragment's own arguments are used only when there is no parent or the parent has none.
        val args = parentFragment?.arguments ?: arguments
        // Without an id nothing is loaded and the screen stays empty.
        val id = args?.getString("ooi_id") ?: return
        // Type and share token are optional and passed on as null when absent.
        val type = args.getSerializable("ooi_type") as OoiType?
        val shareToken = args.getString("ooi_share_token")

        // This fragment is the Observer, so each emission arrives in onChanged for as long as the
        // owner returned by lifecycleOwner() is active.
        viewModel.loadOoiDetailed(id, type, shareToken).observe(lifecycleOwner(), this)
    }

    /**
     * A null emission is ignored, which keeps the previously shown object and its views.
     */
    open fun showOoi(ooi: OoiDetailed?) {
        if (ooi == null) {
            return
        }

        // Stored before dispatch so that onDetailedChanged overrides and addAdView can already
        // read detailed.
        this.detailed = ooi
        this.detailed?.apply(this)
    }

    /**
     * Does nothing when no listener is set.
     */
    fun dispatchAction(action: VerboseAction) {
        listener?.onAction(action)
    }

    /**
     * Observer callback for the loaded object; it only delegates to showOoi.
     */
    override fun onChanged(ooi: OoiDetailed?) {
        showOoi(ooi)
    }

    /**
     * Each handle overload receives one concrete type and forwards it unchanged, so subclasses can
     * override a single handle or catch every type in onDetailedChanged.
     */
    override fun handle(tour: Tour) {
        onDetailedChanged(tour)
    }

    override fun handle(track: Track) {
        onDetailedChanged(track)
    }

    override fun handle(poi: Poi) {
        onDetailedChanged(poi)
    }

    override fun handle(webcam: Webcam) {
        onDetailedChanged(webcam)
    }

    override fun handle(gastronomy: Gastronomy) {
        onDetailedChanged(gastronomy)
    }

    override fun handle(region: Region) {
        onDetailedChanged(region)
    }

    override fun handle(avalancheReport: AvalancheReport) {
        onDetailedChanged(avalancheReport)
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        onDetailedChanged(accessibilityReport)
    }

    override fun handle(comment: Comment) {
        onDetailedChanged(comment)
    }

    override fun handle(condition: Condition) {
        onDetailedChanged(condition)
    }

    override fun handle(event: Event) {
        onDetailedChanged(event)
    }

    override fun handle(lodging: Lodging) {
        onDetailedChanged(lodging)
    }

    override fun handle(offer: Offer) {
        onDetailedChanged(offer)
    }

    override fun handle(story: Story) {
        onDetailedChanged(story)
    }

    override fun handle(skiResort: SkiResort) {
        onDetailedChanged(skiResort)
    }

    override fun handle(literature: Literature) {
        onDetailedChanged(literature)
    }

    override fun handle(basket: Basket) {
        onDetailedChanged(basket)
    }

    override fun handle(hut: Hut) {
        onDetailedChanged(hut)
    }

    override fun handle(user: User) {
        onDetailedChanged(user)
    }

    override fun handle(organization: Organization) {
        onDetailedChanged(organization)
    }

    override fun handle(facility: Facility) {
        onDetailedChanged(facility)
    }

    override fun handle(task: Task) {
        onDetailedChanged(task)
    }

    override fun handle(image: Image) {
        onDetailedChanged(image)
    }

    override fun handle(document: Document) {
        onDetailedChanged(document)
    }

    override fun handle(challenge: Challenge) {
        onDetailedChanged(challenge)
    }

    override fun handle(guide: Guide) {
        onDetailedChanged(guide)
    }

    override fun handle(customPage: CustomPage) {
        onDetailedChanged(customPage)
    }

    override fun handle(landingPage: LandingPage) {
        onDetailedChanged(landingPage)
    }

    override fun handle(knowledgePage: KnowledgePage) {
        onDetailedChanged(knowledgePage)
    }

    /**
     * Runs on every non-null emission; the add helpers only append, so an override that builds
     * views adds to whatever the container already holds.
     */
    protected open fun onDetailedChanged(detailed: OoiDetailed) {
        // Default implementation does nothing.
    }

    /**
     * Requires a non-null description and never shows a separator or background.
     */
    protected fun addDescriptionHeader(@StringRes title: Int, description: String): HeaderDescriptionView {
        return addHeaderDescriptionView(title, description)
    }

    protected fun addHeaderDescriptionView(@StringRes title: Int, description: String?, separatorEnabled: Boolean = false): HeaderDescriptionView {
        // A background of 0 means no background is set.
        return addHeaderWithDescription(header = title, shortDescription = null, description = description, backgroundDrawable = 0, separatorEnabled = separatorEnabled)
    }

    protected fun addDescriptionView(
        @StringRes header: Int,
        description: String,
        @DrawableRes backgroundDrawable: Int
    ): HeaderDescriptionView {
        // Like addDescriptionHeader, but with a background and never a separator.
        return addHeaderWithDescription(header, null, description, backgroundDrawable, false)
    }

    /**
     * Adds a [HeaderDescriptionView] with a resource header, description, and optional separator.
     */
    protected fun addHeaderWithDescription(
        @StringRes header: Int,
        shortDescription: String?,
        description: String?,
        @DrawableRes backgroundDrawable: Int,
        separatorEnabled: Boolean
    ): HeaderDescriptionView {
        // Each optional part is applied only when given, so null text and a background of 0 leave
        // the view's own defaults.
        val headerDescriptionView = HeaderDescriptionView(context)
        headerDescriptionView.setHeader(header)

        if (shortDescription != null) {
            headerDescriptionView.setShortDescription(shortDescription)
        }
        if (description != null) {
            headerDescriptionView.setDescription(description)
        }

        // 0 serves as "no drawable", since no valid resource id is 0.
        if (backgroundDrawable != 0) {
            headerDescriptionView.setBackgroundResource(backgroundDrawable)
        }

        headerDescriptionView.setSeparatorEnabled(separatorEnabled)

        // Wraps its content in both directions, unlike addResHeaderView and addHeaderView, which
        // fill the width.
        addViewWithSize(headerDescriptionView, WRAP_CONTENT, WRAP_CONTENT)
        return headerDescriptionView
    }

    /**
     * Adds a [HeaderDescriptionView] with a text header, description, and optional separator.
     */
    protected fun addTextHeaderView(
        header: String?,
        description: String?,
        separatorEnabled: Boolean
    ): HeaderDescriptionView {
        val headerDescriptionView = HeaderDescriptionView(context)

        // A null header leaves the header unset, so this can build a description-only block.
        if (header != null) {
            headerDescriptionView.setHeader(header)
        }

        if (description != null) {
            headerDescriptionView.setDescription(description)
        }

        headerDescriptionView.setSeparatorEnabled(separatorEnabled)

        addViewWithSize(headerDescriptionView, WRAP_CONTENT, WRAP_CONTENT)
        return headerDescriptionView
    }

    /**
     * Adds a [HeaderDescriptionView] with a resource header and optional separator.
     */
    protected fun addResHeaderView(
        @StringRes header: Int,
        @DrawableRes backgroundDrawable: Int = 0,
        separatorEnabled: Boolean = false
    ): HeaderDescriptionView {
        val headerDescriptionView = HeaderDescriptionView(context)
        // Shows only a header, with no description; the view is still returned so callers can fill
        // it further.
        headerDescriptionView.setHeaderText(header, true)

        if (backgroundDrawable != 0) {
            headerDescriptionView.setBackgroundResource(backgroundDrawable)
        }

        headerDescriptionView.applySeparator(separatorEnabled, true)

        // Full container width, so the header and its background span the screen.
        addViewWithSize(headerDescriptionView, MATCH_PARENT, WRAP_CONTENT)
        return headerDescriptionView
    }

    /**
     * Adds a [HeaderDescriptionView] with a text header and optional separator.
     */
    protected fun addHeaderView(
        header: String,
        @DrawableRes backgroundDrawable: Int = 0,
        separatorEnabled: Boolean = false
    ): HeaderDescriptionView {
        val headerDescriptionView = HeaderDescriptionView(context)
        // Same as addResHeaderView, but takes text that is already resolved instead of a string
        // resource.
        headerDescriptionView.setHeaderText(header, true)

        if (backgroundDrawable != 0) {
            headerDescriptionView.setBackgroundResource(backgroundDrawable)
        }

        headerDescriptionView.applySeparator(separatorEnabled, true)

        addViewWithSize(headerDescriptionView, MATCH_PARENT, WRAP_CONTENT)
        return headerDescriptionView
    }

    /**
     * Each added view gets new LinearLayout.LayoutParams, so the order of calls is the order on
     * screen.
     */
    protected fun addViewWithSize(view: View, width: Int, height: Int) {
        containerLayout?.addView(view, LinearLayout.LayoutParams(width, height))
    }

    /**
     * For callers that need margins or weights that plain width and height cannot express.
     */
    protected fun addViewWithParams(view: View, params: ViewGroup.LayoutParams) {
        containerLayout?.addView(view, params)
    }

    protected fun addDivider(): View {
        // requireContext throws if the fragment is not attached, so call this only while it is
        // attached.
        val divider = DividerView(requireContext())
        addViewWithSize(divider, MATCH_PARENT, WRAP_CONTENT)
        return divider
    }

    protected fun addAdView() {
        // Reads detailed, so it gets null when called before showOoi has stored an object.
        val adMobView = AdMobView(requireContext(), detailed)
        val padding = DisplayUtils.dpToPxInt(requireContext(), 20f)
        // Padding only at top and bottom; start and end stay 0.
        adMobView.setPaddingRelative(0, padding, 0, padding)
        addViewWithSize(adMobView, MATCH_PARENT, WRAP_CONTENT)
        // The banner is requested after the view is in the container.
        AdMobBanners.showBanner(this, adMobView)
    }

    fun addKeyValueRow(@StringRes key: Int, value: String) {
        // A plain row: no background, not clickable, no info icon.
        addKeyValueResView(key, value, 0, null, null)
    }

    fun addKeyValueRowWithListener(
        key: String,
        value: String,
        @DrawableRes textDrawable: Int,
        clickListener: View.OnClickListener?
    ) {
        // Takes text that is already resolved and never adds an info icon.
        addKeyValueTextView(key, value, textDrawable, clickListener, null)
    }

    fun addSelectionButton(@StringRes text: Int, @DrawableRes icon: Int): View {
        val selectionButton = SelectionButton(requireContext())
        // The resource is resolved through the button's own resources, which needs no attached
        // fragment.
        selectionButton.text = selectionButton.resources.getString(text)
        selectionButton.setStartImage(icon)

        // Transparent divider, unlike the gray divider of the key-value rows.
        selectionButton.setDividerColor(selectionButton.resources.getDrawable(R.color.oa_transparent))

        addViewWithSize(selectionButton, WRAP_CONTENT, WRAP_CONTENT)
        return selectionButton
    }

    fun addKeyValueResView(
        @StringRes key: Int,
        value: String,
        @DrawableRes resourceId: Int = 0,
        listener: View.OnClickListener? = null,
        infoListener: View.OnClickListener? = null
    ) {
        // getString needs the fragment to be attached.
        addKeyValueTextView(getString(key), value, resourceId, listener, infoListener)
    }

    fun addKeyValueTextView(
            key: String, value: String, @DrawableRes drawable: Int = 0,
            clickListener: View.OnClickListener? = null,
            infoListener: View.OnClickListener? = null
    ) {
        val selectionButton = SelectionButton(requireContext())
        selectionButton.text = key
        selectionButton.subText = value

        selectionButton.setDividerColor(ColorDrawable(ContextCompat.getColor(requireContext(), R.color.oa_gray_divider)))

        // Rows without a listener are made non-clickable; setting a click listener makes a view
        // clickable, which is why only the other branch sets one.
        if (clickListener == null) {
            selectionButton.isClickable = false
        } else {
            selectionButton.setOnClickListener(clickListener)
        }

        if (drawable != 0) {
            selectionButton.setBackgroundResource(drawable)
        }

        // Appends the info icon to the button's first child, which must be a ViewGroup; if it is
        // not, or there is no child, the cast throws.
        if (infoListener != null) {
            (selectionButton.getChildAt(0) as ViewGroup).addView(android.widget.ImageView(requireContext()).apply {
                setImageResource(R.drawable.ic_info_blue_gray_24dp)
                setOnClickListener(infoListener)
            })
        }

        // Added to the container like every other row, so it appears below the views added before
        // it.
        addViewWithSize(selectionButton, MATCH_PARENT, MATCH_PARENT)
    }


    /**
     * A listener for actions, triggered by children.
     */
    interface ActionListener {
        /**
         * Receives every action passed to dispatchAction, in the order they are dispatched.
         */
        fun onAction(action: VerboseAction)
    }
}
