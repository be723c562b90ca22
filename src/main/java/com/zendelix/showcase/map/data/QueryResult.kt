package com.zendelix.showcase.map.data

import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * What a tap on the map hit: one snippet, one segment, or several snippets at once (then [snippet]
 * is null and [snippets] holds them all).
 */
class QueryResult(hitSnippets: List<OoiSnippet>, val segment: Segment?) {

    val snippets: List<OoiSnippet>? = hitSnippets.distinctBy { it.id }.takeIf { it.size > 1 }

    val snippet: OoiSnippet? = hitSnippets.distinctBy { it.id }.singleOrNull()

    fun isEmpty(): Boolean = snippet == null && snippets == null && segment == null
}
