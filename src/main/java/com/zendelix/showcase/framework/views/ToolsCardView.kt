/*
 * A pill-shaped card holding one horizontal row of tappable text and icon actions, with a thin
 * divider view between neighbouring actions. Actions are appended, or inserted at a position that
 * childIndexForAction turns into a child index by counting dividers. Each action carries a string
 * tag that its click listener forwards to actionListener. An action copies the card's clickable
 * state when it is added, and setClickable rewires every child afterwards. Appending a text action
 * also shrinks every label's size and padding, step by step, until an estimated row width fits a
 * budget based on screen width.
 */
package com.zendelix.showcase.framework.views

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.hohetauern.R
import com.zendelix.showcase.framework.membership.children
import com.zendelix.showcase.framework.membership.setSelectableItemBackground

class ToolsCardView(context: Context, attrs: AttributeSet) : CardView(context, attrs) {

    /**
     * Holds every action, caret and divider, and all child indexes in this class refer to it
     * rather than to the card.
     */
    private lateinit var linearLayoutContainer: LinearLayout
    /**
     * Applied to each text action when it is created. It is set in setup and replaced by
     * setActionTextColor.
     */
    private var actionTextColor: Int = 0

    /**
     * Receives the tag of a tapped action. While null, taps do nothing.
     */
    var actionListener: ActionListener? = null

    init {
        setup(context, attrs)

    }

    private fun setup(context: Context, attrs: AttributeSet) {
        setCardBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray))
        actionTextColor = ContextCompat.getColor(context, R.color.oa_gray_divider)

        linearLayoutContainer = LinearLayout(context).apply {
            // LayoutTransition animates children as actions and dividers are added or removed.
            layoutTransition = LayoutTransition()
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray))
        }

        addView(linearLayoutContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }


    fun setColor(@ColorInt color: Int) {
        setCardBackgroundColor(color)
    }

    fun setActionTextColor(@ColorInt color: Int) {
        actionTextColor = color

        // Only existing TextViews are recoloured, while text actions added later pick up the
        // stored colour.
        linearLayoutContainer.children().forEach {
            if (it is TextView) {
                it.setTextColor(actionTextColor)
            }
        }
    }

    /**
     * Dividers go too, so the next action added starts without a leading divider.
     */
    fun clear() {
        linearLayoutContainer.removeAllViews()
    }

    /**
     * Adds a single-line text action. A null or out-of-range position appends, and only the append
     * path runs the text-fitting pass.
     */
    fun addTextAction(text: String, tag: String, position: Int? = null) {
        val hPad = DisplayUtils.dpToPxInt(context, 10f)
        val vPad = DisplayUtils.dpToPxInt(context, 8f)

        val textView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            setTag(tag)
            setText(text)
            gravity = Gravity.CENTER
            maxLines = 1
            setPadding(hPad, vPad, hPad, vPad)
            setTextColor(actionTextColor)
            // measuredWidth already includes the padding, so minWidth adds it a second time: text
            // 80 px wide with hPad 25 px measures 130 px and gets a minWidth of 180 px.
            measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
            minWidth = measuredWidth + (hPad * 2)
            setSelectableItemBackground()
            // Copies the card's clickable state at this moment, and a later setClickable call
            // updates it.
            isClickable = this@ToolsCardView.isClickable
        }

        if (textView.isClickable) {
            textView.setOnClickListener {
                (it.tag as? String)?.let { actionListener?.onAction(it) }
            }
        }

        // Zero width with weight 1 makes actions share the row's free width by weight rather than
        // by content.
        val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            gravity = Gravity.CENTER
        }

        // Read before any divider is added, so the first action in an empty row gets no divider.
        val hasChildren = linearLayoutContainer.childCount > 0

        if (position != null) {
            // Actions are separated by dividers, so an action starts right after the divider that
            // closes the previous one. An index outside the children falls through to the
            // append below.
            val index = childIndexForAction(position)

            if (index in 0 until linearLayoutContainer.childCount) {
                var ci = index

                if (hasChildren) {
                    // The divider goes in first; the new view then takes the same slot, which
                    // leaves the divider after it.
                    addDivider(ci)
                }

                linearLayoutContainer.addView(textView, ci, params)
                // Inserted actions return here and skip the text fitting below.
                return
            }
        }

        // Appended actions get a divider in front, which keeps the one-divider-per-gap layout that
        // childIndexForAction counts on.
        if (hasChildren) {
            addDivider(null)
        }

        linearLayoutContainer.addView(textView, params)

        // The container padding is reset before fitting because fitTextToWidth narrows it by 2 px
        // on each side per shrink step.
        linearLayoutContainer.setPadding(0, 0, 0, 0)

        // Adapt text size according to available space

        val buttonPad = context.resources.displayMetrics.widthPixels - DisplayUtils.dpToPxInt(context, 56f) * 2 - hPad * 4
        // The budget above is screen width minus 112 dp and four text paddings. The paint starts
        // at a raw 17, which measureTextWidth treats as sp.
        val textPaint = Paint().apply {
            typeface = Typeface.DEFAULT
            textSize = 17f
        }

        fitTextToWidth(hPad, buttonPad, textPaint)
    }

    /**
     * Estimates the row as if every label were as wide as the widest, plus 20 px each: three
     * labels whose widest is 100 px give 3*100 + 3*20 = 360. On return the paint's size is the
     * last label's size in sp, which drives the loop in fitTextToWidth.
     */
    private fun measureTextWidth(textPaint: Paint): Int {
        val bounds = Rect()
        val availableTextSize = textPaint.textSize
        val factor = 10

        textPaint.textSize = DisplayUtils.spToPx(context, availableTextSize)

        var maxWidth = 0
        var lastTextSp = 0f
        var numTextViews = 0

        linearLayoutContainer.children().forEach {
            if (it is TextView) {
                numTextViews++
                textPaint.getTextBounds(it.text.toString(), 0, it.text.length, bounds)

                if (bounds.width() > maxWidth) {
                    maxWidth = bounds.width()
                }

                // Only the last TextView's size survives the loop.
                lastTextSp = DisplayUtils.pxToSp(context, it.textSize)
            }
        }

        textPaint.textSize = lastTextSp
        return (maxWidth * numTextViews) + (numTextViews * factor * 2)
    }

    /**
     * Shrinks every label by 1 sp per step and recurses until the estimate fits buttonWidth or the
     * paint size is no longer above 12. A row whose last label is 17 sp gets at most five steps,
     * ending at 12 sp.
     */
    private fun fitTextToWidth(startPad: Int, buttonWidth: Int,
                               textPaint: Paint) {
        var tPad = startPad
        val textWidth = measureTextWidth(textPaint)

        if (textWidth > buttonWidth && textPaint.textSize > 12) {
            // Each step cuts the inner label padding by 4 px and narrows the container's side
            // padding by 2 px.
            tPad -= 4

            // Reduce text and padding

            linearLayoutContainer.setPadding(linearLayoutContainer.paddingLeft - 2,
                    linearLayoutContainer.paddingTop,
                    linearLayoutContainer.paddingRight - 2,
                    linearLayoutContainer.paddingBottom)

            // Lowered here, then re-measured at the new size in the recursive call.
            textPaint.textSize += -1f

            var i = 1

            linearLayoutContainer.children().forEach {
                if (it is TextView) {
                    it.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.pxToSp(context, it.textSize) - 1)

                    if (i == 1) {
                        it.setPadding(it.paddingLeft, it.paddingTop, tPad, it.paddingBottom)
                    }
                    // i counts TextViews only, while the midpoint counts every child. With three
                    // labels and two dividers the midpoint is (5+1)/2 = 3, so the first label gets
                    // only right padding, the third only left, and the second both.
                    if (i == (linearLayoutContainer.childCount + 1) / 2) {
                        it.setPadding(tPad, it.paddingTop, it.paddingRight, it.paddingBottom)
                    } else if (i > 1) {
                        it.setPadding(tPad, it.paddingTop, tPad, it.paddingBottom)
                    }
                    i++
                }
            }

            fitTextToWidth(tPad, buttonWidth, textPaint)
        }
    }

    /**
     * Adds an icon, optionally followed by a white-tinted caret with the same tag, so tapping
     * either reports one tag. Position works as in addTextAction, and no text fitting runs.
     */
    fun addImageAction(@DrawableRes imageResId: Int, tag: String, withMenuCaret: Boolean = false,
                        position: Int? = null) {
        val hPad = DisplayUtils.dpToPxInt(context, 8f)
        val vPad = DisplayUtils.dpToPxInt(context, 4f)

        val imageView = ImageView(context).apply {
            setTag(tag)
            adjustViewBounds = true
            maxWidth = DisplayUtils.dpToPxInt(context, 44f)
            maxHeight = DisplayUtils.dpToPxInt(context, 40f)
            setImageResource(imageResId)
            scaleType = ImageView.ScaleType.FIT_CENTER
            // With a caret, the icon drops its right padding so the caret sits against it.
            setPadding(hPad, vPad, if (withMenuCaret) 0 else hPad, vPad)
            setSelectableItemBackground()
            isClickable = this@ToolsCardView.isClickable
        }

        val menuButton = if (withMenuCaret) {
            ImageView(context).apply {
                setTag(tag)
                setImageResource(R.drawable.ic_caret_down)
                colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.oa_white),
                        PorterDuff.Mode.SRC_IN)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(0, vPad, hPad, vPad)
            }
        } else {
            null
        }

        // setOnClickListener also makes the caret clickable, although no clickable flag is copied
        // to it.
        if (isClickable) {
            val clickListener = View.OnClickListener {
                (it.tag as? String)?.let { actionListener?.onAction(it) }
            }
            imageView.setOnClickListener(clickListener)
            menuButton?.setOnClickListener(clickListener)
        }

        // The icon takes weight 2 and the caret weight 1, so an icon with caret uses three weight
        // units against a text action's one.
        val imageParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f).apply {
            gravity = Gravity.CENTER
        }

        val buttonParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            gravity = Gravity.CENTER
        }

        val hasChildren = linearLayoutContainer.childCount > 0

        if (position != null) {
            val index = childIndexForAction(position)

            if (index in 0 until linearLayoutContainer.childCount) {
                var ci = index

                if (hasChildren) {
                    addDivider(ci)
                }

                linearLayoutContainer.addView(imageView, ci, imageParams)

                if (withMenuCaret && menuButton != null) {
                    // The caret goes right after the icon, and the divider inserted at ci ends up
                    // after both.
                    linearLayoutContainer.addView(menuButton, ci + 1, buttonParams)
                }
                return
            }
        }

        if (hasChildren) {
            addDivider(null)
        }

        linearLayoutContainer.addView(imageView, imageParams)

        if (withMenuCaret && menuButton != null) {
            linearLayoutContainer.addView(menuButton, buttonParams)
        }
    }

    /**
     * The icon and caret share a tag, and the icon is the earlier child, so it is the view found.
     */
    fun findViewByTag(tag: String) : View? {
        return linearLayoutContainer.findViewWithTag(tag)
    }

    /**
     * A 1 dp, full-height View that childIndexForAction counts as a divider because it is neither
     * a TextView nor an ImageView. A null position appends.
     */
    private fun addDivider(position: Int?) {
        val division = View(context)
        division.setBackgroundResource(R.color.oa_gray_divider)

        val dividerWidth = DisplayUtils.dpToPxInt(context, 1f)

        if (position != null) {
            linearLayoutContainer.addView(division, position, LayoutParams(dividerWidth, LayoutParams.MATCH_PARENT))
        } else {
            linearLayoutContainer.addView(division, LayoutParams(dividerWidth, LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * Returns the index right after the given number of dividers: for [text, divider, icon, caret,
     * divider, text], position 2 gives 5. With fewer dividers than position, or an empty row, it
     * returns childCount.
     */
    private fun childIndexForAction(position: Int): Int {
        var dividers = 0
        for (i in 0 until linearLayoutContainer.childCount) {
            if (dividers == position) return i
            val child = linearLayoutContainer.getChildAt(i)
            if (child !is TextView && child !is ImageView) dividers++
        }
        return linearLayoutContainer.childCount
    }

    /**
     * Rewires every child, dividers included. Dividers carry no String tag, so their clicks report
     * nothing.
     */
    override fun setClickable(clickable: Boolean) {
        super.setClickable(clickable)
        linearLayoutContainer.isClickable = clickable

        linearLayoutContainer.children().forEach {
            if (clickable) {
                it.setOnClickListener {
                    (it.tag as? String)?.let { actionListener?.onAction(it) }
                }
            } else {
                it.setOnClickListener(null)
            }
            it.isClickable = clickable
        }
    }

    override fun onSizeChanged(xNew: Int, yNew: Int, xOld: Int, yOld: Int) {
        super.onSizeChanged(xNew, yNew, xOld, yOld)
        // Half the height as the corner radius rounds both ends fully.
        radius = yNew / 2f
    }

    interface ActionListener {
        fun onAction(tag: String)
    }
}
