/*
 * Shows the signed-in user's membership and subscriptions, rebuilding the whole screen each time
 * the current user changes. onCreateView inflates the layout into the binding holder, and
 * onViewCreated observes the user for as long as the view lives. For each non-null user, the
 * subscriptions are split into one highlighted subscription and a list of the rest. The header,
 * badge and upgrade button are set from the highlighted one, one row is added for each of the
 * rest, and parts are hidden when there is nothing to show. setCancelClickListener picks the
 * cancel behaviour by store platform, and create() builds the fragment with its title argument.
 */
package com.zendelix.showcase.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.zendelix.format.FormattedText
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.Subscription
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.viewmodel.CurrentUserViewModel
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.membership.isProPlusUser
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.purchase.Plan
import com.zendelix.showcase.purchase.PurchaseSettings
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Module fragment showing the user's membership and subscription information
 */
class MembershipModuleFragment : NavigationRequest() {

    /**
     * Holds the inflated layout; null until onCreateView runs, and onViewCreated does nothing
     * while it is still null.
     */
    private var binding: LayoutHolder? = null

    /**
     * Looked up from the inflated layout in onCreateView; stays null if the binding is missing.
     */
    private var loadingStateView: LoadingStateView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = LayoutHolder.create(
            R.layout.fragment_membership_module,
            inflater, container
        )

        // The nullable cast lets a null binding pass through as null, but a view with this id that
        // is not a Toolbar throws ClassCastException.
        setupToolbar(binding?.findViewById(R.id.toolbar) as Toolbar?)
        loadingStateView =
            binding?.findViewById(R.id.loading_state) as LoadingStateView?

        setupContentView(binding?.containerView)
        // Returns null when the binding is null, so the fragment then has no view.
        return binding?.containerView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A local non-null copy of the field, so the observer lambda below needs no null checks on
        // the holder.
        val binding = (binding ?: return)

        // The observer is tied to viewLifecycleOwner, so it stops when the view is destroyed and
        // runs again on every new user value. A null user leaves the views as they are.
        CurrentUserViewModel.forFragment(this).observe(viewLifecycleOwner, Observer { user ->
            if (user != null) {
                // Turns parsed payment dates into medium-style dates in the device locale for the
                // rows.
                val dateFormat = SimpleDateFormat.getDateInstance(
                        SimpleDateFormat.MEDIUM, Locale.getDefault()
                )
                // Parses the payment date strings of the subscriptions in UTC, using the pattern
                // described at the parse call below.
                val dateParser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
                dateParser.timeZone = TimeZone.getTimeZone("UTC")

                val moduleIcon = binding.findViewById(R.id.membership_module_badge) as ImageView
                val moduleHeader = binding.findViewById(R.id.membership_module_header) as TextView
                val moduleHeaderText = binding.findViewById(R.id.membership_module_header_text) as TextView
                val moduleUpgradeButton = binding.findViewById(R.id.membership_module_upgrade_button) as StandardButton
                val moduleEditButton = binding.findViewById(R.id.membership_module_edit_button) as StandardButton
                val moduleAdditionalAbos = binding.findViewById(R.id.membership_module_additional_abos) as LinearLayout

                // These views are shown again on every update because step 4 and the end of the
                // callback may have hidden them for an earlier user value.
                moduleIcon.visibility = View.VISIBLE
                moduleEditButton.visibility = View.VISIBLE
                moduleAdditionalAbos.visibility = View.VISIBLE

                // An impression is counted on every non-null user update, not only the first time
                // the view is shown.
                Analytics.trackImpression(Analytics.ImpressionType.SETTINGS)
                // The listener is replaced on each update, so taps always use the latest fragment
                // state.
                moduleUpgradeButton.setOnClickListener {
                    Analytics.trackImpressionTap(Analytics.ImpressionType.SETTINGS)
                    NavigationActions.showCommunityTag(this)
                }

                // SHOW CURRENT ACTIVE SUBSCRIPTION

                var activeSub: Subscription? = null
                // Holds the same payedContentIds as additionalSubs, in the same order, for the
                // skip test at the top of the loop.
                val additionalSubs = ArrayList<Subscription>()
                val additionalSubIds = ArrayList<String>()

                // 1: Go through all active or cancelled subs, and get the highest
                for (s in user.membership?.subscriptions ?: listOf()) {
                    // A subscription whose payedContentId has already been sorted into either
                    // bucket is skipped, unless it is an active entry for a plan with no active
                    // entry yet, so an older ended entry cannot hide the current one.
                    if (s.payedContentId == activeSub?.payedContentId || (s.payedContentId in additionalSubIds &&
                            (s.status != Subscription.Status.ACTIVE || additionalSubs.any { it.payedContentId == s.payedContentId && it.status == Subscription.Status.ACTIVE }))) continue

                    // A subscription can take the highlighted slot only if its payedContentId is
                    // the plan the membership reports: PRO_PLUS when isProPlusUser is true, PRO
                    // when isProUser is true. Everything else goes to the additional list.
                    if ((user.membership != null && user.membership!!.isProPlusUser() && s.payedContentId == Plan.PRO_PLUS.id)
                        || (user.membership != null && user.membership!!.isProUser && s.payedContentId == Plan.PRO.id)
                    ) {
                        // Only ACTIVE or CANCELLED entries can take the slot. Terminated or other
                        // statuses fall through to the additional list.
                        if (s.status == Subscription.Status.ACTIVE || s.status == Subscription.Status.CANCELLED) {
                            if (activeSub != null) {
                                // The ids are Strings, so <= compares them alphabetically, and the
                                // greater id keeps the slot. For example, if the slot holds "b", a
                                // new "a" is listed as additional, while a new "c" takes the slot
                                // and moves "b" to the list. Equal ids were already skipped above.
                                if (s.payedContentId <= activeSub.payedContentId) {
                                    additionalSubs.add(s)
                                    additionalSubIds.add(s.payedContentId)
                                    continue
                                }
                                // The replaced subscription is moved to the additional list so it
                                // still appears on screen.
                                additionalSubs.add(activeSub)
                                additionalSubIds.add(activeSub.payedContentId)
                            }
                            activeSub = s
                            continue
                        }
                    }

                    additionalSubs.add(s)
                    additionalSubIds.add(s.payedContentId)
                }

                // 2: Do UI things for highest sub
                if (activeSub != null) {
                    // The slot can only hold the PRO or PRO_PLUS id, so the else branch is always
                    // PRO_PLUS. Pro offers an upgrade to Pro Plus; Pro Plus hides the upgrade
                    // button.
                    if (Plan.PRO.id == activeSub.payedContentId) {
                        moduleIcon.setImageResource(R.drawable.ic_pro200)
                        moduleUpgradeButton.setText(R.string.payments_upgradeProPlus)

                        moduleHeader.text = FormattedText.of(
                            requireContext(),
                            R.string.payment_membership_status
                        ).withFirstResource(R.string.yourSubscription).withSecondResource(R.string.landingpage_pro_box2_title).text
                    } else {
                        moduleIcon.setImageResource(R.drawable.ic_proplus200)
                        moduleUpgradeButton.visibility = View.GONE

                        moduleHeader.text = FormattedText.of(
                            requireContext(),
                            R.string.payment_membership_status
                        ).withFirstResource(R.string.yourSubscription).withSecondResource(R.string.landingpage_pro_box3_title).text
                    }
                    // With no membership title, or no membership at all, the formatted header is
                    // replaced by the plain heading.
                    if (user.membership?.title == null) moduleHeader.text = resources.getString(R.string.yourSubscription)

                    // The edit button cancels the highlighted subscription in the way its platform
                    // allows.
                    setCancelClickListener(moduleEditButton, activeSub)

                    moduleHeaderText.visibility = View.GONE

                    // A cancelled subscription has nothing left to end, so its edit button is
                    // hidden.
                    if (activeSub.status == Subscription.Status.CANCELLED) {
                        moduleEditButton.visibility = View.GONE
                    }
                }

                // 3: Do UI for additional subs
                val hasAdditionalSubs = additionalSubs.isNotEmpty()
                // Removes the rows from the previous update so they are not added twice.
                moduleAdditionalAbos.removeAllViews()

                for (sub in additionalSubs) {
                    // Inflated without attaching, so the layout params come from the parent, and
                    // then added explicitly.
                    val item = layoutInflater.inflate(R.layout.view_membership_abo, moduleAdditionalAbos, false)
                    moduleAdditionalAbos.addView(item)

                    val date = item.findViewById<TextView>(R.id.abo_date)
                    val order = item.findViewById<TextView>(R.id.abo_order)
                    val title = item.findViewById<TextView>(R.id.abo_subscription)
                    val state = item.findViewById<TextView>(R.id.abo_state)
                    val price = item.findViewById<TextView>(R.id.abo_price)
                    val boughtIn = item.findViewById<TextView>(R.id.abo_bought_in)

                    // The date pattern expects a literal 'Z' suffix, e.g. "2020-01-31T10:00:00Z";
                    // it is parsed in UTC. A missing or non-matching string leaves the date
                    // field unset.
                    val paymentDate = try {
                        sub.paymentDate?.let { dateParser.parse(it) }
                    } catch (e: ParseException) {
                        null
                    }
                    // When there is no date, the date field keeps whatever text the row layout
                    // gives it.
                    paymentDate?.let {
                        date.text = dateFormat.format(it)
                    }
                    order.text = sub.orderId
                    title.text = sub.payedContentTitle

                    // Becomes false for a status that is not handled, which hides the cancel
                    // button below.
                    var stateSet = true
                    val cancelItem = item.findViewById<StandardButton>(R.id.abo_cancel)
                    when (sub.status) {
                        Subscription.Status.ACTIVE -> {
                            state.setText(R.string.active)
                            // Only active rows get a working cancel button.
                            setCancelClickListener(cancelItem, sub)
                        }
                        Subscription.Status.TERMINATED,
                        Subscription.Status.CANCELLED -> {
                            state.setText(R.string.teamActivity_canceled)
                            cancelItem.visibility = View.GONE
                        }
                        else -> {
                            // This text comes from another module's resources.
                            state.setText(com.zendelix.skyline.R.string.unknown)
                            Logger.log(javaClass.name, "Invalid subscription state!")
                            stateSet = false
                        }
                    }
                    // Rows with an unhandled status get no cancel button.
                    if (!stateSet) cancelItem.visibility = View.GONE

                    // A hyphen placeholder is shown when there is no price info or no price text.
                    if (sub.priceInfo?.priceText != null) price.text = sub.priceInfo.priceText else price.text = resources.getString(R.string.no_value_hyphen)
                    // Both a null and an empty buy place show the unknown text.
                    if (!sub.buyPlaceDisplayName.isNullOrEmpty()) boughtIn.text = sub.buyPlaceDisplayName else boughtIn.text = resources.getString(com.zendelix.skyline.R.string.unknown)
                }

                // 4: Hide stuff if nothing is to show
                if (activeSub == null) {
                    // With no highlighted subscription, the badge and edit button are hidden and
                    // the teaser line is shown instead.
                    moduleIcon.visibility = View.GONE
                    moduleEditButton.visibility = View.GONE
                    moduleHeaderText.visibility = View.VISIBLE

                    // Special case for a business level
                    if (user.membership?.businessLevel ?: 0 != 0) {
                        // Elvis binds tighter than !=, so a null membership counts as level 0 and
                        // takes the else branch.
                        moduleHeaderText.setText(R.string.payments_cmsPro_info)
                        moduleUpgradeButton.visibility = View.GONE
                    } else {
                        moduleHeaderText.setText(R.string.teaser_pro_title)
                        moduleUpgradeButton.visibility =
                            if (user.membership != null && user.membership!!.isProUser) View.GONE else View.VISIBLE
                        moduleUpgradeButton.text = resources.getString(R.string.button_upgrade_pro)
                    }

                    // Shows the membership title in the header when there is one, otherwise the
                    // plain membership heading.
                    if (user.membership?.title != null) moduleHeader.text = FormattedText.of(
                        requireContext(),
                        R.string.payment_membership_status
                    ).withFirstResource(R.string.yourMembership).withSecond(user.membership!!.title).text else moduleHeader.text = resources.getString(R.string.yourMembership)
                }

                // Hides the whole list area when no subscription was put in the additional list.
                if (!hasAdditionalSubs) {
                    moduleAdditionalAbos.visibility = View.GONE
                }

                // Set last and always, so the purchase setting decides the enabled state whether
                // or not the button is visible.
                moduleUpgradeButton.isEnabled = PurchaseSettings.areProAccountUpgradesEnabled(requireContext())
            }
        })
    }

    /**
     * Branches on the platform of the subscription: Google Play opens that store's subscription
     * management page through ACTION_VIEW, the Apple store shows a dialog naming buyPlace, and
     * every other platform, or null, shows a web dialog naming buyPlaceDisplayName. Because null
     * is a branch, the when covers every value.
     */
    private fun setCancelClickListener(button: StandardButton, subscription: Subscription) {
        when (subscription.platform) {
            Subscription.Platform.GOOGLE_PLAY_BILLING -> button.setOnClickListener {
                val url = "https://play.google.com/store/account/subscriptions"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            }
            Subscription.Platform.APPLE_STORE -> button.setOnClickListener {
                // Both dialog branches use the dialog class name as their tag, so they share one
                // tag.
                showIfAbsent(
                    AlertDialogFragment.newBuilder()
                        .setMessage(FormattedText.of(requireContext(),
                            R.string.alert_quit_sub_text
                        ).withFirst(subscription.buyPlace).text)
                        .setPositiveButton(getString(R.string.ok))
                        .build(),
                    AlertDialogFragment::class.java.name
                )
            }
            Subscription.Platform.BRAIN_TREE,
            Subscription.Platform.VOUCHER,
            Subscription.Platform.UNKNOWN,
            null -> button.setOnClickListener {
                showIfAbsent(
                    AlertDialogFragment.newBuilder()
                        .setMessage(
                            FormattedText.of(
                                requireContext(),
                                R.string.alert_quit_sub_text_web
                            ).withValue(subscription.buyPlaceDisplayName).text
                        )
                        .setPositiveButton(getString(R.string.ok))
                        .build(),
                    AlertDialogFragment::class.java.name
                )
            }
        }
    }

    companion object {

        /**
         * create instance
         *
         * @return MembershipModuleFragment
         */
        @JvmStatic
        fun create(): MembershipModuleFragment {
            // The fragment's arguments carry the membership heading string resource under
            // "module_title_id".
            val args = Bundle()
            args.putInt("module_title_id", R.string.yourMembership)
            val fragment = MembershipModuleFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
