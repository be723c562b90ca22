/*
 * Describes an icon for a map object: cacheKey joins URI, color and preview flag, and resolveIcon
 * returns the URI string itself or an OAImage built from it.
 */
package com.zendelix.showcase.map.icon

import android.content.Context
import com.zendelix.sdk.OAImage
import com.zendelix.showcase.framework.ResourceUtils

data class OoiMapIcon @JvmOverloads constructor(
    private val iconUri: String?,
    val iconColor: String?,
    val preview: Boolean = false
) : MapIcon() {

    override fun cacheKey(context: Context): String {
        // Null parts become empty; for example no URI, color "#f00" and no preview give
        // "ooi::#f00:false".
        return "ooi:${iconUri.orEmpty()}:${iconColor.orEmpty()}:$preview"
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
