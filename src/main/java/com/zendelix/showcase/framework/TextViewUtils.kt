package com.zendelix.showcase.framework

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.display.StringFormatter
import com.zendelix.framework.display.StringUtils2
import com.zendelix.hohetauern.R
import com.zendelix.showcase.content.DescriptionTextView
import com.zendelix.showcase.framework.views.RoundedBadgeSpan
import java.util.regex.Pattern
import kotlin.math.max

object TextViewUtils {

    /**
     * Set text on text view if text is not null and view is not focused
     *
     * @param textView on which to set the text
     * @param text which will be set on the view
     * @return true if the text was set
     */
    @JvmStatic
    fun setTextIfNotFocused(textView: TextView?, text: String?): Boolean {
        // A focused view is skipped so text the user is editing is not overwritten.
        if (text != null && textView != null && !textView.isFocused) {
            textView.text = text
            return true
        }
        return false
    }

    @JvmStatic
    fun setTrimmedTextOrHide(textView: TextView?, text: String?): Boolean {
        if (textView == null) {
            return false
        }
        return if (setTrimmedText(textView, text)) {
            true
        } else {
            // Only hides the view; it is never made visible again here, so a caller reusing the
            // view must restore visibility.
            textView.visibility = View.GONE
            false
        }
    }

    /**
     * Sets the formatted text without line breaks and surrounding whitespace
     */
    @JvmStatic
    fun setTrimmedText(textView: TextView?, text: String?): Boolean {
        if (textView == null) {
            return false
        }
        var trimmedText: String? = null
        if (text != null) {
            // Newlines are removed rather than replaced by spaces, so "a\nb" becomes "ab"; trim
            // drops every char up to ' ', including control characters.
            trimmedText = StringFormatter.format(text).toString().replace(Regex("\n"), "").trim { it <= ' ' }
            textView.text = trimmedText
        }
        // The result is judged on the trimmed text, so whitespace-only input counts as empty and
        // lets setTrimmedTextOrHide hide the view.
        return StringUtils2.isNotEmpty(trimmedText)
    }

    @JvmStatic
    @JvmOverloads
    fun setDescriptionTextOrHide(textView: DescriptionTextView?, text: String?, style: Boolean = true): Boolean {
        return if (textView == null) {
            false
        } else if (setDescriptionTextWithLinks(textView, text, style)) {
            true
        } else {
            textView.visibility = View.GONE
            false
        }
    }

    @JvmStatic
    @JvmOverloads
    fun setTextOrHide(textView: TextView?, text: String?, style: Boolean = true): Boolean {
        return if (textView == null) {
            false
        } else if (setTextWithLinks(textView, text, style)) {
            true
        } else {
            textView.visibility = View.GONE
            false
        }
    }

    @JvmStatic
    @JvmOverloads
    fun setTextWithLinks(textView: TextView?, text: String?, style: Boolean = true): Boolean {
        if (textView == null) {
            return false
        }
        if (text != null) {
            textView.text = StringFormatter.format(text)
            if (style) {
                enableLinks(textView)
            }
        }
        // The result checks the raw input, not the formatted text, so the view stays visible even
        // if formatting produces nothing.
        return StringUtils2.isNotEmpty(text)
    }

    @JvmStatic
    fun setDescriptionTextWithLinks(
        textView: DescriptionTextView?,
        text: String?,
        style: Boolean
    ): Boolean {
        if (textView == null) {
            return false
        }
        if (text != null) {
            // Text is still set when style is false; only the description styling is skipped.
            textView.text = StringFormatter.format(text)
            if (style) {
                updateDescription(textView)
            }
        }
        return StringUtils2.isNotEmpty(text)
    }

    @JvmStatic
    fun hasText(textView: TextView): Boolean {
        return textView.text != null && textView.text.isNotEmpty()
    }

    @JvmStatic
    fun updateDescription(textView: DescriptionTextView) {
        textView.applyTextStyle()
    }

    @JvmStatic
    fun enableLinks(textView: TextView) {
        textView.setLinkTextColor(ContextCompat.getColor(textView.context, R.color.customer_colors__link))
        textView.movementMethod = LinkMovementMethod.getInstance()
        // Only lowercase schemes match, and a link runs to the next space or newline; the filter
        // strips punctuation that precedes a trailing space.
        Linkify.addLinks(textView, Pattern.compile("[a-z]+://[^ \\n]*"), null, null, TrailingPunctuationFilter)
        // Must run after Linkify, because it replaces the URLSpans that Linkify just added.
        linkifyUrlSpans(textView)
    }

    @JvmStatic
    private fun linkifyUrlSpans(textView: TextView) {
        // Prevent underlined links

        textView.text = replaceUrlSpans(textView.text)
    }

    /**
     * Colorfy a range of text within the text with the specified color using [ForegroundColorSpan]
     *
     * @param text on which to colorfy a subrange
     * @param from start of range to colorfy
     * @param intoexclusive end of range of colorfy
     * @param color to use in the range
     * @return the spannable text with colorized range
     */
    @JvmStatic
    fun colorRange(text: CharSequence, from: Int, intoexclusive: Int, color: Int): Spannable {
        // The range is checked before clamping, so a reversed range throws even when both ends lie
        // out of bounds.
        if (from > intoexclusive) {
            throw IllegalArgumentException("start must not be greater than end")
        }
        // Both ends are clamped into the text, the start no further than the end; for "abc" with
        // 1..10 the span covers 1..3.
        val to = intoexclusive.coerceIn(0, text.length)
        val start = from.coerceIn(0, to)

        val builder = SpannableStringBuilder(text)
        builder.setSpan(ForegroundColorSpan(color), start, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    private class NoUnderlineUrlSpan : URLSpan {

        constructor(url: String) : super(url)

        /**
         * Used by CREATOR so the span survives parceling, for example when TextView state is
         * saved.
         */
        private constructor(parcel: Parcel) : super(parcel)

        override fun updateDrawState(textPaint: TextPaint) {
            super.updateDrawState(textPaint)

            // Turned off after super, which enables underlining for URLSpan.
            textPaint.isUnderlineText = false
        }

        companion object CREATOR : Parcelable.Creator<NoUnderlineUrlSpan> {

            override fun createFromParcel(source: Parcel): NoUnderlineUrlSpan {
                return NoUnderlineUrlSpan(source)
            }

            override fun newArray(size: Int): Array<NoUnderlineUrlSpan?> {
                return arrayOfNulls(size)
            }
        }
    }

    @JvmStatic
    private fun replaceUrlSpans(text: CharSequence): Spannable {
        // Works on a copy; the text passed in keeps its original spans.
        val originalText = SpannableString(text)

        originalText.getSpans(0, originalText.length, URLSpan::class.java).forEach {
            val start = originalText.getSpanStart(it)
            val end = originalText.getSpanEnd(it)

            originalText.removeSpan(it)
            // The same range is kept, but flags are 0 rather than the original span's flags.
            originalText.setSpan(NoUnderlineUrlSpan(it.url), start, end, 0)
        }
        return originalText
    }

    /**
     * Style a partial section with a small label style
     *
     * @param context the context
     * @param textView text view on which to set the span
     * @param label the label text for style, will be put in front of the textView text
     * @param backgroundColor span background color
     * @param textColor span text color
     * @param borderColor span border color
     * @param relSize relative size for span text [0..1]
     * @param adjustMargin increase the text view padding so that the label fits
     */
    @JvmStatic
    @JvmOverloads
    fun setLabel(
        context: Context,
        textView: TextView?,
        label: String,
        backgroundColor: Int,
        textColor: Int,
        borderColor: Int = -1,
        relSize: Float = .75f,
        adjustMargin: Boolean = true
    ) {

        setLabelSpan(
            textView,
            label,
            backgroundColor,
            textColor,
            relSize,
            paddingHorizontal = DisplayUtils.dpToPx(context, 3f),
            paddingVertical = DisplayUtils.dpToPx(context, 2f),
            loff = DisplayUtils.dpToPx(context, 2f),
            adjustMargin = adjustMargin,
            borderColor = borderColor
        )
    }

    /**
     * Style a partial section with a small label style
     *
     * @param context the context
     * @param textView text view on which to set the span
     * @param label the label text for style, will be put in front of the textView text
     * @param backgroundColor span background color
     * @param textColor span text color
     * @param borderColor span border color
     * @param borderWidth span border width
     * @param size relative font size to apply
     * @param adjustMargin increase the text view padding so that the label fits
     * @param dotSize size of the dot in dp
     */
    @JvmStatic
    @JvmOverloads
    fun setLabelWithPadding(
        context: Context,
        textView: TextView?,
        label: String,
        backgroundColor: Int,
        textColor: Int,
        borderColor: Int = -1,
        borderWidth: Int = -1,
        size: Float = 1f,
        adjustMargin: Boolean = true,
        dotSize: Float = 1f
    ) {

        setLabelSpan(
            textView,
            label,
            backgroundColor,
            textColor,
            size,
            paddingHorizontal = DisplayUtils.dpToPx(context, 6f),
            paddingVertical = DisplayUtils.dpToPx(context, 6f),
            loff = DisplayUtils.dpToPx(context, 2f),
            adjustMargin = adjustMargin,
            borderColor = borderColor,
            borderWidth = borderWidth,
            dotSize = DisplayUtils.dpToPx(context, dotSize)
        )
    }

    /**
     * Style a partial section with a small label style
     *
     * @param textView text view on which to set the span
     * @param label the label text for style
     * @param backgroundColor span background color
     * @param textColor span text color
     * @param size relative font size to apply
     * @param paddingHorizontal horizontal text padding
     * @param paddingVertical vertical text padding
     * @param loff left text offset
     * @param adjustMargin increase the text view padding so that the label fits
     * @param borderColor span border color
     * @param borderWidth span border width
     * @param dotSize size of the dot
     */
    @JvmStatic
    @JvmOverloads
    fun setLabelSpan(
        textView: TextView?,
        label: String,
        backgroundColor: Int,
        textColor: Int,
        size: Float,
        paddingHorizontal: Float,
        paddingVertical: Float,
        loff: Float,
        adjustMargin: Boolean = true,
        borderColor: Int = -1,
        borderWidth: Int = -1,
        dotSize: Float = 1f
    ) {
        // The label is placed in front; when the view already has text a single space separates
        // them, e.g. "NEW" + "Trail" becomes "NEW Trail".
        var newText = label

        val currentText = textView?.text
        if (currentText != null && currentText.isNotEmpty()) {
            newText = "$newText $currentText"
        }

        val span = SpannableString(newText)

        // The 2dp "loff" rounds the badge corners; no caller gives a dot color, so no dot is
        // drawn (the span sizes its dot from the text, not from dotSize).
        val roundedBadgeSpan = RoundedBadgeSpan(
            backgroundColor = backgroundColor,
            foregroundColor = textColor,
            relativeSize = size,
            horizontalPadding = paddingHorizontal,
            verticalPadding = paddingVertical,
            borderRadius = loff,
            dotColor = -1,
            borderColor = borderColor,
            borderWidth = borderWidth.toFloat()
        )

        if (adjustMargin && textView != null) {
            // Padding is only raised to half the label padding, never lowered below the view's
            // existing padding.
            val newPadding = paddingHorizontal.toInt() / 2
            val newPaddingY = paddingVertical.toInt() / 2

            textView.setPadding(
                max(newPadding, textView.paddingLeft),
                max(newPaddingY, textView.paddingTop),
                max(newPadding, textView.paddingRight),
                max(newPaddingY, textView.paddingBottom)
            )
        }

        // Apply the badge style to the label part only
        span.setSpan(roundedBadgeSpan, 0, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // A null textView still builds the span but sets nothing.
        textView?.setText(span, TextView.BufferType.SPANNABLE)
    }
}

// The same helpers as top-level functions, under the names some views import.
fun setLabel(context: Context, textView: TextView?, label: String, backgroundColor: Int, textColor: Int, borderColor: Int = -1) =
    TextViewUtils.setLabel(context, textView, label, backgroundColor, textColor, borderColor)

fun setLabelWithPadding(context: Context, textView: TextView?, label: String, backgroundColor: Int, textColor: Int, borderColor: Int = -1, borderWidth: Int = -1) =
    TextViewUtils.setLabelWithPadding(context, textView, label, backgroundColor, textColor, borderColor, borderWidth)

fun TextView.setTextWithLinks(text: String?) = TextViewUtils.setTextWithLinks(this, text)
