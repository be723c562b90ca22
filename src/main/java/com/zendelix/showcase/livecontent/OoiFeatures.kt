/*
 * Turns detailed OOIs into map features for the my-map layer, keyed by their snippets. Tours and
 * tracks combine geometry features from createFeatures with snippet features, while other types
 * use snippet features only. The map is built on the first buildFeatures call and then cached, so
 * the context of later calls is not used.
 */
package com.zendelix.showcase.livecontent

import android.content.Context
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.map.icon.FeatureFactory
import com.zendelix.showcase.map.icon.GeoJsonType
import com.zendelix.showcase.map.icon.MapFeature

/**
 * Wraps a list of [OoiDetailed]s and builds the corresponding [MapFeature]s.
 */
class OoiFeatures(
    oois: List<OoiDetailed>? = emptyList()
) {

    private val oois: List<OoiDetailed> = CollectionUtils.safeCopy(oois)

    private var featureCache: Map<OoiSnippet, List<MapFeature>>? = null

    /**
     * Build lists of [MapFeature]s for the [oois], and merge them into a map with the snippets of the OOIs as keys.
     */
    fun buildFeatures(context: Context): Map<OoiSnippet, List<MapFeature>> {
        if (featureCache == null) {
            val features = oois
                .mapNotNull { ooi ->
                    val ooiFeatures: List<MapFeature>?
                    if (ooi.type == OoiType.TOUR) {
                        val tourFeatures = FeatureFactory.createFeatures(
                            context,
                            ooi as Tour,
                            GeoJsonType.GEOJSON_MY_MAP
                        )
                        val snippetFeatures = FeatureFactory.createMyMapSnippetFeatures(
                            context,
                            ooi as OoiSnippet
                        )
                        // Both lists must be present: if either factory call returns null, the
                        // tour is dropped from the map rather than shown partly.
                        ooiFeatures = if (tourFeatures != null && snippetFeatures != null) tourFeatures + snippetFeatures else null
                    } else if (ooi.type == OoiType.TRACK) {
                        val trackFeatures = FeatureFactory.createFeatures(
                            context,
                            ooi as Track,
                            GeoJsonType.GEOJSON_MY_MAP
                        )
                        val snippetFeatures = FeatureFactory.createMyMapSnippetFeatures(
                            context,
                            ooi as OoiSnippet
                        )
                        // Same all-or-nothing rule as for tours: a null from either call drops the
                        // track.
                        ooiFeatures = if (trackFeatures != null && snippetFeatures != null) trackFeatures + snippetFeatures else null
                    } else {
                        ooiFeatures = FeatureFactory.createMyMapSnippetFeatures(
                            context,
                            ooi as OoiSnippet
                        )
                    }

                    // A null feature list drops the OOI. Otherwise the key is asSnippet(), and ids
                    // are the OOI id plus the index, with geometry features before snippet ones:
                    // tour t5 with one geometry feature and one snippet feature gets t5_0 and
                    // t5_1.
                    ooiFeatures?.mapIndexed { index, feature ->
                        feature.toBuilder()
                            .setId("${ooi.id}_$index")
                            .build()
                    }?.let { ooi.asSnippet() to it }
                }
                .toMap(HashMap<OoiSnippet, List<MapFeature>>())

            featureCache = features
        }

        return featureCache ?: hashMapOf()
    }
}
