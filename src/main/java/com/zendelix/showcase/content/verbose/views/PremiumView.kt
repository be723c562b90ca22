/*
 * A ConstraintLayout module that shows a purchase panel for a premium tour or a premium literature
 * item. The panel stays hidden unless in-app purchases are enabled and the user has no access yet.
 * provide() must run first and hand over the fragment and BillingManager; bind() then stores the
 * item and calls refresh(). refresh() decides visibility and which bullet points show, then calls
 * updatePurchaseButton(). That method either links to a shop for the printed book or observes
 * store SKU data and starts login, subscription navigation or an in-app purchase on click. The
 * tourMode flag, toggled by the two switch rows, steers both refresh() and updatePurchaseButton().
 */
package com.zendelix.showcase.content.verbose.views

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.zendelix.format.FormattedText
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.purchase.BillingManager
import com.zendelix.showcase.purchase.PurchaseSettings
import com.zendelix.showcase.purchase.PurchaseViewContract
import com.zendelix.showcase.purchase.Sku
import com.zendelix.showcase.user.UserFeatureGate

/**
 * Allows switching between "tour" mode and "literature" mode. Purchases are handled via [BillingManager].
 */
class PremiumView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs),
    PurchaseViewContract,
    OoiDetailedModule {

    /**
     * Billing manager handed in by provide(); while it is null, bind() and refresh() throw
     * IllegalStateException.
     */
    private var viewModel: BillingManager? = null
    /**
     * Supplies the lifecycle owner for the SKU observer and the host for login and navigation on
     * click; set only by provide().
     */
    private var fragment: BaseFragment? = null

    /**
     * Set by [setDetailed] and shown by [refresh].
     * If not null, when the "unlock" button is clicked, purchase process will be started for this OoiDetailed.
     */
    private var detailed: OoiDetailed? = null
    /**
     * Receives VerboseAction.OPEN_SHOP_URL in printed-book mode; without a listener, that click
     * does nothing.
     */
    private var listener: ActionListener? = null

    /**
     * Starts true; the switch rows flip it and call refresh(). In literature, true shows the tour
     * bundle and store purchase, false shows the printed book and shop link.
     */
    private var tourMode = true

    private var switchLayout: ConstraintLayout? = null
    private var purchaseButton: Button? = null
    private var tourText: TextView? = null
    private var bulletPoint0: TextView? = null
    private var bulletPoint1: TextView? = null
    private var bulletPoint2: TextView? = null
    private var bulletPoint3: TextView? = null
    private var bulletPoint4: TextView? = null
    private var unlockedText: TextView? = null
    private var printText: TextView? = null

    private var switch1Layout: LinearLayout? = null
    private var switch2Layout: LinearLayout? = null

    private var checkmark1: ImageView? = null
    private var checkmark2: ImageView? = null

    /**
     * Runs the inflation during construction, so all view references are looked up before any
     * public method can be called.
     */
    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Inflates the module layout into this view itself, so the findViewById calls below search
        // its children.
        View.inflate(context, R.layout.ooi_details_module_premium, this)

        // Starts hidden; only refresh() or the SKU observer can make the panel visible.
        visibility = GONE

        switchLayout = findViewById(R.id.premium_switch_layout)
        purchaseButton = findViewById(R.id.description_button_purchase)
        tourText = findViewById(R.id.premium_tour_text)
        bulletPoint0 = findViewById(R.id.premium_bulletpoint_0)
        bulletPoint1 = findViewById(R.id.premium_bulletpoint_1)
        bulletPoint2 = findViewById(R.id.premium_bulletpoint_2)
        bulletPoint3 = findViewById(R.id.premium_bulletpoint_3)
        bulletPoint4 = findViewById(R.id.premium_bulletpoint_4)
        unlockedText = findViewById(R.id.premium_unlocked)
        printText = findViewById(R.id.premium_print_text)

        checkmark1 = findViewById(R.id.checkmark1)
        checkmark2 = findViewById(R.id.checkmark2)
        // A single ShapeDrawable is built and set as the background of both checkmarks. Any later
        // change to its paint or bounds shows on both icons.
        val oval = ShapeDrawable(OvalShape())
        // The oval takes its intrinsic size from checkmark1's max height and width; checkmark2
        // shares the same drawable, so it gets that size too.
        checkmark1?.let { oval.intrinsicHeight = it.maxHeight }
        checkmark1?.let { oval.intrinsicWidth = it.maxWidth }
        val paint = oval.paint
        paint.color = ContextCompat.getColor(context, R.color.customer_colors__group_b)
        checkmark1?.background = oval
        checkmark2?.background = oval
        // Tints the checkmark icons with the group text colour so they stand out against the oval
        // in the group colour.
        checkmark1?.setColorFilter(
            ContextCompat.getColor(
                context, R.color.customer_colors__group_b_text))
        checkmark2?.setColorFilter(
            ContextCompat.getColor(
                context, R.color.customer_colors__group_b_text))

        // When clicking on this view, switch to "tour" mode.
        switch1Layout = findViewById(R.id.premium_switch_1)
        switch1Layout?.setOnClickListener { enableTourMode() }

        // When clicking on this view, switch to "literature" mode.
        switch2Layout = findViewById(R.id.premium_switch_2)
        switch2Layout?.setOnClickListener { enableLiteratureMode() }

    }

    /**
     * Switching mode re-runs the whole refresh(), which also rebuilds the purchase button for the
     * new mode.
     */
    private fun enableLiteratureMode() {
        tourMode = false
        refresh()
    }

    private fun enableTourMode() {
        tourMode = true
        refresh()
    }

    /**
     * Must be called right after the view is created and before bind(); both refresh() and
     * updatePurchaseButton() depend on these two references.
     */
    override fun provide(fragment: BaseFragment, viewModel: BillingManager) {
        this.fragment = fragment
        this.viewModel = viewModel
    }

    /**
     * Sets the client listener
     */
    override fun setListener(listener: ActionListener) {
        this.listener = listener
    }

    /**
     * Sets the OoiDetailed used to fill the Layout content.
     */
    override fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed,
    ) {
        // Fails early so a missing provide() call is reported at bind time, not later inside a
        // click or an observer.
        if (viewModel == null || fragment == null) {
            throw IllegalStateException("BillingView#provide() not called. Should be called directly after the view is created")
        }

        this.detailed = detailed
        // Each bind replaces the shown item and redraws the panel for the current tourMode.
        refresh()
    }

    /**
     * Hides the panel first and makes it visible only in two cases: a Tour the user cannot access,
     * or a Literature item labelled PREMIUM that the user cannot access. A null item, purchases
     * disabled by resource, or any other case leaves it hidden.
     */
    private fun refresh() {
        if (viewModel == null || fragment == null) {
            throw IllegalStateException("BillingView#provide() not called. Should be called directly after the view is created")
        }
        visibility = GONE

        val detailed = detailed
        if (detailed != null) {
            // In-app purchases are enabled for this build?
            if (!resources.getBoolean(R.bool.in_app_purchases__enabled)) {
                return
            }
            if (detailed is Tour) {
                // A missing meta, premium or isUserAccess counts as not premium. Only isUserAccess
                // == false gives true; for example, isUserAccess = true gives false and the panel
                // stays hidden.
                val isTourPremium = detailed.meta?.premium?.isUserAccess?.not() ?: false
                if (isTourPremium) {
                    visibility = VISIBLE
                    // A tour has no mode switch, tour count or saving line, so these are hidden
                    // and bullets 1 to 3 keep their layout state.
                    switchLayout?.visibility = GONE
                    bulletPoint0?.visibility = GONE
                    bulletPoint4?.visibility = GONE

                    // Tour: Show price only
                    updatePurchaseButton(detailed)
                    // Returns so a Tour that is not premium falls through to the Literature check
                    // below, which a Tour never passes.
                    return
                }
            }

            // Premium literature the user has no access to yet
            if (detailed is Literature) {
                val literature = detailed as Literature
                // Kotlin's elvis binds tighter than &&, so the false default applies only to the
                // access check, and the PREMIUM label is required as well.
                val isLiteraturePremium =
                    literature.hasLabel(Label.PREMIUM) && literature.meta?.premium?.isUserAccess?.not() ?: false
                if (isLiteraturePremium) {
                    visibility = VISIBLE

                    tourText?.visibility = GONE
                    // Bundle mode: shows the tour count, bullets 1 to 3, an optional saving line,
                    // and the first checkmark.
                    if (tourMode) {
                        val context = context

                        bulletPoint0?.text = FormattedText
                            .createResource(context, R.string.purchase_online_tourAmount)
                            .withValue(literature.oois.size.toString())
                            .text
                        bulletPoint0?.visibility = VISIBLE
                        bulletPoint1?.visibility = VISIBLE
                        bulletPoint2?.visibility = VISIBLE
                        bulletPoint3?.visibility = VISIBLE
                        val premiumPrice: Double? = literature.meta?.premium?.price
                        val singlePrice: Double? = literature.priceInfo?.price
                        // The saving line appears only when both the premium price and the single
                        // price are known.
                        if (premiumPrice != null && singlePrice != null) {
                            // The saving is the percentage by which the premium price undercuts
                            // the single price, truncated by toInt(). For example, premium 15.0
                            // and single 20.0 give (1 − 0.75) × 100 = 25; premium 10.0 and single
                            // 30.0 give 66.67, shown as 66.
                            val saving =
                                ((1.0 - premiumPrice.toDouble() / singlePrice.toDouble()) * 100).toInt()
                            bulletPoint4?.text = FormattedText
                                .createResource(context, R.string.purchase_online_saving)
                                .withValue(saving.toString())
                                .text
                            bulletPoint4?.visibility = VISIBLE
                        } else {
                            bulletPoint4?.visibility = GONE
                        }
                        checkmark1?.visibility = VISIBLE
                        checkmark2?.visibility = INVISIBLE
                        printText?.visibility = GONE
                    } else {
                        bulletPoint0?.visibility = GONE
                        bulletPoint1?.visibility = GONE
                        bulletPoint2?.visibility = GONE
                        bulletPoint3?.visibility = GONE
                        bulletPoint4?.visibility = GONE
                        checkmark1?.visibility = INVISIBLE
                        checkmark2?.visibility = VISIBLE
                        val isbn: String? = literature.isbn
                        // Without an ISBN, printText is not changed here and keeps whatever
                        // visibility it had before.
                        if (isbn != null) {
                            printText?.text = FormattedText
                                .createResource(
                                    context,
                                    R.string.isbn_label)
                                .withValue(isbn)
                                .text
                            printText?.visibility = VISIBLE
                        }
                    }
                    // Literature: Show "either book" or "only one tour"
                    // always: Show price
                    updatePurchaseButton(detailed)
                }
            }
        }
    }

    /**
     * Resets the button to the error-price text and disables it, so it stays that way whenever no
     * price or SKU can be found.
     */
    private fun updatePurchaseButton(b: OoiDetailed) {
        val detailed = b
        purchaseButton?.text = context.getString(R.string.error_price)
        purchaseButton?.isEnabled = false

        // Literature mode: Show price for paper version
        val isLiteratureMode = detailed.type === OoiType.LITERATURE && detailed is Literature
        // Printed-book path: uses the item's own price info and the shop URL action instead of the
        // billing store.
        if (isLiteratureMode && !tourMode) {
            val priceInfoText: String? = (detailed as Literature).priceInfo?.priceText
            // Enabled only when a price text exists and the OPEN_SHOP_URL action is available for
            // this item.
            purchaseButton?.isEnabled =
            priceInfoText != null && VerboseAction.OPEN_SHOP_URL.isAvailableFor(context, detailed)
            val buttonText: CharSequence = if (priceInfoText != null) {
                FormattedText
                    .createResource(context, R.string.printed_book_price)
                    .withValue(priceInfoText)
                    .text
            } else {
                context.getString(R.string.error_price)
            }
            purchaseButton?.text = buttonText
            purchaseButton?.setOnClickListener(OnClickListener { if (listener != null) listener!!.onAction(VerboseAction.OPEN_SHOP_URL) })
        } else {
            // With no SKU for the premium meta, the method returns and the button stays disabled
            // with the error-price text.
            val sku = Sku.fromPriceInfo(
                detailed.meta?.premium
            ) ?: return

            // Store product ID
            val storeId = sku.getStoreId(context)

            // Find out if this is a subscription
            val skuType = sku.getSkuType(context)

            // Required for LiveData observer below
            val lifecycleOwner: LifecycleOwner = fragment?.safeViewLifecycleOwner()
                ?: throw IllegalStateException(
                    "apply(OoiDetailed) called although Fragment viewLifecycle is null")

            // Each emission of SKU data re-checks the purchase setting and rewrites the button.
            // The panel is hidden when purchases are disabled and shown otherwise.
            viewModel?.querySkuData(storeId, skuType)
                ?.observe(lifecycleOwner) { skuData: BillingManager.SkuData? ->
                    if (!PurchaseSettings.arePurchasesEnabled(context)) {
                        visibility = GONE
                        return@observe
                    }

                    // If this was reached, this button is visible
                    visibility = VISIBLE
                    // No SKU data is treated the same as CURRENTLY_NOT_AVAILABLE.
                    val availability = skuData?.availability
                        ?: BillingManager.Availability.CURRENTLY_NOT_AVAILABLE
                    // Prefers the store's price and falls back to the price text in the item's
                    // premium meta.
                    val priceInfoText: String? = (skuData?.price ?: detailed.meta?.premium?.priceText)
                    // The branch order matters: subscription SKUs always get fixed texts with no
                    // price, a missing price gives "unknown", and only then is the price put into
                    // the literature or tour text.
                    val buttonText: CharSequence = when {
                        sku === Sku.SUBSCRIPTION_PRO -> {
                            context.getString(
                                if (isLiteratureMode)
                                    R.string.buyLiterature_pro
                                else
                                    R.string.buyTour_pro)
                        }
                        sku === Sku.SUBSCRIPTION_PRO_PLUS -> {
                            context.getString(
                                if (isLiteratureMode)
                                    R.string.buyLiterature_proPlus
                                else
                                    R.string.buyTour_proPlus)
                        }
                        priceInfoText == null -> {
                            FormattedText
                                .createResource(context, com.zendelix.skyline.R.string.unknown)
                                .text
                        }
                        isLiteratureMode -> {
                            FormattedText
                                .createResource(
                                    context,
                                    R.string.unlock_all_tours_price)
                                .withValue(priceInfoText)
                                .text
                        }
                        else -> {
                            FormattedText
                                .createResource(
                                    context,
                                    R.string.unlock_tour_price)
                                .withValue(priceInfoText)
                                .text
                        }
                    }

                    // USER_NOT_LOGGED_IN keeps the button enabled with the normal text, so a click
                    // can lead to the login prompt.
                    when (availability) {
                        BillingManager.Availability.AVAILABLE -> {
                            purchaseButton?.isEnabled = true
                            purchaseButton?.text = buttonText
                        }
                        BillingManager.Availability.CURRENTLY_NOT_AVAILABLE -> {
                            purchaseButton?.text = context.getString(R.string.error_price)
                            purchaseButton?.isEnabled = false
                        }
                        BillingManager.Availability.NOT_SUPPORTED -> {
                            purchaseButton?.text = context.getString(R.string.not_available)
                            purchaseButton?.isEnabled = false
                        }
                        BillingManager.Availability.USER_NOT_LOGGED_IN -> {
                            purchaseButton?.isEnabled = true
                            purchaseButton?.text = buttonText
                        }
                    }
                }
            // The click listener is set at once, before any SKU data arrives; until AVAILABLE or
            // USER_NOT_LOGGED_IN is reported, the button stays disabled from the reset above.
            purchaseButton?.setOnClickListener(OnClickListener {
                // 1. Require login
                val theFragment = fragment ?: return@OnClickListener
                val activity: Activity = theFragment.activity ?: return@OnClickListener
                // The login check runs at click time: without a user, the community dialog opens.
                // With a user, subscription SKUs go to the community tag screen (the true flag for
                // PRO_PLUS), and any other SKU starts a store purchase for this item's id.
                UserFeatureGate.observeHasUser(theFragment) { hasUser: Boolean ->
                    if (!hasUser) {
                        // Needs login
                        NavigationActions.showCommunityDialog(theFragment, true)
                    } else {
                        // 2. Subscription SKUs
                        when (sku) {
                            Sku.SUBSCRIPTION_PRO -> {
                                NavigationActions.showCommunityTag(theFragment)
                            }
                            Sku.SUBSCRIPTION_PRO_PLUS -> {
                                NavigationActions.showCommunityTag(theFragment, true)
                            }
                            else -> {
                                // 3. Start in-app purchase
                                viewModel?.startPurchase(activity, storeId, skuType,
                                    detailed.getId())
                            }
                        }
                    }
                }
            })
        }
    }
}
