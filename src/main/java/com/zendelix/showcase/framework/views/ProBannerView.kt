/*
 * Shows an upgrade banner with a label and a more-info button, but only while the purchase
 * settings report that pro account upgrades are enabled. refresh is the entry point: it clears the
 * frame and, if the banner should show, logs an impression and rebuilds the content from scratch.
 * onMeasure turns the empty frame into a zero-sized view. Button clicks go to whatever listener is
 * set at the moment of the click.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.hohetauern.R
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.purchase.PurchaseSettings

open class ProBannerView : FrameLayout {

    private var subscriptionChecker: PurchaseSettings? = null
    private var listener: ProBannerListener? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    /**
     * Runs from the only constructor, and the purchase settings created here are read on every
     * refresh. Force dark is switched off on API 29 and later so the banner keeps its own colours.
     */
    private fun init(context: Context, attrs: AttributeSet? = null) {
        subscriptionChecker = PurchaseSettings(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
    }

    fun refresh(hide: Boolean) {
        // A null checker, a false flag or hide all leave the frame empty.
        if (subscriptionChecker?.isProAccountUpgradesEnabled() != true || hide) {
            removeAllViews()
        } else {
            Analytics.trackImpression(Analytics.ImpressionType.SNIPPET_LIST)
            // Any previous container is removed before a new one is built, so banners do not stack.
            removeAllViews()
            buildContent()
        }
    }

    private fun buildContent() {
        // The vertical margin dimension also serves as the horizontal padding and as the top and
        // bottom margins of the 130 dp container.
        val verticalMargin = context.resources.getDimension(R.dimen.activity_vertical_margin).toInt()

        // Surrounding view
        val container = LinearLayout(context)
        container.background = context.getDrawable(R.drawable.pro_visual)
        container.gravity = Gravity.CENTER_HORIZONTAL
        container.orientation = LinearLayout.VERTICAL
        container.setPaddingRelative(
            verticalMargin,
            DisplayUtils.dpToPxInt(context, 16f),
            verticalMargin,
            DisplayUtils.dpToPxInt(context, 14f),
        )

        val containerParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            DisplayUtils.dpToPxInt(context, 130f),
        )
        containerParams.setMargins(0, verticalMargin, 0, verticalMargin)

        // Pro label
        val proText = TextView(context).apply {
            text = context.getString(R.string.landingpage_pro_selectSubscription)
            setTextColor(ContextCompat.getColor(context, R.color.oa_white))
            compoundDrawablePadding = DisplayUtils.dpToPxInt(context, 5f)
            gravity = Gravity.CENTER_VERTICAL
        }

        val proDrawable = proText.context.getDrawable(R.drawable.ic_pro)
        // SRC_ATOP tints the pro icon white to match the label text.
        proDrawable?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        proText.setCompoundDrawablesWithIntrinsicBounds(proDrawable, null, null, null)
        proText.setPaddingRelative(0, 0, 0, DisplayUtils.dpToPxInt(proText.context, 20f))
        container.addView(proText, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        // More info button
        val button = StandardButton(context)
        button.text = button.context.getString(R.string.button_label_moreinfo)
        button.setBackgroundColor(ContextCompat.getColor(button.context, R.color.oa_community_pro_button))
        button.setTextColor(ContextCompat.getColor(button.context, R.color.oa_black))
        button.setPadding(0, 0, 0, 0)
        // The listener is read when the click happens, so setListener can be called before or
        // after refresh.
        button.setOnClickListener { listener?.onMoreInfoClick() }
        // A width of -1 is MATCH_PARENT, so the 40 dp button spans the container's width.
        container.addView(button, -1, DisplayUtils.dpToPxInt(button.context, 40f))
        addView(container, containerParams)
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no children the view measures 0 by 0, so a hidden banner takes no space in its
        // parent.
        if (childCount > 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            setMeasuredDimension(0, 0)
        }
    }

    fun setListener(listener: ProBannerListener) {
        this.listener = listener
    }

    interface ProBannerListener {
        fun onMoreInfoClick()
    }
}
