/*
 * Shows one knowledge page inside a card and turns the user's taps into callbacks. The fragment
 * arguments carry a parcelable Config and the visibility of the next button. onCreate reads and
 * checks the Config, and onCreateView inflates and caches the views in a busy state with the card
 * hidden. onActivityCreated then observes the view model's load result and passes the page and the
 * user to renderPage. renderPage fills the image and texts and picks a button layout: a custom
 * Config action, a Pro or Pro Plus upgrade button when upgrades are enabled, or no action button.
 * Most taps go to the Listener, but the upgrade buttons navigate directly and record analytics
 * through trackConfigAction.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.core.view.doOnLayout
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.ViewModelProvider
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.Analytics.ImpressionType
import com.zendelix.showcase.viewmodel.KnowledgePageViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.showcase.framework.membership.isProPlusUser
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.navigation.NavigationActions.HelpPage
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.purchase.PurchaseSettings

/**
 * A [KnowledgePageFragment] shows a knowledge page loaded from the backend and offers
 * actions for it.
 */
class KnowledgePageFragment : BaseFragment() {

    /**
     * The fragment does not close itself or run any action on its own; close, action, read-more
     * and next taps are all passed to this callback, and nothing happens while it is null.
     */
    interface Listener {
        fun onClose(fragment: KnowledgePageFragment)
        fun onAction(fragment: KnowledgePageFragment, action: Action)
        fun onReadMore(fragment: KnowledgePageFragment, id: String)
        fun onNext(fragment: KnowledgePageFragment)
    }

    enum class Action {
        OPEN_TOUR_PLANNER,
        LOGIN_WITH_REDIRECT,
        OPEN_PLANS,
        LOGIN,
        OPEN_HUAWEI_SETTINGS,
        BECOME_PRO,
        OPEN_FEATURE,
        OPEN_LINK,
        OPEN_OOI,
        OPEN_LIST,
        CLOSE;

        /**
         * Default button text, used when the Config gives no explicit label; for example,
         * OPEN_LIST with no label shows R.string.showAll. Because this when is used as a value, a
         * new enum constant will not compile until it gets a branch here.
         */
        val labelRes: Int
            get() = when (this) {
                OPEN_PLANS, OPEN_TOUR_PLANNER -> R.string.trynow
                OPEN_LINK, OPEN_OOI -> R.string.open
                LOGIN_WITH_REDIRECT, LOGIN -> R.string.login
                OPEN_HUAWEI_SETTINGS -> R.string.open_settings
                BECOME_PRO -> R.string.purchase_proMember_none
                OPEN_FEATURE -> R.string.start
                OPEN_LIST -> R.string.showAll
                CLOSE -> R.string.ok
            }
    }

    /**
     * Immutable description of which page to show and which optional action to offer.
     * writeToParcel and the Parcel constructor must read and write the fields in the same order:
     * name, action, label, extras.
     */
    class Config : Parcelable {

        /**
         * Parcelable requires a static CREATOR field, and naming the companion object CREATOR
         * provides it.
         */
        companion object CREATOR : Parcelable.Creator<Config> {
            override fun createFromParcel(parcel: Parcel): Config {
                return Config(parcel)
            }

            override fun newArray(size: Int): Array<Config?> {
                return arrayOfNulls(size)
            }
        }

        val name: String
        val action: Action?
        val label: String?
        val extras: Bundle?

        @JvmOverloads
        constructor(name: String, action: Action? = null, label: String? = null, extras: Bundle? = null) {
            this.name = name
            this.action = action
            this.label = label
            this.extras = extras
        }

        /**
         * Lets callers pass a HelpPage, stored as its string value, so trackConfigAction can
         * compare config.name against HelpPage values.
         */
        @JvmOverloads
        constructor(name: HelpPage, action: Action? = null, label: String? = null, extras: Bundle? = null)
                : this(name.value, action, label, extras)

        /**
         * A missing name is read as "", which onCreate then rejects with require. The action is
         * read back as a Serializable enum, and the safe cast turns an absent value into null.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readSerializable() as? Action,
            parcel.readString(),
            parcel.readBundle(Bundle::class.java.classLoader)
        )

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
            parcel.writeSerializable(action)
            parcel.writeString(label)
            parcel.writeBundle(extras)
        }
    }

    /**
     * Created in onCreate, scoped to this fragment, and used later by the reload click and
     * onActivityCreated.
     */
    private lateinit var knowledgePageViewModel: KnowledgePageViewModel

    /**
     * The view references are null until onCreateView runs, and every access uses ?., so calls
     * made before then do nothing.
     */
    private var rootView: View? = null
    private var loadingState: LoadingStateView? = null
    private var dialogContainer: CardView? = null

    private var pageImage: ImageView? = null
    private var titleView: TextView? = null
    private var teaserView: TextView? = null

    private var proButton: StandardButton? = null
    private var nextButton: StandardButton? = null
    private var customButton: StandardButton? = null
    private var buttonSpacer: View? = null

    private var loginBlock: View? = null

    /**
     * The listener is not assigned anywhere in this class, so it depends on whatever the
     * BaseFragment.ChildListener annotation arranges.
     */
    @BaseFragment.ChildListener
    private var listener: Listener? = null

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var config: Config

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        knowledgePageViewModel = ViewModelProvider(this)[KnowledgePageViewModel::class.java]

        val argConfig = arguments?.getParcelable<Config>(ARG_KNOWLEDGE_PAGE_CONFIG)
        // Fails fast with IllegalArgumentException when the fragment was not created through
        // newInstance or another path that sets this argument.
        requireNotNull(argConfig) { "Must not be started without config argument" }
        config = argConfig
        // Also catches the empty name that the Parcel constructor substitutes for a missing
        // string.
        require(argConfig.name.isNotBlank()) { "Must not be started with empty KnowledgePageName" }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A tap on the root view reports onClose in the same way as the close button.
        rootView = inflater.inflate(R.layout.fragment_knowledge_page, container, false).also { rootView ->

            rootView.setOnClickListener { listener?.onClose(this@KnowledgePageFragment) }

            val context = requireContext()
            // On a tablet that is not full-screen, the top padding is removed. renderPage uses the
            // same condition to hide the image.
            if (DeviceUtils.isTablet(context) && !DeviceUtils.isFullscreen(requireActivity())) {
                rootView.setPadding(
                    /* left = */ rootView.paddingLeft,
                    /* top = */ 0,
                    /* right = */ rootView.paddingRight,
                    /* bottom = */ rootView.paddingBottom
                )
            }
        }

        loadingState = rootView?.findViewById(R.id.loading_state)
        // The view starts busy. A reload tap goes back to busy and asks the view model to refresh,
        // and the existing observer handles the new result.
        loadingState?.state = LoadingState.BUSY
        loadingState?.setOnReloadClickListener {
            loadingState?.state = LoadingState.BUSY
            knowledgePageViewModel.refresh()
        }

        dialogContainer = rootView?.findViewById(R.id.knowledge_page_dialog_container)
        // The card stays hidden until the observer in onActivityCreated receives a page.
        dialogContainer?.visibility = View.GONE

        rootView?.findViewById<View>(R.id.knowledge_page_close)?.setOnClickListener {
            listener?.onClose(this)
        }

        pageImage = rootView?.findViewById(R.id.knowledge_page_image)
        titleView = rootView?.findViewById(R.id.knowledge_page_title_text)
        teaserView = rootView?.findViewById(R.id.knowledge_page_teaser_text)

        proButton = rootView?.findViewById(R.id.knowledge_page_pro_action_button)
        nextButton = rootView?.findViewById(R.id.knowledge_page_next_button)
        customButton = rootView?.findViewById(R.id.knowledge_page_custom_action_button)
        buttonSpacer = rootView?.findViewById(R.id.knowledge_page_button_spacer)

        loginBlock = rootView?.findViewById(R.id.knowledge_page_login_block)

        rootView?.findViewById<View>(R.id.knowledge_page_login_button)?.setOnClickListener {
            listener?.onAction(this@KnowledgePageFragment, Action.LOGIN)
        }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observing with viewLifecycleOwner ties updates to the view's life. The result is a pair
        // of page and user, and a null result or null page switches to the error state and leaves
        // the card hidden.
        knowledgePageViewModel.loadKnowledgePage(config.name).observe(viewLifecycleOwner) { result ->

            val knowledgePage = result?.first ?: run {
                loadingState?.state = LoadingState.ERRONEOUS
                return@observe
            }

            loadingState?.state = LoadingState.IDLE
            dialogContainer?.visibility = View.VISIBLE
            renderPage(knowledgePage, result.second)
        }
    }

    private fun renderPage(knowledgePage: KnowledgePageSnippet, user: User?) {

        // Show the image on phones, and on tablets only in full-screen
        pageImage?.let { pageImage ->

            val context = requireContext()
            // Shows the image everywhere except on a tablet that is not full-screen.
            if (!DeviceUtils.isTablet(context) || DeviceUtils.isFullscreen(requireActivity())) {

                // Waits for layout so the width is known, then sets the height to half of it; for
                // example, a width of 1080 gives a height of 540.
                pageImage.doOnLayout { view ->

                    val layoutParams = view.layoutParams
                    layoutParams.height = view.width / 2
                    view.layoutParams = layoutParams

                    // Waits for the next pre-draw so the new height is applied before the image is
                    // requested at the view's exact size.
                    view.doOnPreDraw {
                        OAGlide.with(this)
                            .load(OAImage.builder(knowledgePage.primaryImage.id).width(view.width).height(view.height).build())
                            .into(pageImage)
                    }
                }
            } else {
                pageImage.visibility = View.GONE
            }
        }

        titleView?.text = knowledgePage.teaserTitle

        TextViewUtils.setTrimmedText(teaserView, knowledgePage.teaserText)

        // The read-more button is only ever made visible here; without a page link, it keeps the
        // visibility defined in the layout.
        if (knowledgePage.providesPageLink()) {
            val readMoreButton = rootView?.findViewById<TextView>(R.id.knowledge_page_read_on_button)
            readMoreButton?.let {
                it.visibility = View.VISIBLE
                it.setOnClickListener { listener?.onReadMore(this@KnowledgePageFragment, knowledgePage.id) }
            }
        }

        val action = config.action
        // Label priority: the explicit Config label, then the action's default label, then null.
        // For example, action OPEN_LINK with no label gives getString(R.string.open).
        val label = config.label ?: action?.let { getString(it.labelRes) }

        // Bundle.getInt returns 0 for a missing key, which equals View.VISIBLE. GONE is used only
        // when there are no arguments at all.
        val nextButtonVisibility = arguments?.getInt(ARG_NEXT_BUTTON_VISIBILITY) ?: View.GONE
        nextButton?.visibility = nextButtonVisibility
        // Activated only when the button is visible.
        nextButton?.isActivated = (nextButtonVisibility == View.VISIBLE)
        nextButton?.setOnClickListener {
            listener?.onNext(this@KnowledgePageFragment)
        }

        // The custom-action branch needs both a label and an action. BECOME_PRO is excluded so it
        // goes to the upgrade branch, and a label with no action also falls through.
        if (label != null && action != null && action != Action.BECOME_PRO) {
            loginBlock?.visibility = View.GONE
            proButton?.visibility = View.GONE
            customButton?.visibility = View.VISIBLE
            customButton?.isActivated = true

            setupButton(
                button = customButton,
                enabled = true,
                text = label,
                onClick = { listener?.onAction(this, action) }
            )
        } else if (PurchaseSettings.areProAccountUpgradesEnabled(requireContext())) {

            // Provisionally visible; the final value is computed after the when block below.
            loginBlock?.visibility = View.VISIBLE

            proButton?.isActivated = true

            val membership = user?.membership

            when {
                // Pro case: either the page is labelled PRO or the caller asked for BECOME_PRO.
                // Existing Pro members see a disabled "purchased" button, and everyone else gets a
                // purchase button.
                knowledgePage.hasLabel(Label.PRO) || action == Action.BECOME_PRO -> {
                    if (membership != null && membership.isProUser()) {
                        setupButton(
                            button = proButton,
                            enabled = false,
                            text = getString(R.string.pro_purchased),
                            iconRes = R.drawable.ic_pro_checked_white_24dp
                        )
                    } else {
                        setupButton(
                            button = proButton,
                            enabled = true,
                            text = getString(R.string.purchase_proMember_none),
                            iconRes = R.drawable.ic_pro_white_24dp,
                            onClick = {
                                NavigationActions.showCommunityTag(fragment = this)
                                trackConfigAction()
                            }
                        )
                    }
                }

                // Pro Plus case, with three tiers: Pro Plus members see a disabled button, Pro
                // members are offered an upgrade, and all others are offered a Pro Plus purchase.
                knowledgePage.hasLabel(Label.PRO_PLUS) -> {
                    if (membership != null && membership.isProPlusUser()) {
                        setupButton(
                            button = proButton,
                            enabled = false,
                            text = getString(R.string.pro_purchased),
                            iconRes = R.drawable.ic_pro_checked_white_24dp
                        )
                    } else if (membership != null && membership.isProUser()) {
                        setupButton(
                            button = proButton,
                            enabled = true,
                            text = getString(R.string.payments_upgradeProPlus),
                            iconRes = R.drawable.ic_pro_plus_white_24dp,
                            onClick = {
                                NavigationActions.showCommunityTag(fragment = this, isProPlus = true)
                                trackConfigAction()
                            }
                        )
                    } else {
                        setupButton(
                            button = proButton,
                            enabled = true,
                            text = getString(R.string.purchase_proMemberPlus_none),
                            iconRes = R.drawable.ic_pro_plus_white_24dp,
                            onClick = {
                                NavigationActions.showCommunityTag(fragment = this, isProPlus = true)
                                trackConfigAction()
                            }
                        )
                    }
                }

                else -> {
                    // The page is neither Pro nor Pro Plus, so no upgrade button is shown.
                    setButtonVisible(proButton, false)
                }
            }

            // The login block stays only when there is no user and the page is Pro-related. For
            // example, a null user and a PRO-labelled page give VISIBLE, while a logged-in user
            // always gives GONE.
            loginBlock?.visibility = if (user != null || (
                    !knowledgePage.hasLabel(Label.PRO) && !knowledgePage.hasLabel(
                        Label.PRO_PLUS
                    ) && action != Action.BECOME_PRO
                )
            ) View.GONE else View.VISIBLE
        } else {
            // Upgrades are disabled, so neither the upgrade button nor the login prompt is shown.
            setButtonVisible(proButton, false)
            loginBlock?.visibility = View.GONE
        }
    }

    /**
     * The shared spacer always takes the opposite visibility of the button just changed. Because
     * setupButton shows its button this way, the custom button also hides the spacer.
     */
    private fun setButtonVisible(button: StandardButton?, visible: Boolean) {
        if (visible) {
            button?.visibility = View.VISIBLE
            buttonSpacer?.visibility = View.GONE
        } else {
            button?.visibility = View.GONE
            buttonSpacer?.visibility = View.VISIBLE
        }
    }

    /**
     * An iconRes of 0 means no icon. A null onClick leaves any previously set click listener in
     * place, so disabled "purchased" buttons keep no new handler.
     */
    private fun setupButton(
        button: StandardButton?,
        enabled: Boolean,
        text: String,
        @DrawableRes iconRes: Int = 0,
        onClick: (() -> Unit)? = null
    ) {
        setButtonVisible(button, true)
        button?.isEnabled = enabled
        button?.text = text

        if (iconRes != 0) {
            // Puts the icon at the start and a blank drawable at the end of the button.
            button?.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, R.drawable.ic_blank_spacer_75, 0)
        } else {
            // Clears all compound drawables, so an icon left over from an earlier setup does not
            // remain.
            button?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        if (onClick != null) {
            button?.setOnClickListener { onClick() }
        }
    }

    /**
     * Only the upgrade buttons call this method. Each known page name records both an impression
     * and a tap for its own type, four names record nothing, and any other name is counted as
     * MAP_LAYER_PRO_FEATURE.
     */
    private fun trackConfigAction() {
        if (config.name == HelpPage.SAVE_OFFLINE.value) {
            Analytics.trackImpression(ImpressionType.OFFLINE_DOWNLOAD)
            Analytics.trackImpressionTap(ImpressionType.OFFLINE_DOWNLOAD)
        } else if (config.name == HelpPage.MY_MAP.value) {
            Analytics.trackImpression(ImpressionType.MY_MAP)
            Analytics.trackImpressionTap(ImpressionType.MY_MAP)
        } else if (config.name == HelpPage.CREATE_LIST.value) {
            Analytics.trackImpression(ImpressionType.CREATE_LIST)
            Analytics.trackImpressionTap(ImpressionType.CREATE_LIST)
        } else if (config.name == HelpPage.EXPLORERS_CHOICE.value
            || config.name == HelpPage.NAVIGATION_TUTORIAL_PAGE_1.value
            || config.name == HelpPage.NAVIGATION_TUTORIAL_PAGE_2.value
            || config.name == HelpPage.VERIFIED_PARTNER.value
        ) {
            // Nothing to track
        } else {
            Analytics.trackImpression(ImpressionType.MAP_LAYER_PRO_FEATURE)
            Analytics.trackImpressionTap(ImpressionType.MAP_LAYER_PRO_FEATURE)
        }
    }

    companion object {

        /**
         * These keys tie newInstance to the reads in onCreate and renderPage.
         */
        private const val ARG_KNOWLEDGE_PAGE_CONFIG: String = "config"
        private const val ARG_NEXT_BUTTON_VISIBILITY = "next_button_visibility"

        /**
         * Sets both arguments that onCreate and renderPage read; nextButtonVisibility should be a
         * View visibility constant such as View.VISIBLE or View.GONE.
         */
        @JvmStatic
        fun newInstance(config: Config, nextButtonVisibility: Int): KnowledgePageFragment {
            val fragment = KnowledgePageFragment()
            val args = Bundle()
            args.putParcelable(ARG_KNOWLEDGE_PAGE_CONFIG, config)
            args.putInt(ARG_NEXT_BUTTON_VISIBILITY, nextButtonVisibility)
            fragment.arguments = args
            return fragment
        }
    }
}
