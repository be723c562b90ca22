/*
 * Declares what a banner view must offer: binding a possibly null banner with the SDK, image
 * loader and formatters, and accepting a listener for its clicks.
 */
package com.zendelix.showcase.community.incentives

import com.zendelix.formatting.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner

interface IncentivesBannerContract {

    /**
     * Implementations receive the banner unchanged, including null, and decide how to show it.
     */
    fun bind(
        oax: OAX,
        glideRequests: GlideRequests,
        formatter: FormatterFactory,
        banner: ViewRangerBanner?,
    )

    /** The name My page calls [bind] by. */
    fun update(oax: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, banner: ViewRangerBanner?) =
        bind(oax, glideRequests, formatter, banner)

    fun setListener(listener: ViewRangerBannerListener)

}
