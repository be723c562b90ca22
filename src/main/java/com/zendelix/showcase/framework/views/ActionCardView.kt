/*
 * Builds a card with 4 dp elevation and 6 dp corners that holds a horizontally centred text above
 * a borderless button, all created in code. Callers set the content and click handling through the
 * public text and action views.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.material.button.MaterialButton
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.skyline.R

class ActionCardView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : CardView(context, attrs, defStyleAttr) {

    val text: TextView
    val action: Button

    init {
        cardElevation = DisplayUtils.dpToPx(context, 4f)
        radius = DisplayUtils.dpToPx(context, 6f)
        val linearLayout = RelativeLayout(context)
        val padding = DisplayUtils.dpToPxInt(context, 16f)
        linearLayout.setPadding(padding, padding, padding, padding)

        // Add text view
        text = TextView(context)
        text.gravity = Gravity.CENTER_HORIZONTAL
        // The button's BELOW rule refers to this id, so the text must have one before the button's
        // layout params are built.
        text.id = View.generateViewId()
        val textParams = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        textParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        linearLayout.addView(text, textParams)

        // Add button
        action = MaterialButton(context, null, R.attr.borderlessButtonStyle)
        val actionParams = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        actionParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        actionParams.addRule(RelativeLayout.BELOW, text.id)
        linearLayout.addView(action, actionParams)
        // Only the padded RelativeLayout is a direct child of the card; the text and the button
        // live inside it.
        addView(linearLayout)
    }
}
