/*
 * Hosts a web-based account login and merge flow in a WebView and turns app-scheme links clicked
 * inside the page into native actions. handleUrl checks each URL's scheme, host and path.
 * Depending on the path it records an analytics event, navigates, shows the login bottom sheet,
 * starts a Google sign-in, or adds a LoginFragment or LogoutFragment as a child. Those children
 * report back through onLoginResult and onLogoutResult, while SSO credentials from the page, from
 * signInWithGoogle or from onActivityResult go to dispatchLogin. The merge token that newInstance
 * stores in the arguments is read again by the logout, dispatch and sheet paths, and forUrl copies
 * it into each new instance.
 */
package com.zendelix.showcase.modules

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.community.login.GoogleSignInHelper
import com.zendelix.showcase.community.login.LoginBottomSheetDialog
import com.zendelix.showcase.community.login.LoginFragment
import com.zendelix.showcase.community.login.LogoutFragment
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.framework.membership.canExecuteTransaction

class LoginWebFragment : WebViewModule(), LoginFragment.LoginListener, LogoutFragment.LogoutListener {

    /**
     * Bridge object exposed to the page's JavaScript under the name registered in
     * onActivityCreated.
     */
    private class AccountJsBridge(handler: Handler) {

        private val mHandler: Handler = handler

        @Suppress("unused") // Called from JS
        @JavascriptInterface
        fun notifyAccountClick(isMerge: Boolean) {
            // JavascriptInterface methods are invoked on a WebView background thread, so the
            // analytics call is posted to the main-looper handler passed in. For example, isMerge
            // = true tracks "merge_clicked".
            mHandler.post {
                Analytics.trackCustomEvent(if (isMerge) "merge_clicked" else "activate_clicked")
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(mergeToken: String?, moduleTitle: String?, url: String?): LoginWebFragment {
            // These keys are read again by forUrl, onLogoutResult, dispatchLogin and applyTitle,
            // so renaming one here breaks those reads.
            val args = Bundle().apply {
                putString("viewranger_merge_token", mergeToken)
                putString("url", url)
                putString("module_title", moduleTitle)
            }

            return LoginWebFragment().apply {
                arguments = args
            }
        }
    }

    /** The signed-in user becomes the analytics user (as after the login sheet's login). */
    private fun finishLogin() = Analytics.setUserId(OAX(requireContext()).communityX().user().userName)

    /**
     * Sets the analytics user, then returns to the "community" destination. If navigateBackTo
     * reports it could not, MyPageFragment is opened instead.
     */
    override fun onLoginResult(loginFragment: LoginFragment?, result: LoginResult?) {
        finishLogin()
        if (!navigation().navigateBackTo("community")) {
            navigation().open(MyPageFragment.newInstance(), null)
        }
    }

    override fun onLogoutResult(fragment: LogoutFragment, result: LogoutResult?) {
        // The logout child added by the /switchAccount branch is removed first, then a fresh merge
        // URL is requested.
        childFragmentManager.beginTransaction().remove(fragment).commit()

        // Arguments, in order: false, the stored merge token (null if none was given), the
        // SSO-enabled boolean resource, and Google as the only provider.
        sdk().communityX().getViewrangerMergeUrl(
            false,
            arguments?.getString("viewranger_merge_token"),
            resources.getBoolean(R.bool.community__single_sign_on__enabled),
            setOf(SingleSignOnProvider.GOOGLE)
        ).async(object : ResultListener<String?> {

            override fun onResult(url: String?) {
                // Cookies are cleared before the new URL loads, so the page does not carry cookies
                // from the session that was just logged out.
                CookieManager.getInstance()?.removeAllCookies(null)
                setUrl(url)

                // A null email skips prepareLogin and only shows the login sheet.
                applyTitle(null)
            }
        })
    }

    /**
     * Copies every current argument and then overwrites "url", so the merge token and module title
     * carry over to the new instance.
     */
    override fun forUrl(url: String?): WebViewModule {
        val args = Bundle().apply {
            arguments?.let { putAll(it) }
            putString("url", url)
        }

        return LoginWebFragment().apply {
            arguments = args
        }
    }

    /**
     * Returns true only for URLs handled here. False means the URL is not handled here, which
     * happens for an unknown scheme, an unknown host or an unmatched path.
     */
    override fun handleUrl(url: String?): Boolean {
        val uri = Uri.parse(url)

        if (uri != null) {
            val appScheme = getString(R.string.app__url_scheme)
            val appAltScheme = getString(R.string.app_uri_scheme_generic)
            val appUriHostViewranger = getString(R.string.app_uri_host_viewranger)
            val appUriHostSso = getString(R.string.app_uri_host_single_sign_on_platform)

            // The SSO host resource is a format template, filled with Google's raw provider value
            // to produce the host to compare against.
            val appUriHostSsoFormat = String.format(appUriHostSso, SingleSignOnProvider.GOOGLE.mRawValue)

            if (appScheme.equals(uri.scheme, ignoreCase = true) || appAltScheme.equals(uri.scheme, ignoreCase = true)) {
                // Either the viewranger host or the formatted SSO host qualifies; scheme and host
                // comparisons ignore case.
                if (appUriHostViewranger.equals(uri.host, ignoreCase = true) || appUriHostSsoFormat.equals(uri.host, ignoreCase = true)) {
                    // Branches are tested top to bottom, so path matches win over the SSO-host
                    // branch below even on the SSO host.
                    when {
                        uri.path.equals("/merge/later", ignoreCase = true) -> {
                            Analytics.trackCustomEvent("merge_later")
                            navigation().navigateUp()
                        }
                        uri.path.equals("/login/zendelix", ignoreCase = true) -> {
                            Analytics.trackCustomEvent("login_clicked")

                            // If the query has no email parameter this is null, and applyTitle
                            // then skips prepareLogin.
                            val email = uri.getQueryParameter("email")

                            applyTitle(email)
                        }
                        uri.path.equals("/activate", ignoreCase = true) -> {
                            Analytics.trackCustomEvent("activate_success")

                            // Reads email and token out of the loaded page and hands them to this
                            // callback.
                            RegistrationFragment.fetchLoginData(getWebView()) { email: String?, token: String? ->
                                if (!canExecuteTransaction()) {
                                    return@fetchLoginData
                                }

                                // A missing email or token logs an error and leaves the screen
                                // instead of opening the login fragment.
                                if (email == null || token == null) {
                                    Logger.error(LoginWebFragment::class.java.name, "Failed to extract LoginData")
                                    navigation().navigateUp()
                                } else {
                                    childFragmentManager
                                        .beginTransaction()
                                        .add(LoginFragment.newInstance(email, token, false), null)
                                        .commit()
                                }
                            }
                        }
                        uri.path.equals("/merge/success", ignoreCase = true) -> {
                            Analytics.trackCustomEvent("merge_success")
                            // Requests a community sync after a successful merge, then finishes
                            // the same way onLoginResult does.
                            RepositoryManager.instance(requireContext()).requestCommunitySync()
                            finishLogin()

                            if (!navigation().navigateBackTo("community")) {
                                navigation().open(MyPageFragment.newInstance(), null)
                            }
                        }
                        uri.path.equals("/singleSignOnUser", ignoreCase = true) -> {
                            Analytics.trackCustomEvent("sso_login_clicked")

                            // Cookies are cleared before the SSO provider and token are read from
                            // the page.
                            CookieManager.getInstance()?.removeAllCookies(null)

                            RegistrationFragment.fetchSsoLoginData(getWebView()) { provider: SingleSignOnProvider?, token: String? ->
                                if (provider == null || token == null) {
                                    Logger.error(LoginWebFragment::class.java.name, "Failed to extract LoginData")
                                    navigation().navigateUp()
                                } else {
                                    dispatchLogin(Pair(provider, token))
                                }
                            }
                        }
                        // Catches any remaining URL on the SSO host whose path matched none of the
                        // branches above, including /switchAccount on that host.
                        appUriHostSsoFormat.equals(uri.host, ignoreCase = true) -> {
                            Analytics.trackCustomEvent("sso_login_clicked")

                            // When this returns null, nothing is dispatched here. onActivityResult
                            // dispatches credentials that handleSignInResult extracts.
                            val pair = GoogleSignInHelper.signInWithGoogle(this)

                            if (pair != null) {
                                dispatchLogin(pair)
                            }
                        }
                        uri.path.equals("/switchAccount", ignoreCase = true) -> {
                            Analytics.trackCustomEvent("switchAccount")

                            childFragmentManager
                                .beginTransaction()
                                .add(LogoutFragment.newInstance(), null)
                                .commit()
                        }
                        else -> return false
                    }
                    // Every matched branch falls through to here, while the else branch returns
                    // false.
                    return true
                }
            }
        }
        return false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Removing the interface first keeps a single bridge under this name if the activity is
        // created again.
        getWebView().removeJavascriptInterface("ViewrangerPage")
        getWebView().addJavascriptInterface(AccountJsBridge(Handler(Looper.getMainLooper())), "ViewrangerPage")
        // The login pages are always fetched from the network, never from the WebView cache.
        getWebView().settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A null pair, for an unrelated request or a failed sign-in, dispatches nothing.
        val pair = GoogleSignInHelper.handleSignInResult(requireContext(), requestCode, resultCode, data)

        if (pair != null) {
            dispatchLogin(pair)
        }
    }

    /**
     * Shows the login sheet with the SSO provider and token plus the stored merge token, through
     * showIfAbsent.
     */
    private fun dispatchLogin(pair: Pair<SingleSignOnProvider, String>) {
        showIfAbsent(
            LoginBottomSheetDialog.newInstance(
                ssoCredentials = pair,
                viewRangerMergeToken = arguments?.getString("viewranger_merge_token")
            ), null
        )
    }

    /**
     * A non-null email is passed to prepareLogin first. In every case the login sheet is then
     * shown with only the merge token.
     */
    private fun applyTitle(email: String?) {
        if (email != null) {
            sdk().communityX().user().prepareLogin(email)
        }

        showIfAbsent(
            LoginBottomSheetDialog.newInstance(
                viewRangerMergeToken = arguments?.getString("viewranger_merge_token")
            ), null
        )
    }
}
