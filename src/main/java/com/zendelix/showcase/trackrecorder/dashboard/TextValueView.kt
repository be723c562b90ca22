/*
 * Builds a vertical value tile by inflating a layout into this LinearLayout and keeping its main
 * and subtext views for subclasses to fill. The subtext comes from a string resource and may get a
 * drawable at its start.
 */
package com.zendelix.showcase.trackrecorder.dashboard

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.hohetauern.R

open class TextValueView(context: Context,
                    subtextResId: Int, drawableResId: Int) : LinearLayout(context) {

    protected lateinit var textView: TextView
    protected lateinit var subtextView: TextView

    init {
        val subtext = context.getString(subtextResId)

        initView(context, subtext, drawableResId)
    }

    private fun initView(context: Context, subtext: String?, drawableResId: Int) {
        // Inflating with this as the root attaches the layout's children here, which the
        // findViewById calls below depend on.
        View.inflate(context, R.layout.view_text_value, this)

        orientation = VERTICAL

        textView = findViewById(R.id.text_value_text)
        subtextView = findViewById(R.id.text_value_subtext)

        if (subtext != null) {
            subtextView.text = subtext
        }

        // -1 means no drawable next to the subtext
        if (drawableResId != -1) {
            subtextView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableResId, 0, 0, 0)
        }
    }
}
