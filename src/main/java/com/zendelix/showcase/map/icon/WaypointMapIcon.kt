/*
 * Waypoint icon with a required URI and label text: the text is part of the cache key, so icons
 * with different labels get different keys, and resolveIcon never returns null.
 */
package com.zendelix.showcase.map.icon

import android.content.Context
import com.zendelix.sdk.OAImage
import com.zendelix.showcase.framework.ResourceUtils

data class WaypointMapIcon(
    private val iconUri: String,
    val text: String
) : MapIcon() {

    override fun cacheKey(context: Context): String {
        return "waypoint:$iconUri:$text"
    }

    override fun resolveIcon(context: Context): Any {
        return if (ResourceUtils.isResourceUri(iconUri)) {
            iconUri
        } else {
            OAImage.builder(iconUri).build()
        }
    }

}
