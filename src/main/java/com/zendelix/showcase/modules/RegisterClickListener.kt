/*
 * Register button handler. Online, it passes MyPageAction.OPEN_REGISTER to the fragment's
 * onAction; offline, it shows an OK-only no-connection alert, like the community button does.
 */
package com.zendelix.showcase.modules

import android.view.View

import com.zendelix.framework.display.NetworkUtils
import com.zendelix.hohetauern.R
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.views.StandardButton

internal class RegisterClickListener(private val button: StandardButton, private val fragment: MyPageFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // Connectivity is checked on every click, using the button's context.
        if (NetworkUtils.isOnline(button.context)) {
            fragment.onAction(MyPageAction.OPEN_REGISTER)
        } else {
            val noInternetText = fragment.getString(R.string.no_internet_connect)
            val alert: AlertDialogFragment = AlertDialogFragment.builder()
                    .message(noInternetText)
                    .positiveButton(fragment.getString(R.string.ok))
                    .build()
            fragment.onDialogRequested(alert, null)
        }
    }
}
