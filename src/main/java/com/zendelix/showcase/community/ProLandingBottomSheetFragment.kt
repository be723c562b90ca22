/*
 * Shows a pro or pro plus offer, chosen by the integer argument "pro_landing_page", and lets the
 * user buy or change a subscription. onCreateView inflates the layout for that type and must run
 * first, because onActivityCreated looks up views through the stored rootView once the current
 * user arrives. That user callback fills in the claim, advantages and links. It then observes SKU
 * data from the activity-scoped billing model and, on each emission, sets the price, the purchase
 * button state and the benefits link. A button click goes through showPurchaseChoice to a login
 * dialog, a fresh purchase or handleExistingSubscription, and purchaseCallback is told once a
 * store flow has been started.
 */
package com.zendelix.showcase.community

import android.content.DialogInterface
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.format.FormattedText
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ProjectModuleX
import com.zendelix.sdk.objects.ooi.Subscription
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.BillingViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ResourceUtils
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.membership.isProPlusUser
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.ProPurchaseFragment
import com.zendelix.showcase.modules.WebViewModule
import com.zendelix.showcase.purchase.BillingManager
import com.zendelix.showcase.purchase.Plan
import com.zendelix.showcase.purchase.Sku
import com.zendelix.showcase.viewmodel.CurrentUserViewModel

/**
 * Bottom sheet landing page offering the pro or pro plus membership
 *
 */
class ProLandingBottomSheetFragment : BaseFragment(), AlertDialogFragment.OnButtonClickListener {

    /**
     * Nullable; when no listener is set, purchases and subscription changes still start, but
     * nobody is notified.
     */
    @BaseFragment.ChildListener
    private var purchaseCallback: PurchaseCallback? = null

    /**
     * Current user stored in onActivityCreated; showPurchaseChoice and handleExistingSubscription
     * read membership and subscriptions from it, so both see null until that callback has run.
     */
    private var user: User? = null
    /**
     * Typed as BillingManager but obtained as BillingViewModel scoped to the activity, so it
     * outlives this fragment and is shared with the activity's other fragments.
     */
    private lateinit var billingViewModel: BillingManager
    /**
     * Set in onCreateView; every later view lookup goes through it and silently does nothing while
     * it is null.
     */
    private var rootView: View? = null
    /**
     * Read from arguments in onCreateView: 0 selects the pro layout and branch, 1 the pro plus
     * branch. Any other value still inflates the pro plus layout, but onActivityCreated binds only
     * 0 and 1, so other values and null bind nothing.
     */
    private var landingType: Int? = 0

    /**
     * Called by purchase and handleExistingSubscription right after a store flow is launched.
     */
    interface PurchaseCallback {
        fun onPurchased()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        billingViewModel = ViewModelProvider(requireActivity()).get(BillingViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Everything below waits for the current user; rootView is already inflated here because
        // onCreateView runs before onActivityCreated.
        CurrentUserViewModel.forFragment(this).observeOnce(lifecycleHolder) { user ->
            this@ProLandingBottomSheetFragment.user = user

            if (landingType == 0) {
                tintProImage()
                bindLinks()
                TextViewUtils.setTextOrHide(
                    rootView?.findViewById(R.id.landing_pro_claim),
                    resources.getString(R.string.landingpage_pro_box2_footer)
                )
                addAdvantages(rootView?.findViewById(R.id.landing_pro_advantages), false)

                val priceText: TextView? = rootView?.findViewById(R.id.price_text)
                val purchaseButton: StandardButton? = rootView?.findViewById(R.id.button_pro)
                // Each emission rebinds the price, the benefits link and the button, so a later
                // SKU result replaces the state set by an earlier one.
                billingViewModel.querySkuData(Sku.SUBSCRIPTION_PRO.getStoreId(requireContext()), Sku.SUBSCRIPTION_PRO.getSkuType(requireContext()))
                    .observe(lifecycleHolder, Observer { skuData ->
                        bindSeeAllBenefits(currentUser = user, availability = skuData?.availability)
                        priceText?.text = skuData?.price

                        // Existing pro members get a disabled "your membership" button whatever
                        // the availability; the early return skips the availability handling.
                        if (user?.membership?.isProUser() == true) {
                            purchaseButton?.text = getString(R.string.landingpage_pro_button_yourMembership)
                            purchaseButton?.isEnabled = false
                            return@Observer
                        }

                        // A null SKU result counts as not available, so the button is disabled and
                        // shows the price error text.
                        val availability: BillingManager.Availability = skuData?.availability ?: BillingManager.Availability.CURRENTLY_NOT_AVAILABLE
                        when (availability) {
                            // USER_NOT_LOGGED_IN still enables the button; a click with a null
                            // user then leads to the login dialog in showPurchaseChoice.
                            BillingManager.Availability.AVAILABLE, BillingManager.Availability.USER_NOT_LOGGED_IN -> {
                                purchaseButton?.text = getString(R.string.purchase_proMember_none)
                                purchaseButton?.isEnabled = true
                                purchaseButton?.setOnClickListener { showPurchaseChoice(user, false) }
                            }
                            BillingManager.Availability.CURRENTLY_NOT_AVAILABLE,
                            BillingManager.Availability.NOT_SUPPORTED,
                            -> {
                                purchaseButton?.text = getString(R.string.error_price)
                                // The listener is cleared as well as the button disabled, so the
                                // handler bound by an earlier AVAILABLE emission is dropped.
                                purchaseButton?.setOnClickListener(null)
                                purchaseButton?.isEnabled = false
                            }
                        }
                    })

            } else if (landingType == 1) {
                // Same flow as the pro branch, but with the pro plus views, SKU and strings.
                tintProImage()
                bindLinks()
                TextViewUtils.setTextOrHide(
                    rootView?.findViewById(R.id.landing_pro_plus_claim),
                    resources.getString(R.string.landingpage_pro_box3_footer)
                )
                addAdvantages(rootView?.findViewById(R.id.landing_pro_plus_advantages), true)

                val priceText: TextView? = rootView?.findViewById(R.id.price_text)
                val purchaseButton: StandardButton? = rootView?.findViewById(R.id.button_pro_plus)
                billingViewModel.querySkuData(Sku.SUBSCRIPTION_PRO_PLUS.getStoreId(requireContext()), Sku.SUBSCRIPTION_PRO_PLUS.getSkuType(requireContext()))
                    .observe(lifecycleHolder, Observer { skuData ->
                        bindSeeAllBenefits(currentUser = user, availability = skuData?.availability)
                        priceText?.text = skuData?.price

                        // Only pro plus members are blocked here; a plain pro member falls through
                        // and is offered pro plus.
                        if (user?.membership?.isProPlusUser() == true) {
                            purchaseButton?.text = getString(R.string.landingpage_pro_button_yourMembership)
                            purchaseButton?.isEnabled = false
                            return@Observer
                        }

                        val availability: BillingManager.Availability = skuData?.availability ?: BillingManager.Availability.CURRENTLY_NOT_AVAILABLE
                        when (availability) {
                            BillingManager.Availability.AVAILABLE, BillingManager.Availability.USER_NOT_LOGGED_IN -> {
                                purchaseButton?.text = getString(R.string.purchase_proMemberPlus_none)
                                purchaseButton?.isEnabled = true
                                purchaseButton?.setOnClickListener { showPurchaseChoice(user, true) }
                            }
                            BillingManager.Availability.CURRENTLY_NOT_AVAILABLE,
                            BillingManager.Availability.NOT_SUPPORTED,
                            -> {
                                purchaseButton?.text = getString(R.string.error_price)
                                purchaseButton?.setOnClickListener(null)
                                purchaseButton?.isEnabled = false
                            }
                        }
                    })
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // getInt returns 0 when the key is missing, so a bundle without "pro_landing_page" shows
        // the pro page; null arguments leave landingType null.
        landingType = arguments?.getInt("pro_landing_page")

        // Any type other than 0, including null, inflates the pro plus layout.
        rootView = if (landingType == 0) {
            inflater.inflate(R.layout.fragment_pro_landing_bottom_sheet_dialog_pro, container, false)
        } else {
            inflater.inflate(R.layout.fragment_pro_landing_bottom_sheet_dialog_pro_plus, container, false)
        }

        // The background artwork follows the same 0-versus-other rule as the layout.
        rootView?.findViewById<ImageView>(R.id.image_background)?.let {
            OAGlide.with(this)
                .load(if (landingType == 0) R.drawable.pro else R.drawable.pro_plus)
                .into(it)
        }

        return rootView
    }

    /**
     * Builds one white, check-marked TextView per non-blank advantage string and appends it to
     * advantagesLayout; the pro list has two fixed strings plus two looked up by name.
     */
    private fun addAdvantages(advantagesLayout: LinearLayout?, isPlus: Boolean) {
        val advantages = ArrayList<String>()
        if (isPlus) {
            // Pro-Plus
            advantages.add(resources.getString(R.string.community_pro_plus_message_one))
            advantages.add(resources.getString(R.string.community_pro_plus_message_two))
        } else {
            // Pro
            advantages.add(resources.getString(R.string.community_pro_message_one))
            advantages.add(resources.getString(R.string.community_pro_message_two))

            // The extra pro messages are looked up by resource name; each collector appends a
            // non-null result to advantages, and only entries present when the loop below runs are
            // shown.
            ResourceUtils.loadStringResource(requireContext(), "community_pro_message_three", PlusMessageCollector(advantages))
            ResourceUtils.loadStringResource(requireContext(), "community_pro_message_four", ProMessageCollector(advantages))
        }

        // A single tinted checkmark drawable is shared by every advantage row.
        val check = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.ic_checkmark_24dp
        )?.apply {
            // BlendModeColorFilter exists only from API 29 (Q); older devices use the PorterDuff
            // setColorFilter overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                colorFilter = BlendModeColorFilter(Color.WHITE, BlendMode.SRC_ATOP)
            } else {
                setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            }
        }

        // Blank strings produce no row. Each row gets start and end margins from
        // activity_horizontal_margin, a 23dp top margin and 5dp between the icon and the text.
        advantages.filter { !it.isBlank() }.forEach { advantage ->
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.marginStart = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
            params.topMargin = DisplayUtils.dpToPxInt(requireContext(), 23f)
            params.marginEnd = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)

            val textView = TextView(context).apply {
                text = advantage
                compoundDrawablePadding = DisplayUtils.dpToPxInt(requireContext(), 5f)
                layoutParams = params
                setTextColor(ContextCompat.getColor(requireContext(), R.color.oa_white))
                setCompoundDrawablesRelativeWithIntrinsicBounds(check, null, null, null)
            }

            advantagesLayout?.addView(textView)
        }
    }

    /**
     * Routes a purchase button click. A null user leads to the login dialog. An existing pro
     * member goes to handleExistingSubscription, with the chosen SKU as the target and the other
     * as the current one. Everyone else starts a new purchase. The membership check reads the user
     * field, not the parameter.
     */
    private fun showPurchaseChoice(user: User?, isProPlus: Boolean) {
        if (user == null) {
            showLoginDialog(isProPlus)
            return
        }

        if (isProPlus) {
            // Check if already pro
            if (this@ProLandingBottomSheetFragment.user?.membership?.isProUser() == true) {
                handleExistingSubscription(Sku.SUBSCRIPTION_PRO_PLUS, Sku.SUBSCRIPTION_PRO)
            } else {
                purchase(Sku.SUBSCRIPTION_PRO_PLUS)
            }
            return
        } else {
            // Check if already pro
            if (this@ProLandingBottomSheetFragment.user?.membership?.isProUser() == true) {
                handleExistingSubscription(Sku.SUBSCRIPTION_PRO, Sku.SUBSCRIPTION_PRO_PLUS)
            } else {
                purchase(Sku.SUBSCRIPTION_PRO)
            }
            return
        }
    }

    /**
     * Returns without doing anything if the SKU has no plan or the fragment is detached.
     * purchaseCallback is called right after startPurchase returns; nothing here waits for a
     * purchase result.
     */
    fun purchase(product: Sku) {
        val plan = product.plan ?: return
        (activity ?: return).let { activity ->
            billingViewModel.startPurchase(
                activity,
                product.getStoreId(activity),
                product.getSkuType(activity),
                plan.id
            )
            purchaseCallback?.onPurchased()
        }
    }

    /**
     * Takes the first pro or pro plus subscription that is ACTIVE or CANCELLED, and returns
     * silently if there is none or no subscription list. Example: a PRO entry in another status
     * followed by an ACTIVE PRO_PLUS entry selects the PRO_PLUS entry.
     */
    private fun handleExistingSubscription(targetSku: Sku, currentSku: Sku) {
        var subscription: Subscription? = null
        val subscriptions = user?.membership?.subscriptions ?: return
        // First active or cancelled pro / pro plus subscription
        for (currentSubscription in subscriptions) {
            if ((currentSubscription.payedContentId == Plan.PRO_PLUS.id || currentSubscription.payedContentId == Plan.PRO.id) &&
                (currentSubscription.getStatus() == Subscription.Status.ACTIVE || currentSubscription.getStatus() == Subscription.Status.CANCELLED)
            ) {
                subscription = currentSubscription
                break
            }
        }

        // Only a Google Play subscription whose buyPlace equals this app's project id starts a
        // store change. A Play purchase from another place, an Apple purchase or any other
        // platform shows an alert naming buyPlaceDisplayName instead.
        if (subscription != null) {
            if (subscription!!.getPlatform() == Subscription.Platform.GOOGLE_PLAY_BILLING &&
                subscription!!.buyPlace == getString(R.string.app__project_id)
            ) {
                // startSubscriptionPurchase receives the target store id, the current SKU's store
                // id and the target plan id; a target without a plan ends here silently.
                val plan = targetSku.plan ?: return

                (activity ?: return).let { activity ->
                    billingViewModel.startSubscriptionPurchase(
                        activity,
                        targetSku.getStoreId(activity),
                        currentSku.getStoreId(activity),
                        targetSku.getSkuType(activity),
                        plan.id
                    )

                    purchaseCallback?.onPurchased()
                }
            } else if (subscription!!.getPlatform() == Subscription.Platform.GOOGLE_PLAY_BILLING) {
                // These alerts use the class name as tag, so onClick, which reacts only to
                // "ask_to_login_dialog", ignores their buttons.
                showIfAbsent(
                    AlertDialogFragment.builder()
                        .setMessage(FormattedText.ofResource(requireContext(), R.string.alert_upgrade_sub_text_android).withValue(subscription!!.buyPlaceDisplayName).text)
                        .setPositiveButton(getString(R.string.ok))
                        .build(), AlertDialogFragment::class.java.name
                )
            } else if (subscription!!.getPlatform() == Subscription.Platform.APPLE_STORE) {
                showIfAbsent(
                    AlertDialogFragment.builder()
                        .setMessage(FormattedText.ofResource(requireContext(), R.string.alert_upgrade_sub_text_ios).withValue(subscription!!.buyPlaceDisplayName).text)
                        .setPositiveButton(getString(R.string.ok))
                        .build(), AlertDialogFragment::class.java.name
                )
            } else {
                showIfAbsent(
                    AlertDialogFragment.builder()
                        .setMessage(FormattedText.ofResource(requireContext(), R.string.alert_upgrade_sub_text_web).withValue(subscription!!.buyPlaceDisplayName).text)
                        .setPositiveButton(getString(R.string.ok))
                        .build(), AlertDialogFragment::class.java.name
                )
            }
        }
    }

    /**
     * Tints the pro badge image solid white over its own shape.
     */
    private fun tintProImage() {
        rootView?.findViewById<ImageView>(R.id.pro_image)?.let { image ->
            image.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * Both URLs are resolved on click from the project's portal pages and opened in a
     * WebViewModule.
     */
    private fun bindLinks() {
        rootView?.findViewById<TextView>(R.id.first_link)?.let { privacyText ->
            privacyText.setOnClickListener {
                val url = OAX(requireContext()).projectX().portalPageUrl(ProjectModuleX.PortalPage.PRIVACY)
                navigationDelegate.navigate(WebViewModule.newInstance(url), null)
            }
        }

        rootView?.findViewById<TextView>(R.id.second_link)?.let { tacText ->
            tacText.setOnClickListener {
                val url = OAX(requireContext()).projectX().portalPageUrl(ProjectModuleX.PortalPage.TERMS_AND_CONDITIONS)
                navigationDelegate.navigate(WebViewModule.newInstance(url), null)
            }
        }
    }

    /**
     * Called on every SKU emission, so the listener uses the latest availability. A purchasable
     * availability appends userLevel, which is 0 without a user, membership or level, and opens
     * ProPurchaseFragment. Null, CURRENTLY_NOT_AVAILABLE or NOT_SUPPORTED opens the plain pro
     * portal page. Example: level 2 adds userLevel=2.
     */
    private fun bindSeeAllBenefits(currentUser: User?, availability: BillingManager.Availability?) {
        rootView?.findViewById<StandardButton>(R.id.see_all_benefits)?.let { button ->
            button.setOnClickListener {
                var url = OAX(requireContext()).projectX().portalPageUrl(ProjectModuleX.PortalPage.PRO)

                if (availability != null &&
                    availability != BillingManager.Availability.CURRENTLY_NOT_AVAILABLE &&
                    availability != BillingManager.Availability.NOT_SUPPORTED
                ) {
                    val userLevel = currentUser?.membership?.level ?: 0
                    val urlWithQueryParams = Uri.parse(url).buildUpon()
                        .appendQueryParameter("userLevel", userLevel.toString())
                        .build()
                    url = urlWithQueryParams.toString()

                    this@ProLandingBottomSheetFragment.navigationDelegate.navigate(ProPurchaseFragment.newInstance(url), null)
                } else {
                    this@ProLandingBottomSheetFragment.navigationDelegate.navigate(WebViewModule.newInstance(url), null)
                }
            }
        }
    }

    /**
     * Both variants use the tag "ask_to_login_dialog", which onClick matches to act on the answer.
     */
    private fun showLoginDialog(isProPlus: Boolean) {
        if (isProPlus) {
            showIfAbsent(
                AlertDialogFragment.builder()
                    .setTitle(getString(R.string.purchase_proMemberPlus_none))
                    .setMessage(getString(R.string.alert_login_pro_plus_text))
                    .setPositiveButton(getString(R.string.ok))
                    .setNegativeButton(getString(R.string.cancel))
                    .build(), "ask_to_login_dialog"
            )
        } else {
            showIfAbsent(
                AlertDialogFragment.builder()
                    .setTitle(getString(R.string.purchase_proMember_none))
                    .setMessage(getString(R.string.alert_login_pro_text))
                    .setPositiveButton(getString(R.string.ok))
                    .setNegativeButton(getString(R.string.cancel))
                    .build(), "ask_to_login_dialog"
            )
        }
    }

    /**
     * Only the login dialog is handled: it is dismissed for any button, and a positive click opens
     * the community dialog.
     */
    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        if ("ask_to_login_dialog" == fragment.tag) {
            fragment.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                NavigationActions.showCommunityDialog(this)
            }
        }
    }

    companion object {

        /**
         * args should hold the Int "pro_landing_page"; 0 or a missing key shows pro, and 1 shows
         * pro plus.
         */
        @JvmStatic
        fun newInstance(args: Bundle): ProLandingBottomSheetFragment =
            ProLandingBottomSheetFragment().apply {
                arguments = args
            }
    }
}
