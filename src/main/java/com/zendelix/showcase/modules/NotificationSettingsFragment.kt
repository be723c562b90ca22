/*
 * Shows the notification settings screen by hosting a ConsentPreferenceFragment inside an inflated
 * layout with a toolbar. newInstance stores only a title string resource id in the arguments.
 * onCreateView first looks for a child already in the fragment container, and adds a new
 * notifications child only when none exists and a transaction is allowed.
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

class NotificationSettingsFragment : NavigationRequest() {

    companion object {
        @JvmStatic
        fun newInstance(): NotificationSettingsFragment {
            val args = Bundle().apply {
                putInt("module_title_id", R.string.notifications)
            }
            return NotificationSettingsFragment().apply { arguments = args }
        }
    }

    private var settingsFragment: ConsentPreferenceFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_edit_user_preference_module, inflater, container)

        val toolbar = layout.findView(R.id.toolbar) as Toolbar
        setupToolbar(toolbar)

        // A child that the child fragment manager restored after recreation is found here, so the
        // add below is skipped and no second copy is stacked in the container.
        settingsFragment = childFragmentManager.findFragmentById(R.id.fragment_container) as ConsentPreferenceFragment?

        if (FragmentUtils.Transactions.canExecuteTransaction(this) && settingsFragment == null) {
            val fragment = ConsentPreferenceFragment.newInstance(ConsentPreferenceFragment.ConsentType.NOTIFICATIONS, true)

            childFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit()

            // The reference is set right away, although commit runs asynchronously and the child
            // is not yet attached.
            settingsFragment = fragment
        }

        val view = layout.rootView
        setupRootView(view)
        return view
    }
}
