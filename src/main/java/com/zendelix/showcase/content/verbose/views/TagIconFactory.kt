/*
 * Builds an ImageView for a tag's icon, or returns null when the tag is null or its icon URL is
 * null or empty.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.widget.ImageView
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.Tag
import kotlin.jvm.JvmStatic

object TagIconFactory {
    @JvmStatic
    fun createTagIcon(context: Context, tag: Tag?): ImageView? {
        if (tag != null && tag.iconUrl?.isNotEmpty() == true) {
            val iconUrl = tag.iconUrl
            val imageView = ImageView(context)
            // CENTER_INSIDE with adjustViewBounds and equal maximum width and height keeps the
            // icon within a square of seals_image_size without distorting it.
            imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            imageView.adjustViewBounds = true
            imageView.maxHeight = context.resources.getDimensionPixelSize(R.dimen.seals_image_size)
            imageView.maxWidth = context.resources.getDimensionPixelSize(R.dimen.seals_image_size)

            // Glide loads the image asynchronously, so the view is returned before the image
            // arrives and must be added to a layout to be seen.
            OAGlide.with(context).load(iconUrl).into(imageView)
            return imageView
        }
        return null
    }
}
