/*
 * Shows the info window for one fixed snippet once the MapInteraction arrives; a null result is
 * dropped and nothing is shown.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.map.MapBoxFragment

internal class SnippetSelectListener(private val snippet: OoiSnippet) : ResultListener<MapBoxFragment.MapInteraction> {

    override fun onResult(mapInteraction: MapBoxFragment.MapInteraction?) {
        mapInteraction?.let(::deliverSnippet)
    }

    fun deliverSnippet(mapInteraction: MapBoxFragment.MapInteraction) {
        mapInteraction.showInfoWindow(snippet)
    }

}
