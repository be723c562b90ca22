/*
 * Binds a basket snippet row on top of the shared SnippetDelegate binding. bindSnippet sets the
 * category icon: one of the bundled drawables when the snippet is one of the four known local
 * baskets, otherwise an image loaded through Glide from the category icon id. handle shows how
 * many items the basket holds. Both views are optional, so every step touching them is
 * null-guarded.
 */
package com.zendelix.showcase.content.snippet.views

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Priority
import com.zendelix.format.FormattedText
import com.zendelix.formatting.FormatterFactory
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType

class BasketSnippetViewHolder(contentView: ConstraintLayout) : SnippetDelegate(contentView) {

    /**
     * findViewById returns null when the inflated layout has no view with this id, which is why
     * both fields are nullable.
     */
    private val categoryIcon: ImageView? = contentView.findViewById(R.id.image_large_category_icon)
    private val countText: TextView? = contentView.findViewById(R.id.snippet_count)

    override fun bindSnippet(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        snippet: OoiSnippet
    ) {
        super.bindSnippet(oax, glideRequests, formatter, snippet)

        if (categoryIcon != null) {
            // Clearing first cancels any Glide request still pending from an earlier binding of
            // this recycled view, so an old image cannot arrive after the new one is set.
            glideRequests.clear(categoryIcon)
            if (snippet.category?.icon != null) {
                categoryIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.oa_black))
                if (snippet.category.ooiType == OoiType.BASKET) {
                    // Known local baskets use bundled icons
                    val iconRes = when (snippet.id) {
                        BasketsRepository.BasketId.MY_MAP.localId -> R.drawable.ic_my_map_24dp
                        BasketsRepository.BasketId.PLANNED.localId -> R.drawable.ic_eye_24dp
                        BasketsRepository.BasketId.DONE.localId -> R.drawable.ic_checkmark_24dp
                        BasketsRepository.BasketId.DEFAULT.localId -> R.drawable.ic_bookmark_24dp
                        else -> -1
                    }
                    // -1 marks an id matching none of the four local baskets; those fall through
                    // to the Glide load below, which the early return skips.
                    if (iconRes != -1) {
                        categoryIcon.setImageResource(iconRes)
                        return
                    }
                }
                glideRequests.load(OAImage.builder(snippet.category.icon.id).build())
                    .priority(Priority.LOW)
                    .into(categoryIcon)
            } else {
                // Emptying the image stops a recycled row from keeping the previous snippet's
                // icon.
                categoryIcon.setImageDrawable(null)
            }
        }
    }

    override fun handle(basketSnippet: BasketSnippet) {
        super.handle(basketSnippet)

        // The text is the bare count, e.g. "3", while the content description uses the plural
        // resource so screen readers hear a quantity phrase.
        countText?.text = basketSnippet.items.size.toString()
        countText?.contentDescription = FormattedText.createQuantity(
            mContext,
            R.plurals.entry_quantity,
            basketSnippet.items.size
        ).text
    }
}
