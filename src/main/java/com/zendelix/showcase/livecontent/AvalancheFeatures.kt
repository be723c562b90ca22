/*
 * Turns avalanche report snippets into map features keyed by their report. buildFeatures computes
 * the map once and caches it, so later calls reuse it whatever context they pass. Equality and
 * hash depend only on the report list.
 */
package com.zendelix.showcase.livecontent

import android.content.Context
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.map.icon.FeatureFactory
import com.zendelix.showcase.map.icon.MapFeature
import java.util.Objects

/**
 * Wraps a list of [AvalancheReportSnippet]s and builds the corresponding [MapFeature]s.
 */
class AvalancheFeatures(
    avalancheReports: List<AvalancheReportSnippet>? = emptyList()
) {

    private val avalancheReports: List<AvalancheReportSnippet> = CollectionUtils.safeCopy(avalancheReports)

    private var featureCache: Map<AvalancheReportSnippet, List<MapFeature>>? = null

    /**
     * Build lists of [MapFeature]s for the [avalancheReports], and merge them into a map with the
     * avalanche reports as keys.
     */
    fun buildFeatures(context: Context): Map<AvalancheReportSnippet, List<MapFeature>> {
        if (featureCache == null) {
            // Reports for which the factory returns null are left out, but an empty list is still
            // kept as an entry. Ids are the report id plus the index, so report r2 with two
            // features gets r2_0 and r2_1.
            val features = avalancheReports
                .mapNotNull { avalancheReport ->
                    FeatureFactory.createSnippetFeatures(
                        context,
                        avalancheReport
                    )?.mapIndexed { index, feature ->
                        feature.toBuilder()
                            .setId("${avalancheReport.id}_$index")
                            .build()
                    }?.let { avalancheReport to it }
                }
                .toMap(HashMap<AvalancheReportSnippet, List<MapFeature>>())
            featureCache = features
        }
        return featureCache ?: hashMapOf()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AvalancheFeatures

        // The feature cache is ignored, so two instances with equal reports are equal whether or
        // not either has built features.
        return avalancheReports == other.avalancheReports
    }

    override fun hashCode(): Int {
        return Objects.hash(avalancheReports)
    }
}
