/*
 * Binds an OoiSnippet into a ConstraintLayout whose child views are all optional lookups, so
 * layouts without a given view still bind. bind first resets the per-snippet state: it hides the
 * chip, gives the image a gray background and hides both overlays. It then runs SnippetDelegate's
 * binding, the category/separator/region texts and the title. The handle overrides add
 * type-specific looks: a colour and list icon for baskets, play and media-type icons plus optional
 * photo credit for images, and a coloured chip in place of the title for guides. The constructor
 * flags affect only the image-snippet path.
 */
package com.zendelix.showcase.content.snippet.views

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.zendelix.format.FormattedText
import com.zendelix.formatting.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.ColorParser
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.views.ChipView

/**
 * SnippetDelegate which displays the snippets contents in a whole given ConstraintLayout.
 * Params given determine if title and/or category texts should be displayed
 *
 * @see SnippetDelegate
 */
class SnippetViewHolder @JvmOverloads constructor(
    private val contentView: ConstraintLayout,
    withTitle: Boolean = true,
    withCopyright: Boolean = false
) : SnippetDelegate(contentView) {

    private val image: ImageView? = contentView.findViewById(com.zendelix.skyline.R.id.image)

    private val overlayImage: ImageView? = contentView.findViewById(R.id.image_overlay)

    private val categoryText: TextView? = contentView.findViewById(R.id.text_category)

    private val separatorText: TextView? = contentView.findViewById(R.id.text_separator)

    private val regionText: TextView? = contentView.findViewById(R.id.text_region)

    private val chipView: ChipView? = contentView.findViewById(R.id.snippet_chip_view)

    /**
     * The small media type icon (audio, video or image) that image snippets show on a dark
     * background, a view of its own apart from the centred overlay image.
     */
    private val overlayIcon: ImageView? = contentView.findViewById(R.id.image_overlay_icon)
    /**
     * Read only in handle(ImageSnippet); other snippet types keep the title and category text as
     * bind leaves them.
     */
    private val showTitle = withTitle
    private val showCopyright = withCopyright

    override fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        snippet: OoiSnippet
    ) {
        // Hidden before binding so a chip shown for an earlier guide snippet does not remain; only
        // handle(GuideSnippet) shows it again.
        chipView?.visibility = View.GONE
        super.bind(oax, glideRequests, formatter, snippet, false)
        bindTexts(
            categoryText,
            separatorText,
            regionText,
            snippet
        )
        // Gray placeholder behind the image; handle(BasketSnippet) replaces it with the basket's
        // colour.
        image?.setBackgroundColor(ContextCompat.getColor(oax.context, R.color.oa_gray_background))
        overlayImage?.visibility = View.GONE
        overlayIcon?.visibility = View.GONE
        bindTitle(snippet)
    }

    override fun handle(basketSnippet: BasketSnippet) {
        super.handle(basketSnippet)
        // Basket snippets have no photo of their own; the parsed colour (gray without one) fills
        // the image area behind the list icon.
        image?.setBackgroundColor(ColorParser.parseColor(basketSnippet.backgroundColor, ContextCompat.getColor(contentView.context, R.color.oa_gray_background)))
        // Baskets reuse the centred overlay for a list icon on top of that colour.
        overlayImage?.run {
            setImageResource(R.drawable.ic_list_48dp)
            visibility = View.VISIBLE
        }
    }

    override fun handle(imageSnippet: ImageSnippet?) {
        overlayImage?.run {
            when {
                // A YouTube video or a valid audio entry both get the same play icon; otherwise
                // the overlay is left as it is.
                imageSnippet?.videoInfo?.youtubeId != null -> {
                    setImageResource(R.drawable.ic_play_circle_outline_white_48dp)
                    visibility = View.VISIBLE
                }
                imageSnippet?.audioInfo?.isValid == true -> {
                    setImageResource(R.drawable.ic_play_circle_outline_white_48dp)
                    visibility = View.VISIBLE
                }
                else -> {
                }
            }
        }
        // listOfNotNull drops missing parts, so an author and a source with no license join as
        // "author, source".
        val copyrightAnnotations =
            listOfNotNull(
                imageSnippet?.meta?.author?.name,
                imageSnippet?.meta?.license?.short,
                imageSnippet?.meta?.source?.name
            )
        if (copyrightAnnotations.isNotEmpty() && showCopyright) {
            val join = TextUtils.join(", ", copyrightAnnotations)
            val withValue = FormattedText.ofResource(mContext, R.string.photo_credit).withValue(join)
            TextViewUtils.setTextWithLinks(categoryText, withValue.text)
        }
        categoryText?.let {
            // The category text keeps its current visibility when either flag is on and is hidden
            // only when both are off.
            it.visibility = if (showCopyright || showTitle) it.visibility else View.GONE
        }

        mTitle.visibility = if (showTitle) {
            mTitle.visibility
        } else {
            View.GONE
        }
        // Shown for every image snippet, including a null one, which gets the plain image icon.
        overlayIcon?.run {
            visibility = View.VISIBLE
            val icon =
                when {
                    // Audio wins over video; this checks only that audioInfo exists, unlike the
                    // validity check on the play overlay above.
                    imageSnippet?.audioInfo != null -> R.drawable.ic_headphones_white_16dp
                    imageSnippet?.videoInfo != null -> R.drawable.ic_video_white_16dp
                    else -> R.drawable.ic_image_white_16dp
                }
            setImageResource(icon)
            setBackgroundColor(ContextCompat.getColor(mContext, R.color.oa_transparent_dark_gray_background))
            (layoutParams as ConstraintLayout.LayoutParams).let {
                // With an image present, the icon is pinned to the content view's bottom-end
                // corner, and its top and start constraints are cleared so they don't pull against
                // it.
                if (image != null) {
                    it.endToEnd = contentView.id
                    it.bottomToBottom = contentView.id
                    it.topToTop = ConstraintLayout.LayoutParams.UNSET
                    it.startToStart = ConstraintLayout.LayoutParams.UNSET
                }
                // Assigning the params back is what applies the changed constraints.
                this.layoutParams = it
            }
        }
    }

    override fun handle(guideSnippet: GuideSnippet) {
        super.handle(guideSnippet)
        val guideCategory = guideSnippet.guideCategory
        // A guide without a category, or a layout without a chip, keeps the normal title from
        // super.handle.
        if (chipView == null || guideCategory == null) {
            return
        }
        val icon = guideCategory.icon
        if (icon != null) {
            chipView.visibility = View.VISIBLE
            // The chip replaces the title, showing the same guide title tinted with the icon
            // colour.
            mTitle.visibility = View.GONE
            chipView.setColor(ColorParser.parse(icon.color))
            chipView.setText(guideSnippet.title)
            // The icon image loads asynchronously and is set on the chip at 24 dp once ready;
            // until then the chip shows without it.
            OAGlide.with(mContext)
                .load(icon.url)
                .into(object : com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
                    override fun onResourceReady(
                        resource: Drawable,
                        transition: com.bumptech.glide.request.transition.Transition<in Drawable>?
                    ) {
                        chipView.setIcon(resource, DisplayUtils.dpToPxInt(mContext, 24f))
                    }
                })
        }
    }
}
