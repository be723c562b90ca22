package com.zendelix.showcase.content.verbose.views

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * A module that can show something before the detailed object arrives: the page host calls
 * [bindOoi] with what the snippet that opened the page knows (id, title, type, image, point).
 */
interface OoiDetailedHandler {
    fun bindOoi(glideRequests: GlideRequests, ooiId: String, ooiTitle: String?, ooiType: OoiType, imageId: String?, location: ApiLocation?)
}
