/*
 * A detail module that stays hidden until bind receives literature without the premium label. It
 * then fills in the ISBN text and the purchase button label and shows itself. Any other detailed
 * object hides it again.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.format.FormattedText
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.VerboseAction

// Shows the ISBN and a purchase button for literature that is not labelled premium
class NonPremiumView : ConstraintLayout, OoiDetailedModule {

    private var literature: Literature? = null
    private var purchaseButton: Button? = null
    private var isbnView: TextView? = null
    private var actionListener: ActionListener? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    private fun initView(context: Context) {
        View.inflate(context, R.layout.ooi_details_module_non_premium, this)
        // Hidden from the start so nothing shows before a matching bind.
        visibility = View.GONE

        purchaseButton = findViewById<View>(R.id.description_button_purchase) as Button?
        isbnView = findViewById<View>(R.id.text_ISBN) as TextView?
    }

    override fun setListener(newListener: ActionListener) {
        this.actionListener = newListener
    }

    override fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        detailed: OoiDetailed
    ) {
        // Goes visible if Ooi is a literature without premium label
        if (detailed is Literature &&
            detailed.hasLabel(Label.PREMIUM).not()) {

            // The click listener is attached only when the shop action is available. It reads
            // actionListener at click time, so setListener may come before or after bind.
            if (VerboseAction.OPEN_SHOP_URL.isAvailableFor(context, detailed)) {
                purchaseButton?.setOnClickListener {
                    actionListener?.onAction(VerboseAction.OPEN_SHOP_URL)
                }
            }

            visibility = View.VISIBLE

            this.literature = detailed

            isbnView?.let {
                // When the ISBN is null, the text view keeps whatever it already showed.
                detailed.isbn?.let { isbn ->
                    it.text = FormattedText.of(context, R.string.isbn_label)
                        .withValue(isbn)
                        .text
                }

            }

            // Without price text, the plain buy string is put into the printed_book_price format
            // instead.
            purchaseButton?.let { purchaseButton ->
                purchaseButton.text = FormattedText.of(context, R.string.printed_book_price)
                    .withValue(detailed.priceInfo?.priceText ?: context.getString(R.string.buy))
                    .text
            }

        } else {
            // Premium literature falls into this branch as well as every non-literature object.
            visibility = View.GONE
        }
    }
}
