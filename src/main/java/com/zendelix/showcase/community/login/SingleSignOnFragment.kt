/*
 * Offers login by e-mail, by three single sign-on providers or by account merge, handing every
 * choice to a SingleSignOnListener without doing any sign-in itself. The factory stores an
 * optional merge intent and merge token in the arguments, which onCreateView reads back to show or
 * hide the merge button and to pass the intent on when it is clicked. Each login button is
 * optional in the layout and is wired only when present, while the register button must exist.
 */
package com.zendelix.showcase.community.login

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment

class SingleSignOnFragment : BaseFragment() {

    // Region: Interface

    interface SingleSignOnListener {
        fun onLoginWithEmail(fragment: SingleSignOnFragment)
        fun onRegister(fragment: SingleSignOnFragment)
        fun onSingleSignOn(fragment: SingleSignOnFragment, provider: SingleSignOnProvider)
        fun onMergeAccount(fragment: SingleSignOnFragment, accountIntent: Intent)
    }

    // EndRegion

    @BaseFragment.ChildListener
    private var listener: SingleSignOnListener? = null

    companion object SingleSignOnFactory {

        /**
         * Either value may be null; the keys must match the ones read in onCreateView.
         */
        fun newInstance(accountIntent: Intent?, mergeToken: String?): SingleSignOnFragment {
            val bundle = Bundle()
            bundle.putParcelable("login_merge_viewranger_account_intent", accountIntent)
            bundle.putString("viewranger_merge_token", mergeToken)

            val fragment = SingleSignOnFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    // Region: Life Cycle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.create(R.layout.fragment_login_single_sign_on, inflater, container)

        (holder.findView(R.id.button_login_with_email) as Button?)?.apply {
            setOnClickListener {
                listener?.onLoginWithEmail(this@SingleSignOnFragment)
            }
        }

        (holder.findView(R.id.button_login_with_facebook) as Button?)?.apply {
            setOnClickListener {
                // The button passes only the provider; what happens next is up to the listener.
                listener?.onSingleSignOn(this@SingleSignOnFragment, SingleSignOnProvider.FACEBOOK)
            }
        }

        (holder.findView(R.id.button_login_with_google) as Button?)?.apply {
            setOnClickListener {
                listener?.onSingleSignOn(this@SingleSignOnFragment, SingleSignOnProvider.GOOGLE)
            }
        }

        (holder.findView(R.id.button_login_with_apple) as Button?)?.apply {
            setOnClickListener {
                listener?.onSingleSignOn(this@SingleSignOnFragment, SingleSignOnProvider.APPLE)
            }
        }

        // Cast without a null check, so a layout lacking button_register fails here.
        val buttonRegister = (holder.findView(R.id.button_register) as Button).also {
            it.setOnClickListener { _ ->
                listener?.onRegister(this)
            }
        }
        // With dms__enabled registration is hidden, as in the e-mail form.
        if (resources.getBoolean(R.bool.dms__enabled)) {
            buttonRegister.visibility = View.GONE
        }

        // VR Account mergen
        val buttonVrActivate = holder.findView(R.id.button_vr_activate) as Button?
        // Welchen Intent / Token verwenden?
        // Das was über das Navigation Argument geht, oder das was IntentFactory.viewRangerMergeAccountIntent liefert
        val viewRangerMergeAccountIntent = (arguments?.getParcelable<Intent>("login_merge_viewranger_account_intent")
            ?: IntentFactory.viewRangerMergeAccountIntent(requireContext()))
        val viewRangerMergeToken = arguments?.getString("viewranger_merge_token")
        buttonVrActivate?.apply {
            // Unlike the e-mail form, this does not check the single sign-on flag: merging on, an
            // intent present and no token are enough. For example, with a token passed through
            // newInstance the button stays gone.
            visibility = if (resources.getBoolean(R.bool.viewranger_merge__enabled)
                && viewRangerMergeAccountIntent != null
                && viewRangerMergeToken == null
            ) View.VISIBLE else View.GONE
        }
        buttonVrActivate?.setOnClickListener {
            // Only a non-null intent is tracked and passed on; otherwise the click is ignored.
            viewRangerMergeAccountIntent?.apply {
                Analytics.trackCustomEvent("activate_with_profile_clicked")
                listener?.onMergeAccount(this@SingleSignOnFragment, this)
            }
        }

        return holder.rootView
    }

    // EndRegion
}
