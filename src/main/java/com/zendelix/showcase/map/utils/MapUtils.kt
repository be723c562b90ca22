@file:JvmName("MapUtils")

package com.zendelix.showcase.map.utils

import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/** The smallest box around the snippets' points, or null when none has a point. */
fun boundingBoxOf(snippets: List<OoiSnippet>): BoundingBox? {
    val points = snippets.mapNotNull { it.point }
    return if (points.isEmpty()) null else BoundingBox.builder().points(points).build()
}

/** Whether the snippet is content with its own detail page (not a point, search result or other helper snippet). */
fun hasDetailPage(snippet: OoiSnippet?): Boolean = snippet != null && snippet.type != null && snippet.type != OoiType.OTHER
