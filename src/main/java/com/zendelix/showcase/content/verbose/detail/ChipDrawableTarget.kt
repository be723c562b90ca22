/*
 * Glide target that, once a drawable has loaded, sets it as the icon of the given ChipView at 24
 * dp, converted to pixels with that view's context.
 */
package com.zendelix.showcase.content.verbose.detail

import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.showcase.framework.views.ChipView

class ChipDrawableTarget internal constructor(private val view: ChipView) : SimpleTarget<Drawable>() {

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        view.setIcon(resource, DisplayUtils.dpToPxInt(view.context, 24f))
    }
}
