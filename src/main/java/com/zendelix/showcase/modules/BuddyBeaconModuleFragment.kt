/*
 * Shows the buddy beacon settings screen inside a module screen that has its own toolbar. create()
 * stores the heading string resource under "module_title_id". onCreateView inflates the shared
 * user-preference module layout, installs its toolbar, places one BuddyBeaconSettingsFragment in
 * the child container and then attaches the root view.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.settings.BuddyBeaconSettingsFragment

class BuddyBeaconModuleFragment : NavigationRequest() {

    companion object {
        @JvmStatic
        fun create(): BuddyBeaconModuleFragment {
            val args = Bundle()
            args.putInt("module_title_id", R.string.buddybeacon_heading)

            val fragment = BuddyBeaconModuleFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var settingsFragment: BuddyBeaconSettingsFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_user_preference_module, inflater, container)
        setToolbar(holder.findViewById<Toolbar>(R.id.toolbar))

        // After a configuration change the child fragment manager restores the previous child, so
        // looking it up first keeps a second settings fragment from being added on top of it.
        settingsFragment = childFragmentManager.findFragmentById(R.id.fragment_container) as BuddyBeaconSettingsFragment?
        if (settingsFragment == null) {
            settingsFragment = BuddyBeaconSettingsFragment()

            childFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, settingsFragment!!)
                .commit()
        }

        val view = holder.rootView
        attachView(view)
        return view
    }

}
