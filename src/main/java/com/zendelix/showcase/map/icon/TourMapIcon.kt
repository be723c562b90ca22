/*
 * Builds the cache key "tour:<uri>:<color>" and resolves the optional URI to the string itself
 * when ResourceUtils treats it as a resource, or else to an OAImage; a null URI gives null.
 */
package com.zendelix.showcase.map.icon

import android.content.Context
import com.zendelix.sdk.OAImage
import com.zendelix.showcase.framework.ResourceUtils

data class TourMapIcon(
    private val iconUri: String?,
    val iconColor: String?
) : MapIcon() {

    override fun cacheKey(context: Context): String {
        return "tour:${iconUri.orEmpty()}:${iconColor.orEmpty()}"
    }

    override fun resolveIcon(context: Context): Any? {
        val uri = iconUri ?: return null
        return if (ResourceUtils.isResourceUri(uri)) {
            uri
        } else {
            OAImage.builder(uri).build()
        }
    }

}
