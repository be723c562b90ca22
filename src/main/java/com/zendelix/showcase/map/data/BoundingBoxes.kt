/*
 * Turns snippets, detailed objects and search suggestions into the box the camera should show.
 * Tours, tracks and suggestions use their own bbox when they have one, and everything else falls
 * back to a box of its point.
 */
package com.zendelix.showcase.map.data

import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion

/** The box to zoom to for a snippet, an object or a search result (a point gives a box of that point). */
object BoundingBoxes {

    @JvmStatic
    fun of(snippet: OoiSnippet?): BoundingBox? = snippet?.point?.let { of(it) }

    /**
     * Tours and tracks without a bbox fall back to their snippet's point; any other object, and a
     * null one, goes straight through the snippet overload, so null yields null.
     */
    @JvmStatic
    fun of(ooi: OoiDetailed?): BoundingBox? = when (ooi) {
        is Tour -> ooi.bbox ?: of(ooi.asSnippet())
        is Track -> ooi.bbox ?: of(ooi.asSnippet())
        else -> of(ooi?.asSnippet())
    }

    @JvmStatic
    fun of(suggestion: CoordinateSuggestion?): BoundingBox? = suggestion?.let { it.bbox ?: it.point?.let { point -> of(point) } }

    @JvmStatic
    fun of(suggestion: LocationSuggestion?): BoundingBox? = suggestion?.let { it.bbox ?: it.point?.let { point -> of(point) } }

    /**
     * A point p gives BoundingBox(p, p), a box of zero size.
     */
    @JvmStatic
    fun of(point: ApiLocation): BoundingBox = BoundingBox(point, point)
}
