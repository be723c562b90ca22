/*
 * Hosts a web registration page and turns in-app links coming from it into login steps. handleUrl
 * dispatches by host. A registered-user link reads the username and password from the page through
 * JavaScript and prepares a login. A single-sign-on link reads the provider and token and opens a
 * login bottom sheet. A Google link signs in natively and reaches startSingleSignOn either
 * directly or through onActivityResult. startSingleSignOn swaps in a new instance built from the
 * native single-sign-on URL, and onLoginResult moves on to MyPageFragment. The companion builds
 * the three URL variants and wraps WebView.evaluateJavascript so that page values come back as
 * plain strings or null.
 */
package com.zendelix.showcase.modules

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.community.WebRegistrationFragment
import com.zendelix.showcase.community.login.GoogleSignInHelper
import com.zendelix.showcase.community.login.LoginBottomSheetDialog
import com.zendelix.showcase.community.login.LoginFragment
import com.zendelix.showcase.framework.Logger
import org.json.JSONTokener

class RegistrationFragment : WebRegistrationFragment(), LoginFragment.LoginListener {

    /**
     * Copies every current argument, such as module_title and wait_for_profile_sync, into the new
     * instance and replaces only url.
     */
    override fun forUrl(url: String?): ModuleFragment {
        val arguments = Bundle()
        this.arguments?.let {
            arguments.putAll(it)
        }
        arguments.putString("url", url)

        return RegistrationFragment().apply {
            this.arguments = arguments
        }
    }

    /**
     * Returns true for each recognised host even though the work finishes later in a JavaScript
     * callback; only an unknown scheme or host returns false.
     */
    override fun handleUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        if (uri != null &&
            (getString(R.string.app_uri_scheme_generic).equals(uri.scheme, true) ||
                    getString(R.string.app__url_scheme).equals(uri.scheme, true))
        ) {
            when {
                getString(R.string.app_uri_host_registered_user).equals(uri.host, true) -> {
                    val webView = webView
                    // Both values arrive together or both are null. On success the registration
                    // page is popped before PendingActivationFragment is pushed, so back does not
                    // return to the form; on failure the page is only popped.
                    fetchLoginData(webView!!) { username: String?, password: String? ->
                        if (username != null && password != null) {
                            oax.communityX().user().prepareLogin(username, password)
                            navigationDelegate.popBackStack()
                            navigationDelegate.navigate(PendingActivationFragment.newInstance(username), null)
                        } else {
                            Logger.log(RegistrationFragment::class.java.name, "Failed to extract LoginData")
                            navigationDelegate.popBackStack()
                        }
                    }
                }
                getString(R.string.app_uri_host_single_sign_on_user).equals(uri.host, true) -> {
                    // CookieManager is process-wide, so this clears every WebView cookie and not
                    // just this page's; with a null callback, completion is not awaited before the
                    // JavaScript runs.
                    CookieManager.getInstance()?.removeAllCookies(null)

                    val webView = webView
                    fetchSsoLoginData(webView!!) { provider: SingleSignOnProvider?, token: String? ->
                        if (provider != null && token != null) {
                            // A missing bundle and a missing key both read as false.
                            val waitForProfileSync = arguments?.getBoolean("wait_for_profile_sync", false) ?: false
                            val dialog = LoginBottomSheetDialog.newInstance(
                                null,
                                Pair(provider, token),
                                waitForProfileSync
                            )
                            showDialog(dialog, null)
                        } else {
                            Logger.log(RegistrationFragment::class.java.name, "Failed to extract LoginData")
                            navigationDelegate.popBackStack()
                        }
                    }
                }
                // The Google raw value is substituted into the host pattern before the
                // case-insensitive comparison.
                String.format(getString(R.string.app_uri_host_single_sign_on_platform), SingleSignOnProvider.GOOGLE.mRawValue)
                    .equals(uri.host, true) -> {
                    // Sign in with Google
                    val loginData = GoogleSignInHelper.signInWithGoogle(this)

                    // A null result starts nothing here; onActivityResult passes any later result
                    // to the same startSingleSignOn.
                    if (loginData != null) {
                        startSingleSignOn(loginData.first, loginData.second)
                    }
                }
                else -> {
                    return false
                }
            }

            return true
        }

        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every activity result is handed to the helper along with its requestCode; only a
        // non-null result starts single sign-on.
        val loginData = GoogleSignInHelper.handleSignInResult(requireContext(), requestCode, resultCode, data)

        if (loginData != null) {
            startSingleSignOn(loginData.first, loginData.second)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let { activity ->
            activity.application?.let { application ->
                Analytics.setSignUpMethod(application)
            }
        }
    }

    /**
     * The contents of loginResult are not read, so any result hides the loading state and
     * navigates the same way.
     */
    override fun onLoginResult(dialog: LoginFragment?, loginResult: LoginResult?) {
        hideLoading()

        if (!navigationDelegate.isShowing("community")) {
            // Show MyPageFragment unless the community module is already showing.
            navigationDelegate.navigate(MyPageFragment.newInstance(), null)
        }
    }

    private fun startSingleSignOn(provider: SingleSignOnProvider, token: String) {
        hideLoading()

        val waitForProfileSync = arguments?.getBoolean("wait_for_profile_sync", false)
            ?: false

        // Navigates to a new RegistrationFragment that loads the native single-sign-on URL for
        // this provider and token, with the default module title and the current
        // wait_for_profile_sync flag carried over.
        navigationDelegate.navigate(newInstance(OAX(requireContext()), null, provider, token, waitForProfileSync), null)
    }

    companion object {

        /**
         * Builds the general registration URL, with single sign-on switched by a boolean resource
         * and Google as the only offered provider; the title falls back to the register string.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(
            oa: OAX,
            moduleTitle: String? = null,
        ): RegistrationFragment {
            val arguments = Bundle()
            arguments.putString("url", oa.communityX().getRegistrationUrl(
                false,
                oa.context.resources.getBoolean(R.bool.community__single_sign_on__enabled),
                setOf(SingleSignOnProvider.GOOGLE)
            ))
            arguments.putString("module_title", moduleTitle ?: oa.context.getString(R.string.register))

            return RegistrationFragment().apply {
                this.arguments = arguments
            }
        }

        /**
         * Loads the direct single-sign-on URL for one provider; Kotlin callers that omit the title
         * must name directSignOnProvider, since the defaulted title comes before it.
         */
        @JvmOverloads
        fun newInstance(
            oa: OAX,
            moduleTitle: String? = null,
            directSignOnProvider: SingleSignOnProvider,
        ): RegistrationFragment {
            val arguments = Bundle()
            arguments.putString("url", oa.communityX().getDirectSingleSignOnUrl(false, directSignOnProvider))
            arguments.putString("module_title", moduleTitle ?: oa.context.getString(R.string.register))

            return RegistrationFragment().apply {
                this.arguments = arguments
            }
        }

        /**
         * Only this variant stores wait_for_profile_sync, which forUrl and startSingleSignOn later
         * copy on; idToken becomes part of the URL built by communityX.
         */
        @JvmOverloads
        fun newInstance(
            oa: OAX,
            moduleTitle: String? = null,
            nativeSignOnProvider: SingleSignOnProvider,
            idToken: String,
            waitForProfileSync: Boolean = false,
        ): RegistrationFragment {
            val arguments = Bundle()
            arguments.putString("url", oa.communityX().getNativeSingleSignOnUrl(false, nativeSignOnProvider, idToken))
            arguments.putString("module_title", moduleTitle ?: oa.context.getString(R.string.register))
            arguments.putBoolean("wait_for_profile_sync", waitForProfileSync)

            return RegistrationFragment().apply {
                this.arguments = arguments
            }
        }

        /**
         * The password is requested only after a non-null username, so callback runs once with
         * both values or with two nulls.
         */
        fun fetchLoginData(webView: WebView, callback: (String?, String?) -> Unit) {
            // Retrieve username and password via JavaScript from the website.
            evaluateJavascript(webView, "oa.i.IRegistrationProcess.getUsername()") { username ->
                if (username == null) {
                    callback(null, null)
                    return@evaluateJavascript
                }

                evaluateJavascript(webView, "oa.i.IRegistrationProcess.getPassword()") { password ->
                    if (password != null) {
                        callback(username, password)
                    } else {
                        callback(null, null)
                    }
                }
            }
        }

        fun fetchSsoLoginData(webView: WebView, callback: (SingleSignOnProvider?, String?) -> Unit) {
            // Retrieve the single-sign-on provider and token via JavaScript from the website.
            evaluateJavascript(webView, "oa.i.IRegistrationProcess.getSsoProvider()") { providerString ->
                val provider = SingleSignOnProvider.from(providerString)

                // When from gives null, the token is never requested and callback receives two
                // nulls.
                if (provider == null) {
                    callback(null, null)
                    return@evaluateJavascript
                }

                evaluateJavascript(webView, "oa.i.IRegistrationProcess.getSsoToken()") { token ->
                    if (token != null) {
                        callback(provider, token)
                    } else {
                        callback(null, null)
                    }
                }
            }
        }

        /**
         * WebView hands back the script result JSON-encoded, so a null or undefined result arrives
         * as the text null; that text and empty results both map to null.
         */
        private fun evaluateJavascript(webView: WebView, javaScript: String, callback: (String?) -> Unit) {
            webView.evaluateJavascript(javaScript) { value ->
                if (value == null || value.isEmpty() || value.equals("null", true)) {
                    callback(null)

                    return@evaluateJavascript
                }

                var trimmedValue = value

                // Decode string results (JSON strings, quoted and escaped)
                if (trimmedValue.startsWith("\"") && trimmedValue.endsWith("\"") && trimmedValue.length >= 2) {
                    trimmedValue = JSONTokener(trimmedValue).nextValue() as String
                }

                callback.invoke(trimmedValue)
            }
        }

    }

}
