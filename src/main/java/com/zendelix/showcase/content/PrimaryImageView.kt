/*
 * Shows an object's primary image together with an optional icon overlay, an image-count badge and
 * a photo-credit line, and offers the image as a shared element for screen transitions. init
 * inflates the layout, looks up the child views and leaves the whole view INVISIBLE until
 * setImages, setImagesWithOverlay or showImage supplies an image. Loading goes through loadImage,
 * which tags the image view with a transition name that loadSharedElements later reports. It also
 * sets imageRequested, so a following setImagesWithOverlay does not start a second load. The
 * showImageCount and showCopyright flags decide whether the badge and the credit line are used at
 * all.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.zendelix.format.FormattedText
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.content.gallery.ImageLoader
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.animation.TransitionUtils
import java.util.ArrayList
import java.util.Locale

@Suppress("MemberVisibilityCanBePrivate", "unused")
open class PrimaryImageView : ConstraintLayout, TransitionUtils.SharedElementProvider {

    protected lateinit var image: ImageView
    private lateinit var iconOverlay: ImageView
    private lateinit var textImageCount: TextView
    protected lateinit var textAuthor: TextView

    /**
     * Set by loadImage and cleared at the end of setImagesWithOverlay. While it is true,
     * setImagesWithOverlay skips its own load once, so an image already requested through
     * showImage is not requested twice.
     */
    private var imageRequested: Boolean = false
    private var showImageCount: Boolean = false
    protected var showCopyright: Boolean = false
        private set

    /**
     * 0 means unset; getPlaceHolderResId then falls back to a default drawable.
     */
    @DrawableRes
    private var placeHolderRes = 0

    /**
     * 0 means unset; getErrorImageResId then falls back to the placeholder.
     */
    @DrawableRes
    private var errorImageRes = 0

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    fun init(context: Context, attrs: AttributeSet?) {
        inflate(context, R.layout.view_primary_image, this)

        showImageCount = true
        showCopyright = true

        image = findViewById(R.id.primary_image_image)
        iconOverlay = findViewById(R.id.primary_image_icon_overlay)
        DeviceUtils.configureImage(image)

        textImageCount = findViewById(R.id.primary_image_text_image_count)
        textImageCount.visibility = GONE

        textAuthor = findViewById(R.id.primary_image_text_author)

        // Default to hide this thing
        if (!isInEditMode) {
            // INVISIBLE keeps the view's space in the layout while no image is set.
            visibility = INVISIBLE
        }

        // Resolves the theme's selectable item background so taps on the image give feedback. On
        // API 23 and later it is drawn as the image's foreground; older versions lack View
        // foregrounds, so it goes behind the image as background.
        val outValue = TypedValue()
        getContext().theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        val selectableItemBackgroundId = outValue.resourceId
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            image.foreground = ContextCompat.getDrawable(getContext(), selectableItemBackgroundId)
        } else {
            image.setBackgroundResource(selectableItemBackgroundId)
        }
    }

    /**
     * Set the primaryImage and if `imageCount` > 1 the text image count
     */
    fun setImages(
        requests: GlideRequests?,
        pivotCanonicalUrl: String?,
        imageCategory: String?,
        title: String?,
        primaryImageId: String?,
        images: List<Image>?
    ) {
        // Behaves like setImagesWithOverlay with 0 as overlay, which hides the overlay icon.
        setImagesWithOverlay(
            requests,
            pivotCanonicalUrl,
            imageCategory,
            title,
            primaryImageId,
            images,
            0
        )
    }

    /**
     * Set the primaryImage and if `imageCount` > 1 the text image count
     */
    open fun setImagesWithOverlay(
        requests: GlideRequests?,
        pivotCanonicalUrl: String?,
        imageCategory: String?,
        title: String?,
        primaryImageId: String?,
        images: List<Image>?,
        @DrawableRes overlayResId: Int
    ) {
        visibility = VISIBLE

        // The badge shows only for two or more images. For example, 3 images give the text "3",
        // while a single image hides the badge.
        if (!images.isNullOrEmpty() && images.size > 1 && showImageCount) {
            textImageCount.visibility = VISIBLE
            val imageCount = String.format(Locale.getDefault(), "%d", images.size)
            textImageCount.text = imageCount
        } else {
            textImageCount.visibility = GONE
        }

        // 0 means no overlay: the drawable is cleared and the icon hidden, so an overlay from an
        // earlier call does not linger.
        if (overlayResId != 0) {
            iconOverlay.setImageDrawable(resources.getDrawable(overlayResId, null))
            iconOverlay.visibility = VISIBLE
        } else {
            iconOverlay.setImageDrawable(null)
            iconOverlay.visibility = GONE
        }

        // Skips loading when loadImage already ran since the last call, for example through
        // showImage. The flag is reset either way, so the next call loads again.
        if (!imageRequested) {
            loadImage(
                requests,
                pivotCanonicalUrl,
                imageCategory,
                title,
                primaryImageId
            )
        }
        imageRequested = false

        val imageCredits = ArrayList<String>()
        // Credits come from the image whose id matches primaryImageId and which carries the
        // IS_PRIMARY relation; the first match wins.
        if (primaryImageId != null && !images.isNullOrEmpty()) {
            for (image in images) {
                if (image.id == primaryImageId && image.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                    // Correct image found, show source and stop searching
                    imageCredits.addAll(getCredits(image))
                    break
                }
            }
        }
        if (showCopyright) {
            if (!images.isNullOrEmpty()) {
                // Choose the first image if none has the IS_PRIMARY relation
                if (imageCredits.isEmpty()) {
                    imageCredits.addAll(getCredits(images[0]))
                }
                // For example, credits author, license and source become "author, license, source"
                // and are filled into the photo_credit string.
                val authorName = TextUtils.join(", ", imageCredits)
                // The line is shown only when there is some credit text and setTextWithLinks
                // reports success.
                if (imageCredits.isNotEmpty() &&
                    TextViewUtils.setTextWithLinks(
                        textAuthor,
                        FormattedText.ofResource(context, R.string.photo_credit)
                            .withValue(authorName).text
                    )
                ) {
                    // Make visible only if authorName is not empty
                    textAuthor.visibility = VISIBLE
                } else {
                    // Do not remove from layout to keep height of parent element stable, use invisible
                    textAuthor.visibility = INVISIBLE
                }
            } else {
                // Do not remove from layout to keep height of parent element stable, use invisible
                textAuthor.visibility = INVISIBLE
            }
        } else {
            textAuthor.visibility = GONE
        }
    }

    /**
     * Convenience for credits list
     */
    protected fun getCredits(image: Image): List<String> {
        // Collects the author name, short license and source name in that order and leaves out any
        // that are null, so the list can be empty.
        val credits: MutableList<String> = ArrayList()
        image.meta?.author?.name?.let(credits::add)
        image.meta?.license?.short?.let(credits::add)
        image.meta?.source?.name?.let(credits::add)

        return credits
    }

    /**
     * Set the resource id of the drawable to use if no image could be loaded.
     */
    fun setErrorImageResId(@DrawableRes errorImageResId: Int) {
        this.errorImageRes = errorImageResId
    }

    /**
     * Set the resource id of the drawable to use while loading the image.
     */
    fun setPlaceHolderResId(@DrawableRes placeHolderResId: Int) {
        this.placeHolderRes = placeHolderResId
    }

    /**
     * Loads only the image itself and leaves the count badge, overlay and credits as they are. A
     * null id does nothing, and the view is not made visible.
     */
    open fun showImage(
        glideRequests: GlideRequests,
        pivotCanonicalUrl: String?,
        imageCategory: String?,
        title: String?,
        currentPrimaryImage: String?
    ) {
        if (currentPrimaryImage != null) {
            visibility = VISIBLE
            loadImage(
                glideRequests,
                pivotCanonicalUrl,
                imageCategory,
                title,
                currentPrimaryImage
            )
        }
    }

    /**
     * Takes effect at once, but when visible is true the next setImagesWithOverlay still hides the
     * badge for fewer than two images.
     */
    fun setImageCountVisible(visible: Boolean) {
        if (visible) {
            textImageCount.visibility = VISIBLE
        } else {
            textImageCount.visibility = GONE
        }
        showImageCount = visible
    }

    /**
     * Shows the credit line at once, even if it holds no text; the next setImagesWithOverlay then
     * chooses between VISIBLE, INVISIBLE and GONE.
     */
    fun setShowCopyright(copyright: Boolean) {
        if (copyright) {
            textAuthor.visibility = VISIBLE
        } else {
            textAuthor.visibility = GONE
        }
        showCopyright = copyright
    }

    // ===========================================================
    // Methods
    // ===========================================================
    private fun loadImage(
        requests: GlideRequests?,
        pivotCanonicalUrl: String?,
        imageCategory: String?,
        title: String?,
        currentPrimaryImage: String?
    ) {
        // The flag and the transition name are set before requests is checked for null, so they
        // change even when nothing gets loaded.
        imageRequested = true
        // pivotCanonicalUrl becomes the shared-element name that loadSharedElements returns for
        // the image.
        ViewCompat.setTransitionName(image, pivotCanonicalUrl)
        // A null imageCategory is passed as an empty string, and a null requests returns without
        // loading. The request shows the placeholder while loading and the error drawable on
        // failure, and cross-fades into the image.
        ImageLoader.loadFullImageById(
            context,
            requests ?: return,
            imageCategory.orEmpty(),
            title,
            currentPrimaryImage
        )
            .placeholder(getPlaceHolderResId())
            .error(getErrorImageResId())
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(image)
    }

    @DrawableRes
    protected fun getPlaceHolderResId(): Int {
        return if (placeHolderRes != 0) placeHolderRes else R.drawable.ic_image_snippet_fg_48dp
    }

    @DrawableRes
    protected fun getErrorImageResId(): Int {
        // Resolves in order: the error resource if set, else the placeholder resource if set, else
        // ic_image_snippet_fg_48dp.
        return if (errorImageRes != 0) errorImageRes else getPlaceHolderResId()
    }

    // ===========================================================
    // SharedElementProvider
    // ===========================================================
    override fun loadSharedElements(vararg extras: Any): List<Pair<View, String>> {
        // Only views that carry a transition name are returned, so the list may hold zero, one or
        // two pairs.
        val pairs: MutableList<Pair<View, String>> = ArrayList()

        ViewCompat.getTransitionName(image)?.let {
            pairs.add(Pair(image, it))
        }

        ViewCompat.getTransitionName(textImageCount)?.let {
            pairs.add(Pair(textImageCount, it))
        }

        return pairs
    }
}
