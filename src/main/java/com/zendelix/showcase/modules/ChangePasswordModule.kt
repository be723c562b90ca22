package com.zendelix.showcase.modules

import android.net.Uri
import android.os.Bundle
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.framework.Logger

/**
 * Community module to set a new password
 */
class ChangePasswordModule : WebViewModule() {

    companion object {
        /**
         * Creates a new instance of the [ChangePasswordModule]
         *
         * @param oa An [OAX] instance, used to assemble the module's URL
         * @param token A token used for authentication
         * @param title A title to use, can be `null`
         * @return A new [ChangePasswordModule] instance
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(oa: OAX, token: String, title: String? = null): ChangePasswordModule {
            // The page URL goes under "url" and the title under "module_title"; forUrl copies both
            // keys into the next instance.
            return ChangePasswordModule().apply {
                arguments = Bundle().apply {
                    putString("url", oa.communityX().getResetPasswordUrl(false, token))
                    putString("module_title", title ?: oa.context.getString(R.string.community_changePassword))
                }
            }
        }
    }

    /**
     * Only the changed-password redirect is handled here. Either the generic or the custom scheme
     * matches, compared without regard to case. Any other URL returns false.
     */
    override fun handleUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        if (uri != null) {
            val schemeGeneric = getString(R.string.app_uri_scheme_generic)
            val schemeCustom = getString(R.string.app__url_scheme)
            val hostChangedPassword = getString(R.string.app_uri_host_changed_password)
            if ((schemeGeneric.equals(uri.scheme, ignoreCase = true)
                            || schemeCustom.equals(uri.scheme, ignoreCase = true))
                && hostChangedPassword.equals(uri.host, ignoreCase = true)) {

                // stop here and return true to mark the URL as handled

                // then try to retrieve the LoginData...
                RegistrationFragment.fetchLoginData(webView!!) { username, password ->
                    if (username != null && password != null) {
                        // Login data is read back from the web view after the form is submitted.
                        // Login is only prepared when both username and password were found.
                        oax().communityX().user().prepareLogin(username, password)

                        // Starts a community sync right after login is prepared, before any
                        // navigation happens.
                        RepositoryManager.instance(requireContext()).requestCommunitySync()

                        // ...if it worked, just return to the origin module
                        moduleNavigator().popModule()
                        // If no "community" module is on the stack, one is opened instead, so the
                        // user still ends up there.
                        if (!moduleNavigator().popToModule("community"))
                            moduleNavigator().openModule("community")
                    } else {
                        // ...if not, log a problem
                        Logger.log(ChangePasswordModule::class.java.name, "Failed to extract LoginData")

                        // When extraction fails, nothing is retried. The module is simply closed.
                        moduleNavigator().popModule()
                    }
                }
                // The callback runs later, but true is returned now so the web view does not load
                // the redirect.
                return true
            }
        }
        return false
    }

    /**
     * The new instance keeps every existing argument, such as the title, and only the "url" value
     * is replaced.
     */
    override fun forUrl(url: String): WebViewModule {
        val newArguments = Bundle()
        arguments?.let { newArguments.putAll(it) }
        newArguments.putString("url", url)
        return ChangePasswordModule().apply { arguments = newArguments }
    }
}
