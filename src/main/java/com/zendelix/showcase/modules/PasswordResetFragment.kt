/*
 * Shows the lost-password page in a module web view. newInstance stores the community API's URL
 * and a title, falling back to a string resource, and handleUrl loads every requested URL in
 * place.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX

/**
 * Shows the lost password url in a webview.
 */
class PasswordResetFragment : ModuleFragment() {

    companion object {
        @JvmStatic
        fun newInstance(oa: OAX, title: String? = null): PasswordResetFragment {
            val args = Bundle().apply {
                // The URL is resolved once at creation and kept in the arguments.
                putString("url", oa.communityX().getLostPasswordUrl(false))
                putString("module_title", title ?: oa.context.getString(R.string.community_password_reset))
            }
            return PasswordResetFragment().apply { arguments = args }
        }
    }

    override fun handleUrl(url: String): Boolean {
        setUrl(url)
        return true
    }
}
