/*
 * Routes in-app links for the pro purchase module: handleUrl accepts either of two configured
 * schemes and acts on a purchase host or a login host, while a current-user observer set up in
 * onActivityCreated keeps the user field up to date. A purchase link for a subscription SKU of the
 * PRO or PRO_PLUS plan starts billing when a user is present and otherwise shows a login prompt.
 * The login button of that prompt is caught in onButtonClick and opens the community login dialog.
 * A membership level change of an already known user navigates to MyPageFragment.
 */
package com.zendelix.showcase.modules

import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.BillingViewModel
import com.zendelix.showcase.viewmodel.CurrentUserViewModel
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.purchase.Plan
import com.zendelix.showcase.purchase.PurchaseSettings
import com.zendelix.showcase.purchase.Sku

class ProPurchaseFragment : ModuleFragment(), AlertDialogFragment.OnButtonClickListener {

    /**
     * The currently logged-in user, or null.
     */
    private var user: User? = null

    /**
     * Returns true when the link was consumed and false to let other handlers take it; for
     * example, a matching scheme, the purchase host and a last segment naming a PRO subscription
     * SKU with upgrades enabled returns true.
     */
    override fun handleUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        if (uri != null &&
            (getString(R.string.app_uri_scheme_generic).equals(uri.scheme, true) ||
                    getString(R.string.app__url_scheme).equals(uri.scheme, true))
        ) {
            when {
                getString(R.string.app_uri_host_purchase).equals(uri.host, true) -> {
                    // Null when the path has no segments or fromRawValue yields nothing, which
                    // falls through to return false.
                    val sku = uri.lastPathSegment?.let { rawValue -> Sku.fromRawValue(rawValue) }
                    if (sku != null &&
                        sku.isSubscription(requireContext())
                    ) {
                        val plan = sku.plan
                        // Disabled upgrades or any plan other than PRO and PRO_PLUS leave the link
                        // unconsumed.
                        if (PurchaseSettings.areProAccountUpgradesEnabled(requireContext()) &&
                            (plan == Plan.PRO || plan == Plan.PRO_PLUS)
                        ) {
                            val user = this.user

                            if (user != null) {
                                ViewModelProvider(requireActivity()).get(BillingViewModel::class.java)
                                    .startPurchase(requireActivity(), sku.getStoreId(requireContext()), sku.getSkuType(requireContext()), plan.id)
                            } else {
                                // The PRO_PLUS flag only selects the title and message strings of
                                // the prompt.
                                showLoginPrompt(plan == Plan.PRO_PLUS)
                            }

                            return true
                        }
                    }

                    return false
                }

                // Consumed even when a user is already logged in, in which case nothing happens.
                getString(R.string.app_uri_host_login).equals(uri.host, true) -> {
                    if (user == null) {
                        NavigationActions.showCommunityDialogWithTitle(this, false,
                            "community", null)
                    }

                    return true
                }

                else -> {
                    return false
                }
            }
        }

        return false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        CurrentUserViewModel.forFragment(this).observe(viewLifecycleOwner, object : Observer<User?> {
            override fun onChanged(newUser: User?) {
                // False on the first emission because user starts null, so a login from the
                // logged-out state never counts as a change; a logout of a known user with a
                // non-null level does count, since the new level reads as null.
                val membershipLevelChanged = user != null &&
                        user?.membership?.level != newUser?.membership?.level
                user = newUser

                if (membershipLevelChanged &&
                    !navigationDelegate.isShowing("community")
                ) {
                    // Show MyPageFragment unless the community module is already showing.
                    navigationDelegate.navigate(MyPageFragment.newInstance(), null)
                }
            }
        })
    }

    private fun showLoginPrompt(proMemberPlusNone: Boolean) {
        if (proMemberPlusNone) {
            showDialog(AlertDialogFragment.newBuilder()
                .title(getString(R.string.purchase_proMemberPlus_none))
                .message(getString(R.string.alert_login_pro_plus_text))
                .positiveButton(getString(R.string.ok))
                .neutralButton(getString(R.string.cancel))
                .build(), "ask_to_login_dialog")
        } else {
            showDialog(AlertDialogFragment.newBuilder()
                .title(getString(R.string.purchase_proMember_none))
                .message(getString(R.string.alert_login_pro_text))
                .positiveButton(getString(R.string.ok))
                .neutralButton(getString(R.string.cancel))
                .build(), "ask_to_login_dialog")
        }
    }

    /**
     * Only the login prompt together with button value -1 opens the community dialog; other tags
     * or buttons are ignored.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, button: Int) {
        if ("ask_to_login_dialog" == fragment.tag &&
            button == -1
        ) {
            NavigationActions.showCommunityDialogWithTitle(this, false, "community", null)
        }
    }

    companion object {

        /**
         * The title is stored only when given, so readers of the bundle must allow for a missing
         * module_title key.
         */
        @JvmOverloads
        fun newInstance(url: String, moduleTitle: String? = null): ProPurchaseFragment {
            val arguments = Bundle()
            arguments.putString("url", url)

            if (moduleTitle != null) {
                arguments.putString("module_title", moduleTitle)
            }

            return ProPurchaseFragment().apply {
                this.arguments = arguments
            }
        }

    }

}
