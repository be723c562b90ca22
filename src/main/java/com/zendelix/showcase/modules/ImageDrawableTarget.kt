/*
 * Glide target that puts the loaded Drawable into the given ImageView once it is ready; the
 * transition argument is ignored.
 */
package com.zendelix.showcase.modules

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class ImageDrawableTarget(private val imageView: ImageView) : SimpleTarget<Drawable>() {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        imageView.setImageDrawable(resource)
    }
}
