/*
 * Shows a single-line property label: it inflates one TextView and routes every text setter into
 * showStyledText. The overloads differ only in how they supply the string, the two colours and the
 * label padding. Resource ids are resolved here, the default colours are the gray divider and
 * black, and paddings that are not given are passed as -1. showStyledText empties the view and
 * then hands off to one of two formatting helpers, chosen by linkify.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.zendelix.hohetauern.R
import com.zendelix.showcase.framework.setLabel
import com.zendelix.showcase.framework.setLabelWithPadding

class PropertyView : LinearLayout {

    private lateinit var textView: TextView

    /**
     * The two shorter constructors chain here, so inflation and the lookup below run once for
     * every construction path.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.view_property, this)

        textView = findViewById(R.id.property_text_view)

        // isForceDarkAllowed exists only from API 29, and turning it off stops system force-dark
        // from altering the chosen text colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            textView.isForceDarkAllowed = false
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context) : this(context, null)

    @JvmOverloads
    fun setTextResource(@StringRes resourceId: Int, linkify: Boolean = false) {
        setText(resources.getString(resourceId), linkify)
    }

    @JvmOverloads
    fun setText(text: String, linkify: Boolean) {
        // The gray divider colour as primary and black as secondary are the same defaults the
        // padding overload uses.
        showStyledText(
            text,
            ContextCompat.getColor(context, R.color.oa_gray_divider),
            ContextCompat.getColor(context, R.color.oa_black),
            linkify
        )
    }

    /**
     * Sets the text from a string resource, using the given label padding
     */
    @JvmOverloads
    fun setTextResource(@StringRes resourceId: Int, labelPadding: Int, linkify: Boolean = false) {
        showStyledText(
            resources.getString(resourceId),
            ContextCompat.getColor(context, R.color.oa_gray_divider),
            ContextCompat.getColor(context, R.color.oa_black),
            linkify,
            labelPadding,
            -1
        )
    }

    /**
     * Sets the text from a string resource, using the given colors
     */
    @JvmOverloads
    fun setTextResource(@StringRes resourceId: Int, primaryColor: Int, secondaryColor: Int, linkify: Boolean = false) {
        showStyledText(
            resources.getString(resourceId),
            primaryColor,
            secondaryColor,
            linkify,
            -1,
            -1
        )
    }

    @JvmOverloads
    fun showStyledText(
        text: String,
        primaryColor: Int,
        secondaryColor: Int,
        linkify: Boolean = false,
        labelPadding: Int = -1,
        textPadding: Int = -1
    ) {
        // Clears the text before the helper formats the new string, so none of the earlier content
        // is left in the view.
        clearText()
        // With linkify, textPadding is not passed on, so only the non-linkify path uses it.
        if (linkify) {
            setLabel(context, textView, text, primaryColor, secondaryColor, labelPadding)
        } else {
            setLabelWithPadding(context, textView, text, primaryColor, secondaryColor, labelPadding, textPadding)
        }
    }

    private fun clearText() {
        textView.text = ""
    }
}
