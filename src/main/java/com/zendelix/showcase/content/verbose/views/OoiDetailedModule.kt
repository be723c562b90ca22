package com.zendelix.showcase.content.verbose.views

import com.zendelix.formatting.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.verbose.ActionListener

/**
 * A module of the detail page: the page host finds every module in its layout, gives it the
 * action listener and binds it to the loaded object. A module hides itself when it has nothing to show.
 */
interface OoiDetailedModule {
    fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed)

    /** Modules without actions keep this no-op. */
    fun setListener(listener: ActionListener) {}
}
