package com.zendelix.showcase.map.icon

import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.showcase.map.data.BoundingBoxes

/** The box the map zooms to for a search result, a snippet or a detailed object. */
object MapPointFactory {

    @JvmStatic
    fun fromSuggestion(suggestion: CoordinateSuggestion): BoundingBox? = BoundingBoxes.of(suggestion)

    @JvmStatic
    fun fromSuggestion(suggestion: LocationSuggestion): BoundingBox? = BoundingBoxes.of(suggestion)

    @JvmStatic
    fun fromSnippet(snippet: OoiSnippet?): BoundingBox? = BoundingBoxes.of(snippet)

    @JvmStatic
    fun boundingBoxOf(snippet: OoiSnippet?): BoundingBox? = BoundingBoxes.of(snippet)

    @JvmStatic
    fun boundingBoxOf(ooi: OoiDetailed?): BoundingBox? = BoundingBoxes.of(ooi)

    @JvmStatic
    fun getBoundingBox(ooi: OoiDetailed?): BoundingBox? = BoundingBoxes.of(ooi)

    /** The point (box) the map shows for a snippet, e.g. the start of a template tour. */
    @JvmStatic
    fun createMapPoint(snippet: OoiSnippet?): BoundingBox? = BoundingBoxes.of(snippet)

    @JvmStatic
    fun boundingBox(snippet: OoiSnippet?): BoundingBox? = BoundingBoxes.of(snippet)
}
