/*
 * Click handler that opens the community portal page in a WebViewModule when the device is online.
 * It titles the page with the community string. When offline, it shows a no-connection alert
 * through the fragment.
 */
package com.zendelix.showcase.modules

import android.view.View

import com.zendelix.framework.display.NetworkUtils
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ProjectModuleX
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.views.StandardButton

internal class CommunityClickListener(private val button: StandardButton, private val fragment: MyPageFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        if (NetworkUtils.isOnline(button.context)) {
            // The URL is built on every click, from the button's context, for the COMMUNITY portal
            // page.
            val portalPageUrl = OAX(button.context).projectX()
                    .portalPageUrl(ProjectModuleX.PortalPage.COMMUNITY)
            fragment.navigator().showFragment(WebViewModule.newInstance(
                    portalPageUrl, button.resources.getString(R.string.community)), null)
        } else {
            val noInternetText = fragment.getString(R.string.no_internet_connect)
            val alert: AlertDialogFragment = AlertDialogFragment.builder()
                    .message(noInternetText)
                    .positiveButton(fragment.getString(R.string.ok))
                    .build()
            // Passes no tag, unlike the logout dialog's LOGOUT_DIALOG tag, which
            // MyPageFragment.onClick matches on.
            fragment.onDialogRequested(alert, null)
        }
    }
}
