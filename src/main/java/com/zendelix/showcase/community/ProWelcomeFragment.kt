/*
 * Shows a welcome bottom sheet that closes when its button is tapped. It observes the current user
 * through CurrentUserViewModel and, once the membership counts as Pro+, switches the background
 * drawable and the closing text to the Pro+ variants. Other users keep the layout's default look.
 */
package com.zendelix.showcase.community

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.dialog.BottomSheetFragment
import com.zendelix.showcase.framework.membership.isProPlusUser
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.viewmodel.CurrentUserViewModel

/**
 * Pro "Welcome" info sheet, shown in the Pro+ look for Pro+ members.
 */
class ProWelcomeFragment : BottomSheetFragment() {
    companion object Factory {
        @JvmStatic
        fun newInstance(): ProWelcomeFragment {
            val args = Bundle()
            args.putBoolean("start_expanded", true)
            val fragment = ProWelcomeFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_pro_welcome, container, false)
        // The button only closes the sheet; nothing else happens on tap.
        root.findViewById<StandardButton>(R.id.button_lets_go).setOnClickListener {
            dismiss()
        }

        // observe keeps listening while lifecycleHolder is active, so a membership that becomes
        // Pro+ after the sheet opens still switches the look.
        CurrentUserViewModel.forFragment(this).observe(lifecycleHolder, object : Observer<User?> {
            override fun onChanged(user: User?) {
                bindUser(user)
            }

            private fun bindUser(user: User?) {
                // A null user or null membership makes this false, so the default layout stays.
                if (user?.membership?.isProPlusUser() == true) {
                    // Change layout to fit Pro+ membership
                    root.findViewById<ConstraintLayout>(R.id.content_container).setBackgroundResource(
                        R.drawable.pro_plus
                    )

                    root.findViewById<TextView>(R.id.final_words)
                        .text = getString(R.string.purchase_membership_finalWords_pro_plus)
                }
            }
        })

        return root
    }
}
