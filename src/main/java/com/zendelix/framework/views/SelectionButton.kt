package com.zendelix.framework.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes

/**
 * A row that opens a selection: a title with the chosen value (and a subtitle) under it, an
 * optional start image and a divider below. Built at once from a layout file (its android:text is
 * the title); a button created in code builds its children when [initialize] is called.
 */
open class SelectionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    createdInCode: Boolean = false
) : LinearLayout(context, attrs) {

    private lateinit var startImage: ImageView
    private lateinit var titleView: TextView
    private lateinit var valueView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var divider: View

    init {
        if (!createdInCode) {
            initialize()
            // the title a layout gives (android:text)
            attrs?.let { context.obtainStyledAttributes(it, intArrayOf(android.R.attr.text)) }?.also { layoutText ->
                text = layoutText.getText(0)
                layoutText.recycle()
            }
        }
    }

    fun initialize() {
        orientation = VERTICAL
        isClickable = true
        isFocusable = true
        val padding = (16 * resources.displayMetrics.density).toInt()
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding / 2, padding, padding / 2)
        }
        startImage = ImageView(context).apply { visibility = GONE; setPaddingRelative(0, 0, padding, 0) }
        val column = LinearLayout(context).apply { orientation = VERTICAL }
        titleView = TextView(context)
        valueView = TextView(context).apply { visibility = GONE }
        subtitleView = TextView(context).apply { visibility = GONE }
        column.addView(titleView)
        column.addView(valueView)
        column.addView(subtitleView)
        row.addView(startImage)
        row.addView(column, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        divider = View(context).apply { setBackgroundColor(0x1F000000) }
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(divider, LayoutParams(LayoutParams.MATCH_PARENT, 1))
    }

    var text: CharSequence?
        get() = titleView.text
        set(value) {
            titleView.text = value
        }

    var textSize: Float
        get() = titleView.textSize
        set(value) = titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, value)

    /** The chosen value under the title; hidden while empty. */
    var subText: CharSequence?
        get() = valueView.text
        set(value) = show(valueView, value)

    fun setValue(value: CharSequence?, subtitle: CharSequence?) {
        subText = value
        show(subtitleView, subtitle)
    }

    /** The value as a secondary text (e.g. a section's entry count) with its spoken [description]. */
    fun setSecondaryText(value: CharSequence?, description: CharSequence?) { subText = value; valueView.contentDescription = description }

    fun setSecondaryTextAppearance(@StyleRes style: Int, gravity: Int) { valueView.setTextAppearance(style); valueView.gravity = gravity }

    fun setStartImage(@DrawableRes image: Int) {
        startImage.setImageResource(image)
        startImage.visibility = VISIBLE
    }

    fun setDividerColor(drawable: Drawable?) {
        divider.background = drawable
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1f else 0.5f
    }

    private fun show(view: TextView, text: CharSequence?) {
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
    }
}
