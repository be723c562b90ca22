@file:JvmName("TextUtilsKt")

package com.zendelix.showcase.framework.membership

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.Gravity
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.hohetauern.R

fun String.bold() = "<strong>${this}</strong>"

fun String.italic() = "<em>${this}</em>"

/**
 * Produces "<em><strong>text</strong></em>"; the text is not escaped.
 */
fun String.boldAndItalic() = bold().italic()

@Suppress("unused")
fun String.copyToClipboard(context: Context) {
    copyToClipboard(context, true)
}

/**
 * Copies the string to the Android clipboard and shows an optional helper toast message
 *
 * @param context App context
 * @param showToast If a helper toast should be shown to the user
 */
fun String.copyToClipboard(context: Context, showToast: Boolean = true) {
    // Returns without copying or showing a toast when the clipboard service is unavailable.
    val clipboardManager = ContextCompat.getSystemService(context, ClipboardManager::class.java) ?: return

    clipboardManager.setPrimaryClip(ClipData.newPlainText("text", this))

    if (showToast) {
        Toast.makeText(context, R.string.action_copied_to_clipboard, Toast.LENGTH_SHORT).apply {
            // Places the toast centred at the bottom, lifted by 90 dp converted to pixels for this
            // display.
            setGravity(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, 0, DisplayUtils.dpToPxInt(context, 90f))
            show()
        }
    }
}
