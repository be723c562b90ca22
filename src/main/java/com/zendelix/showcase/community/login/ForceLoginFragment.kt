/*
 * Hosts the login bottom sheet as a child fragment and lets the user leave only by logging in or
 * closing the activity. The sheet is added once in onCreateView. A successful LoginResult hides
 * the keyboard and then goes to the "community" menu item or back. Dismissing the sheet navigates
 * back, and the back key finishes the activity.
 */
package com.zendelix.showcase.community.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.membership.canExecuteTransaction

class ForceLoginFragment : BaseFragment(), LoginFragment.LoginListener, BaseDialogFragment.DismissListener {

    companion object {

        @JvmStatic
        fun newInstance(): ForceLoginFragment {
            return ForceLoginFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_force_login_module, inflater, container)

        // The null check stops a recreated view from adding a second sheet on top of the one the
        // child manager restored. No sheet is added when canExecuteTransaction returns false.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null && canExecuteTransaction(this)) {
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_container,
                    LoginBottomSheetDialog.newInstance()
                )
                .commit()
        }

        return layout.root
    }

    /** Finishes the activity instead of navigating back from this screen */
    override fun onBackPressed(): Boolean {
        activity?.finish()
        return true
    }

    override fun onDismissed(dialog: BaseDialogFragment) {
        navigationDelegate.navigateBack()
    }

    /**
     * A null or failed result is ignored here, so the user stays on this screen.
     */
    override fun onLoginResult(fragment: LoginFragment, result: LoginResult?) {
        if (result != null && result.isSuccess) {
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
            // The "community" item is opened only when its flag is on and it has no back-stack
            // entry yet; otherwise the user returns to the previous screen.
            if (resources.getBoolean(R.bool.community__enabled) && !navigationDelegate.hasBackStackEntry(
                    "community"
                )
            ) {
                navigationDelegate.navigateToMenuItem("community")
            } else {
                navigationDelegate.navigateBack()
            }
        }
    }
}
