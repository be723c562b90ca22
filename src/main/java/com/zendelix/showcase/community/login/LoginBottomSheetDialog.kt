/*
 * Runs the community login as a bottom sheet that hosts an email form and, when single sign-on is
 * enabled, a provider picker shown in front of that form, which starts hidden. Credentials from
 * the arguments or the child forms start a LoginFragment tagged "login_fragment". Meanwhile the
 * sheet is busy and cannot be cancelled. The result comes back through onLoginResult, which
 * removes that fragment and then routes to the target menu item, the pending-activation screen,
 * the merge flow or an error dialog. A merge goes through an activity started with request code
 * 491, or through a stored merge token, and ends in a LoginWebFragment.
 */
package com.zendelix.showcase.community.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import com.zendelix.framework.display.NetworkUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.dialog.BottomSheetFragment
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.modules.PasswordResetFragment
import com.zendelix.showcase.modules.LoginWebFragment
import com.zendelix.showcase.modules.PendingActivationFragment
import com.zendelix.showcase.modules.RegistrationFragment

class LoginBottomSheetDialog :
    BottomSheetFragment(),
    LoginFragment.LoginListener,
    EmailLoginFragment.EmailLoginListener,
    SingleSignOnFragment.SingleSignOnListener {

    companion object {

        @JvmStatic
        fun newInstance(
            loginCredentials: Pair<String, String>? = null,
            ssoCredentials: Pair<SingleSignOnProvider, String?>? = null,
            waitForProfileSync: Boolean = false,
            showCloseButton: Boolean = false,
            targetMenuItem: String? = null,
            mergeAccountIntent: Intent? = null,
            viewRangerMergeToken: String? = null,
        ): LoginBottomSheetDialog {
            val args = Bundle()
            loginCredentials?.let {
                args.putString("login_user_name", it.first)
                args.putString("login_password", it.second)
            }
            ssoCredentials?.let {
                args.putSerializable("login_single_sign_on_provider", it.first)
                args.putString("login_single_sign_on_token", it.second)
            }
            args.putBoolean("wait_for_profile_sync", waitForProfileSync)
            args.putBoolean("show_close_button", showCloseButton)
            args.putString("target_menu_item", targetMenuItem)
            args.putParcelable("login_merge_viewranger_account_intent", mergeAccountIntent)
            args.putString("viewranger_merge_token", viewRangerMergeToken)

            val loginBottomSheetDialog = LoginBottomSheetDialog()
            loginBottomSheetDialog.arguments = args
            return loginBottomSheetDialog
        }
    }

    /**
     * Receives the LoginResult at the end of the posted block in onLoginResult, except when the
     * merge-token path returns early.
     */
    @BaseFragment.ChildListener
    private var listener: LoginFragment.LoginListener? = null

    private var loadingView: LoadingStateView? = null
    private var contentContainer: ViewGroup? = null
    /**
     * Read from the arguments in onCreateView and overwritten in handleViewRangerResult. When it
     * is non-null, a successful login continues into the merge flow instead of dismissing the
     * sheet.
     */
    private var viewRangerMergeToken: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = LayoutHolder.inflate(
            R.layout.fragment_login_bottom_sheet_dialog, inflater, container
        )

        val root = layout.root
        Analytics.trackScreen(null, this)

        loadingView = layout.findView(R.id.loading_state)
        contentContainer = layout.findView(R.id.content_container)
        val communityHeader = layout.findView<ImageView>(R.id.login_community_header)
        if (DeviceUtils.isTablet(requireContext())) {
            communityHeader.visibility = View.GONE
        }

        val buttonClose: View? = layout.findView(R.id.button_close)
        if (buttonClose != null) {
            // The close button is optional in the layout. It is hidden unless the caller passed
            // showCloseButton = true.
            buttonClose.visibility =
                if (arguments != null && arguments!!.getBoolean("show_close_button", false))
                    View.VISIBLE else View.GONE
            buttonClose.setOnClickListener { dismiss() }
        }

        viewRangerMergeToken = arguments?.getString("viewranger_merge_token")

        // Children are added only when the email form is missing, so fragments restored after
        // recreation are reused, not duplicated. With single sign-on enabled, the email form is
        // added hidden and the provider picker is added over it; onLoginWithEmail swaps them
        // later. When canExecuteTransaction is false, the transaction is built but never
        // committed.
        if (childFragmentManager.findFragmentByTag("login_email_fragment") == null) {
            val mergeAccountIntent: Intent? = arguments
                ?.getParcelable("login_merge_viewranger_account_intent")
            val tx = childFragmentManager.beginTransaction()
            val emailLoginFragment = EmailLoginFragment.newInstance(mergeAccountIntent, viewRangerMergeToken)
            tx.add(
                R.id.fragment_container,
                emailLoginFragment,
                "login_email_fragment"
            )
            if (resources.getBoolean(R.bool.community__single_sign_on__enabled)) {
                tx.hide(emailLoginFragment)
                    .add(
                        R.id.fragment_container,
                        SingleSignOnFragment.newInstance(mergeAccountIntent, viewRangerMergeToken),
                        "login_single_sign_on_fragment"
                    )
            }
            if (canExecuteTransaction(this)) tx.commit()
        }

        // A restored LoginFragment means a login was still running, so the busy state is applied
        // again to the new views.
        setLoading(childFragmentManager.findFragmentByTag("login_fragment") != null)

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Auto-login runs only on first creation; after recreation the LoginFragment added then is
        // found again by its tag. Username and password take precedence. The single-sign-on pair
        // is read only when either credential is null or blank, and it needs a provider and a
        // non-blank token.
        if (savedInstanceState == null) {
            val loginUserName = arguments?.getString("login_user_name")
            val loginPassword = arguments?.getString("login_password")
            if (!loginUserName.isNullOrBlank() && !loginPassword.isNullOrBlank()) {
                showLoginFragment(Pair(loginUserName, loginPassword))
            } else {
                val ssoProvider = arguments?.getSerializable("login_single_sign_on_provider")
                    as? SingleSignOnProvider
                val ssoToken = arguments?.getString("login_single_sign_on_token")
                if (ssoProvider != null && !ssoToken.isNullOrBlank()) {
                    showLoginWithProvider(Pair(ssoProvider, ssoToken))
                }
            }
        }
    }

    /**
     * While busy, the sheet cannot be cancelled. The content is made INVISIBLE rather than GONE,
     * so it keeps its layout space behind the loading indicator.
     */
    private fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            isCancelable = false
            loadingView?.state = LoadingStateView.LoadingState.BUSY
            contentContainer?.visibility = View.INVISIBLE
        } else {
            isCancelable = true
            loadingView?.state = LoadingStateView.LoadingState.IDLE
            contentContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * Adds LoginFragment without a container, so it is not placed in the layout and only reports
     * back through onLoginResult. A null pair or blank values do nothing and leave the form
     * usable.
     */
    private fun showLoginFragment(credentials: Pair<String, String>?) {
        // Just don't show the login dialog if we can't commit transactions
        if (!canExecuteTransaction(this)) return

        credentials?.let { (userName, password) ->
            if (userName.isNotBlank() && password.isNotBlank()) {
                setLoading(true)

                val waitForProfileSync = arguments?.getBoolean("wait_for_profile_sync", false)
                    ?: false

                childFragmentManager.beginTransaction()
                    .add(
                        LoginFragment.newInstance(userName, password, waitForProfileSync),
                        "login_fragment"
                    )
                    .commit()
            }
        }
    }

    /**
     * Works like showLoginFragment but with a provider token. Only the token is checked for
     * blankness.
     */
    private fun showLoginWithProvider(providerData: Pair<SingleSignOnProvider, String>?) {
        // Just don't show the login dialog if we can't commit transactions
        if (!canExecuteTransaction(this)) return

        providerData?.let { (provider, token) ->
            if (token.isNotBlank()) {
                setLoading(true)

                val waitForProfileSync = arguments?.getBoolean("wait_for_profile_sync", false)
                    ?: false

                childFragmentManager.beginTransaction()
                    .add(
                        LoginFragment.newSingleSignOnInstance(provider, token, waitForProfileSync),
                        "login_fragment"
                    )
                    .commit()
            }
        }
    }

    /**
     * Handles pairs returned by GoogleSignInHelper. Instead of logging in here, it dismisses the
     * sheet and opens RegistrationFragment with the provider and its id token. A blank token does
     * nothing.
     */
    private fun launchSingleSignOn(providerData: Pair<SingleSignOnProvider, String>?) {
        providerData?.let { (provider, idToken) ->
            if (idToken.isNotBlank()) {
                dismiss()

                navigationDelegate.navigate(
                    RegistrationFragment.newInstance(
                        OAX(requireContext()), null, provider,
                        idToken, false
                    ),
                    null
                )
            }
        }
    }

    /**
     * The fragment removal and the return to the idle state happen at once. Routing is posted to a
     * Handler, so dismiss and navigation run after this callback returns. When transactions cannot
     * be committed, the result is dropped entirely.
     */
    override fun onLoginResult(fragment: LoginFragment, result: LoginResult?) {
        // Just don't show the dialogs if we can't commit transactions anyway
        if (!canExecuteTransaction(this)) return

        val targetMenuItem = arguments?.getString("target_menu_item")
        childFragmentManager.beginTransaction()
            .remove(fragment)
            .commit()
        setLoading(false)

        Handler().post {
            // If navigationDelegate is null when the block runs, nothing happens, and the listener
            // is not called either.
            navigationDelegate?.let {

                if (result != null) {
                    if (result.isSuccess) {
                        Analytics.setUserId(result.session?.userId)
                        // With a merge token, the sheet stays open and the merge flow starts.
                        // return@post skips the listener call at the end.
                        if (viewRangerMergeToken != null) {
                            handleViewRangerResult(token = viewRangerMergeToken, navigationDelegate = it)
                            return@post
                        } else {
                            dismiss()

                            // When the target is null or already on the back stack, the only
                            // navigation is the dismissal.
                            if (targetMenuItem != null &&
                                !it.hasBackStackEntry(targetMenuItem)
                            ) {
                                it.navigateToMenuItem(targetMenuItem)
                            }
                        }
                    } else {
                        if (result.type == LoginResult.Type.NOT_ACTIVATED) {
                            dismiss()

                            // The user name comes from the LoginFragment's own arguments. If it
                            // has no login_user_name, the block returns after dismissing, with no
                            // activation screen and no listener call.
                            val userName = fragment.arguments?.getString("login_user_name") ?: return@post
                            val fragment = PendingActivationFragment
                                .newInstance(userName)
                            it.navigate(fragment, null)
                        } else if (result.type == LoginResult.Type.NETWORK_ERROR) {
                            // With a network available, the failure is reported as no server
                            // connection; without one, as no internet connection.
                            val message = if (NetworkUtils.isNetworkAvailable(requireContext())) {
                                getString(R.string.no_server_connect)
                            } else {
                                getString(R.string.no_internet_connect)
                            }
                            val dialogFragment =
                                AlertDialogFragment.newBuilder()
                                    .message(message)
                                    .positiveButton(getString(R.string.ok))
                                    .build()
                            showIfAbsent(dialogFragment, null)
                        } else {
                            // Any other failure shows the result's own message, or a generic error
                            // when that message is null.
                            val message = result.message ?: getString(R.string.unknown_error)
                            val dialogFragment =
                                AlertDialogFragment.newBuilder()
                                    .message(message)
                                    .positiveButton(getString(R.string.ok))
                                    .build()
                            showIfAbsent(dialogFragment, null)
                        }
                    }
                } else {
                    // A null result is reported as a missing internet connection.
                    val dialogFragment =
                        AlertDialogFragment.newBuilder()
                            .message(getString(R.string.no_internet_connect))
                            .positiveButton(getString(R.string.ok))
                            .build()
                    showIfAbsent(dialogFragment, null)
                }

                listener?.onLoginResult(fragment, result)
            }
        }
    }

    /**
     * Request code 491 matches the merge activity started in both onMergeAccount methods. Every
     * other result goes to GoogleSignInHelper, and any provider/token pair it returns goes to
     * launchSingleSignOn.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 491) {
            handleViewRangerResult(resultCode, data, navigationDelegate = navigationDelegate)
        } else {
            GoogleSignInHelper.handleSignInResult(
                requireContext(), requestCode, resultCode, data
            )?.let { launchSingleSignOn(it) }
        }
    }

    /**
     * Serves both the merge activity result and the post-login merge path. With the defaults
     * (RESULT_OK, no data), onLoginResult can pass just a token. Codes 3531, 3533 and any other
     * code only show a toast.
     */
    private fun handleViewRangerResult(
        resultCode: Int = Activity.RESULT_OK,
        data: Intent? = null,
        token: String? = null,
        navigationDelegate: BaseFragment.NavigationDelegate
    ) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                // The parameter is written even when null. For an activity result, where token
                // defaults to null, the field keeps a value only if the intent has a "token"
                // extra. With no token at all, nothing further happens.
                viewRangerMergeToken = token
                data?.getStringExtra("token")?.let {
                    viewRangerMergeToken = it
                }

                viewRangerMergeToken?.let { mergeToken ->
                    val oax = OAX(requireContext())
                    // The URL is fetched asynchronously, and the nullable result is passed on
                    // unchanged to the web screen. If a navigation is pending, navigateBack runs
                    // before the web screen is opened.
                    oax.communityX()
                        .getViewrangerMergeUrl(
                            false,
                            viewRangerMergeToken,
                            resources.getBoolean(R.bool.community__single_sign_on__enabled),
                            setOf(SingleSignOnProvider.GOOGLE)
                        )
                        .async(object : ResultListener<String> {
                            override fun onResult(url: String?) {
                                val fragment = LoginWebFragment.newInstance(
                                    viewRangerMergeToken,
                                    getString(R.string.viewranger_merge_profile), url
                                )
                                if (navigationDelegate.hasPendingNavigation()) {
                                    navigationDelegate.navigateBack()
                                }
                                navigationDelegate.navigate(fragment, null)
                            }
                        })
                }
            }
            3531 -> {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.transfer_viewranger_connect_error),
                    Toast.LENGTH_SHORT
                ).show()
            }
            3533 -> {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.viewranger_loggedin_sure),
                    Toast.LENGTH_SHORT
                ).show()
            }
            else -> {
                Toast.makeText(requireContext(), getString(R.string.error_unknown), Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /** <- EmailLoginFragment.EmailLoginListener */

    override fun onLogin(fragment: EmailLoginFragment, email: String?, password: String?) {
        // A null email or password is ignored; blank values are filtered out later in
        // showLoginFragment.
        if (email != null && password != null) {
            showLoginFragment(Pair(email, password))
        }
    }

    override fun onRegister(fragment: EmailLoginFragment) {
        dismiss()
        navigationDelegate.navigate(
            RegistrationFragment.newInstance(OAX(requireContext())),
            null
        )
    }

    override fun onForgotPassword(fragment: EmailLoginFragment) {
        dismiss()
        navigationDelegate.navigate(
            PasswordResetFragment.newInstance(OAX(requireContext())),
            null
        )
    }

    /**
     * The request code must match the check in onActivityResult.
     */
    override fun onMergeAccount(fragment: EmailLoginFragment, intent: Intent) {
        startActivityForResult(intent, 491)
    }

    /** // <- EmailLoginFragment.EmailLoginListener */

    /** <- SingleSignOnFragment.SingleSignOnListener */

    override fun onLoginWithEmail(fragment: SingleSignOnFragment) {
        // Just don't show the dialogs if we can't commit transactions anyway
        if (!canExecuteTransaction(this)) return

        // Both children must exist; otherwise the tap is ignored.
        val emailFragment = childFragmentManager.findFragmentByTag("login_email_fragment")
            ?: return
        val ssoFragment = childFragmentManager.findFragmentByTag("login_single_sign_on_fragment")
            ?: return

        emailFragment.enterTransition = androidx.transition.Fade()
        ssoFragment.exitTransition = androidx.transition.Fade()

        // addToBackStack lets the back key undo the swap and return to the provider picker, using
        // the Fade transitions set just above.
        childFragmentManager.beginTransaction()
            .show(emailFragment)
            .hide(ssoFragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Without a network, only a dialog is shown. APPLE and FACEBOOK dismiss the sheet and hand off
     * to RegistrationFragment with a title string. GOOGLE keeps the sheet open: any non-null pair
     * from signInWithGoogle goes straight to launchSingleSignOn, and onActivityResult routes other
     * activity results through the same helper.
     */
    override fun onSingleSignOn(fragment: SingleSignOnFragment, provider: SingleSignOnProvider) {
        if (NetworkUtils.isNetworkAvailable(requireContext())) {
            when (provider) {
                SingleSignOnProvider.APPLE -> {
                    dismiss()

                    navigationDelegate.navigate(
                        RegistrationFragment.newInstance(
                            OAX(requireContext()),
                            getString(R.string.community_login_signInWithApple), provider
                        ),
                        null
                    )
                }
                SingleSignOnProvider.FACEBOOK -> {
                    dismiss()

                    navigationDelegate.navigate(
                        RegistrationFragment.newInstance(
                            OAX(requireContext()),
                            getString(R.string.community_login_facebookConnect), provider
                        ),
                        null
                    )
                }
                SingleSignOnProvider.GOOGLE -> {
                    GoogleSignInHelper.signInWithGoogle(this@LoginBottomSheetDialog)
                        ?.let { launchSingleSignOn(it) }
                }
            }
        } else {
            val dialogFragment = AlertDialogFragment.newBuilder()
                .message(getString(R.string.no_internet_connect))
                .positiveButton(getString(R.string.ok))
                .build()
            showIfAbsent(dialogFragment, null)
        }
    }

    /**
     * Unlike the email form's onRegister, this one checks connectivity before dismissing.
     */
    override fun onRegister(fragment: SingleSignOnFragment) {
        if (NetworkUtils.isNetworkAvailable(requireContext())) {
            dismiss()

            navigationDelegate.navigate(
                RegistrationFragment.newInstance(OAX(requireContext())),
                null
            )
        } else {
            val dialogFragment = AlertDialogFragment.newBuilder()
                .message(getString(R.string.no_internet_connect))
                .positiveButton(getString(R.string.ok))
                .build()
            showIfAbsent(dialogFragment, null)
        }
    }

    /**
     * Uses the same request code 491 as the email form, but first checks connectivity.
     */
    override fun onMergeAccount(fragment: SingleSignOnFragment, intent: Intent) {
        if (NetworkUtils.isNetworkAvailable(requireContext())) {
            startActivityForResult(intent, 491)
        } else {
            val dialogFragment = AlertDialogFragment.newBuilder()
                .message(getString(R.string.no_internet_connect))
                .positiveButton(getString(R.string.ok))
                .build()
            showIfAbsent(dialogFragment, null)
        }
    }

    /** // <- SingleSignOnFragment.SingleSignOnListener */
}
