package com.zendelix.showcase.map.geometry

import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/** Boxes around content for the map camera. */
object BoundingBoxUtils {

    /** The smallest box around the snippets' points, or null when none has a point. */
    @JvmStatic
    fun boundingBoxOf(snippets: List<OoiSnippet>): BoundingBox? = com.zendelix.showcase.map.utils.boundingBoxOf(snippets)
}
