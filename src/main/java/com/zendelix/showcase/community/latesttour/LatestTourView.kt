/*
 * Contract for the latest-tour view: bind fills it from a detailed OOI that may be null, update
 * only forwards to bind, and setActionListener accepts a listener or null.
 */
package com.zendelix.showcase.community.latesttour

import com.zendelix.formatting.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

interface LatestTourView {

    fun bind(
        oax: OAX,
        glide: GlideRequests,
        formatters: FormatterFactory,
        ooi: OoiDetailed?
    )

    /** The name My page calls [bind] by. */
    fun update(oax: OAX, glide: GlideRequests, formatters: FormatterFactory, ooi: OoiDetailed?) =
        bind(oax, glide, formatters, ooi)

    fun setActionListener(listener: LatestTourActionListener?)
}
