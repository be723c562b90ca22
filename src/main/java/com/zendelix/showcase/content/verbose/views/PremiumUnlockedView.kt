/*
 * Shows a notice in an object's detail screen that the user already has premium access to it, and
 * stays hidden until bound. Construction inflates the layout, hides the view and gives the
 * checkmark a round coloured background. bind then picks visibility from the purchase setting and
 * the object's premium access flag, sets the text by whether the object is a Tour or Literature,
 * and reports the object's type, category, id and title to Analytics.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.purchase.PurchaseSettings

class PremiumUnlockedView(
    context: Context,
    attrs: AttributeSet
) : ConstraintLayout(context, attrs), OoiDetailedModule {

    /**
     * Nullable because it is only found after inflation in initViews, so setText uses a safe call.
     */
    private var textView: TextView? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.ooi_details_module_premium_unlocked, this)

        // Starts hidden so nothing shows before bind runs, and only the Tour or Literature
        // branches in bind make it visible.
        visibility = View.GONE

        textView = findViewById(R.id.premium_unlocked_text_view)
        (findViewById<ImageView>(R.id.checkmark)).apply {
            val drawable = ShapeDrawable(OvalShape())
            // The oval gets the image view's maximum height and width as its intrinsic size.
            drawable.intrinsicHeight = maxHeight
            drawable.intrinsicWidth = maxWidth
            drawable.paint.color = ContextCompat.getColor(context, R.color.customer_colors__group_b)
            background = drawable
        }
    }

    override fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed
    ) {
        val premiumEnabled = PurchaseSettings.arePurchasesEnabled(context)

        if (!premiumEnabled) {
            // With purchases disabled the view is hidden whatever the object is.
            visibility = View.GONE

            Analytics.trackObjectFavorite(
                detailed.type.mRawValue,
                detailed.category?.id,
                detailed.id,
                detailed.title
            )
        } else {
            // A null meta, a null premium or false all fail the true check, so the view keeps
            // whatever visibility it already had.
            val isInAppPurchase = detailed.meta?.premium?.isUserAccess
            if (isInAppPurchase == true) {

                Analytics.trackObjectShare(
                    detailed.type.mRawValue,
                    detailed.category?.id,
                    detailed.id,
                    detailed.title
                )

                // Other object types leave the text and visibility unchanged, even though
                // Analytics was already called.
                when (detailed) {
                    is Tour -> {
                        textView?.setText(R.string.payments_boughtThisTour)
                        visibility = View.VISIBLE
                    }
                    is Literature -> {
                        textView?.setText(R.string.payments_boughtThisLiterature)
                        visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    override fun setListener(listener: ActionListener) {
        // No actions here.
    }
}
