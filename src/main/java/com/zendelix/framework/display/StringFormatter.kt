package com.zendelix.framework.display

import android.text.Html
import android.text.Spanned

/**
 * Turns texts that carry HTML markup (as the content texts do) into styled text.
 */
object StringFormatter {

    /** A null [text] gives empty text. */
    @JvmStatic
    fun format(text: String?): Spanned = Html.fromHtml(text ?: "", Html.FROM_HTML_MODE_LEGACY)

    @JvmStatic
    fun fromHtml(text: String?): Spanned = format(text)
}
