/*
 * Builds plain views for an action list. createContainer gives a vertical LinearLayout.
 * createButton gives a full-width row of 16sp text with 16dp padding on every side and a tappable
 * background. createDivider gives a full-width line. Rows and dividers carry LinearLayout params,
 * so they go into that container in whatever order the caller adds them.
 */
package com.zendelix.showcase.framework

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.hohetauern.R
import com.zendelix.showcase.framework.membership.setSelectableItemBackground

/**
 * Builds the action lists shown under a map snippet: a vertical container, full-width tappable
 * rows and one-pixel dividers.
 */
object ActionViewFactory {

    @JvmStatic
    fun createContainer(context: Context): LinearLayout =
        LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    @JvmStatic
    fun createButton(context: Context, @StringRes textRes: Int): TextView {
        val padding = DisplayUtils.dpToPxInt(context, 16f)
        return TextView(context).apply {
            setText(textRes)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPadding(padding, padding, padding, padding)
            // The MATCH_PARENT width makes the whole row, not just its text, the tap target.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setSelectableItemBackground()
        }
    }

    @JvmStatic
    fun createDivider(context: Context): View = View(context).apply {
        // Height 1 is raw pixels, not dp, so the line stays a single pixel at any density.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        setBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray_divider))
    }
}
