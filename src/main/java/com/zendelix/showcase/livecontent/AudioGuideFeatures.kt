package com.zendelix.showcase.livecontent

import android.content.Context
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.map.icon.FeatureFactory
import com.zendelix.showcase.map.icon.GeoJsonType
import com.zendelix.showcase.map.icon.MapFeature

/**
 * Wraps a list of [OoiDetailed] that are to be interpreted as audio guides and builds the corresponding [MapFeature]s.
 */
class AudioGuideFeatures(
    oois: List<OoiDetailed>? = emptyList()
) {

    /**
     * A null list is accepted here and copied, so the loop below works on its own list.
     */
    private val oois: List<OoiDetailed> = CollectionUtils.safeCopy(oois)

    /**
     * Filled on the first call and returned unchanged afterwards, whatever context is passed
     * later.
     */
    private var featureCache: Map<OoiDetailed, List<MapFeature>>? = null

    /**
     * Build lists of [MapFeature]s for all the [oois], and merge them into a map with the OOIs as keys.
     */
    fun buildFeatures(context: Context): Map<OoiDetailed, List<MapFeature>> {
        if (featureCache == null) {
            val features = hashMapOf<OoiDetailed, List<MapFeature>>()

            for (ooi in oois) {
                val ooiFeatures = FeatureFactory.createFeatures(
                    context,
                    ooi,
                    GeoJsonType.GEOJSON_AUDIO_GUIDES
                )

                // isOverlay = true
                val snippetFeatures = FeatureFactory.createSnippetFeaturesWithOverlay(
                    context,
                    ooi.asSnippet(),
                    true
                )

                // Unlike alerts, an OOI is always added to the map, even with an empty feature
                // list.
                val combinedFeatures = (ooiFeatures + snippetFeatures)
                    .mapIndexed { index, feature ->
                        if (feature.icons.isNullOrEmpty()) {
                            feature.toBuilder()
                                .setId("${ooi.id}_$index")
                                .build()
                        } else {
                            // Features with an icon take their id from the position and the
                            // resolved first icon, so two features sharing that icon keep
                            // distinct ids.
                            feature.toBuilder()
                                .setId("${ooi.id}_${index}_${feature.icons!!.first().cacheKey(context)}")
                                .build()
                        }
                    }

                features[ooi] = combinedFeatures
            }

            featureCache = features
        }

        return featureCache ?: hashMapOf()
    }

    companion object
}
