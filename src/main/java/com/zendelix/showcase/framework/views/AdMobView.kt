/*
 * Acts as a banner container that never shows anything: each of the five constructors calls
 * hideAd, which sets the view to GONE and ignores every argument it is given. onMeasure reports
 * zero size whatever the specs are, and resume, pause, setPosition and setOoi have empty bodies,
 * so callers can drive it like a live banner with no effect.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.AdMobBanners

class AdMobView : FrameLayout {

    constructor(context: Context) : super(context) {

        hideAd(context, null, AdMobBanners.BannerType.EXTERNAL, 0, true)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        hideAd(context, attrs, AdMobBanners.BannerType.EXTERNAL, 0, true)
    }

    constructor(context: Context, bannerType: AdMobBanners.BannerType, id: Int) : super(context) {

        hideAd(context, null, bannerType, 0, true)
    }

    constructor(context: Context, bannerType: AdMobBanners.BannerType, highlightedMap: Boolean) : super(context) {

        hideAd(context, null, bannerType, 0, highlightedMap)
    }

    constructor(context: Context, ooiDetailed: OoiDetailed?) : super(context) {

        hideAd(context, null, AdMobBanners.BannerType.EXTERNAL, 0, true)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun hideAd(
        context: Context,
        attrs: AttributeSet?,
        type: AdMobBanners.BannerType,
        position: Int,
        highlightedMap: Boolean
    ) {
        visibility = View.GONE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // Reporting 0 by 0 keeps the view from taking space even if something later makes it
        // visible.
        setMeasuredDimension(0, 0)
    }

    fun resume() {}

    fun pause() {}

    @Suppress("UNUSED_PARAMETER", "unused")
    fun setPosition(position: Int) {
    }

    @Suppress("unused", "unused")
    fun setOoi(ooiDetailed: OoiDetailed?) {
    }
}
