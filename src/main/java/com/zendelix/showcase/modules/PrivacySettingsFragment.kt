/*
 * Shows the privacy settings screen by hosting a ConsentPreferenceFragment inside an inflated
 * layout with a toolbar. newInstance stores only a title string resource id in the arguments.
 * onCreateView first looks for a child already in the fragment container, and adds a new privacy
 * child only when none exists and a transaction is allowed.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.showcase.framework.FragmentUtils
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.settings.ConsentPreferenceFragment

class PrivacySettingsFragment : NavigationRequest() {

    companion object {
        @JvmStatic
        fun newInstance(): PrivacySettingsFragment {
            val args = Bundle().apply {
                putInt("module_title_id", R.string.community_privacy)
            }
            return PrivacySettingsFragment().apply { arguments = args }
        }
    }

    private var settingsFragment: ConsentPreferenceFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_edit_user_privacy_settings_module, inflater, container)

        val toolbar = layout.findView(R.id.toolbar) as Toolbar
        setupToolbar(toolbar)

        // A child that the child fragment manager restored after recreation is found here, so no
        // duplicate is added below.
        settingsFragment = childFragmentManager.findFragmentById(R.id.fragment_container) as ConsentPreferenceFragment?

        if (FragmentUtils.Transactions.canExecuteTransaction(this) && settingsFragment == null) {
            // The setup matches the notifications screen but passes the PRIVACY consent type and
            // false as the second argument.
            val fragment = ConsentPreferenceFragment.newInstance(ConsentPreferenceFragment.ConsentType.PRIVACY, false)

            childFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit()

            // The reference is set before the asynchronous commit attaches the child.
            settingsFragment = fragment
        }

        val view = layout.rootView
        setupRootView(view)
        return view
    }
}
