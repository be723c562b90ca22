/*
 * Builds a two-button alert whose positive button opens the store page of this app's own package
 * through a market: URI. The negative button, having no listener, only dismisses the dialog.
 */
package com.zendelix.showcase.framework

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.zendelix.hohetauern.R
import com.zendelix.showcase.framework.dialog.BaseDialogFragment

/** Asks a user who just gave a good rating to rate the app too; "rate" opens the app's store page. */
class RateAppDialogFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.rate_app_title)
            .setMessage(R.string.rate_app_text)
            .setPositiveButton(R.string.rate_app_rate) { _, _ ->
                val uri = Uri.parse("market://details?id=" + requireContext().packageName)
                // With no app to handle market: URIs, startActivity throws
                // ActivityNotFoundException. The exception is caught and logged as a warning, so
                // the tap only closes the dialog.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    Logger.warn(javaClass.name, "No store app: $e")
                }
            }
            .setNegativeButton(R.string.not_now, null)
            .create()

    companion object {
        @JvmStatic
        fun create() = RateAppDialogFragment()
    }
}
