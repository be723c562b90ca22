/*
 * Sorts alerts into notices and closures, builds map features for each with its group's GeoJSON
 * type, and returns them keyed by alert. buildFeaturesFor merges an alert's own features with its
 * snippet features and assigns ids. buildFeatures caches the result, and equality depends only on
 * the alert list.
 */
package com.zendelix.showcase.livecontent

import android.content.Context
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.membership.isConditionNotice
import com.zendelix.showcase.framework.membership.isRegionNotice
import com.zendelix.showcase.map.icon.FeatureFactory
import com.zendelix.showcase.map.icon.GeoJsonType
import com.zendelix.showcase.map.icon.MapFeature
import java.util.Objects

/**
 * Wraps a list of [OoiDetailed] alerts and builds the corresponding [MapFeature]s.
 */
class AlertFeatures(
    alerts: List<OoiDetailed> = emptyList()
) {

    private val alerts: List<OoiDetailed> = CollectionUtils.safeCopy(alerts)

    /**
     * Null until the first buildFeatures call, then holds that call's result, so later calls
     * ignore their context argument.
     */
    private var featureCache: Map<OoiDetailed, List<MapFeature>>? = null

    /**
     * Group the [alerts] into notices or closures, build lists of [MapFeature]s for all of them,
     * and merge them into a map with the alerts as keys.
     */
    fun buildFeatures(context: Context): Map<OoiDetailed, List<MapFeature>> {
        if (featureCache == null) {
            val features = hashMapOf<OoiDetailed, List<MapFeature>>()

            // Only a Condition passing isConditionNotice or a Region passing isRegionNotice is a
            // notice, and every other alert, whatever its type, becomes a closure.
            val (notices, closures) = alerts.partition { ooi ->
                (ooi as? Condition)?.isConditionNotice() == true ||
                    (ooi as? Region)?.isRegionNotice() == true
            }

            // Notices
            for (notice in notices) {
                val noticeFeatures = buildFeaturesFor(
                    context = context,
                    ooi = notice,
                    geoJsonType = GeoJsonType.GEOJSON_NOTICE
                )

                // An alert that yields no features gets no map entry, so callers see only alerts
                // with something to draw.
                if (noticeFeatures.isEmpty()) {
                    continue
                }

                features[notice] = noticeFeatures
            }

            // Closures
            for (closure in closures) {
                val closureFeatures = buildFeaturesFor(
                    context = context,
                    ooi = closure,
                    geoJsonType = GeoJsonType.GEOJSON_CLOSURE
                )

                if (closureFeatures.isEmpty()) {
                    continue
                }

                features[closure] = closureFeatures
            }

            featureCache = features
        }
        return featureCache ?: hashMapOf()
    }

    private fun buildFeaturesFor(
        context: Context,
        ooi: OoiDetailed,
        geoJsonType: GeoJsonType?
    ): List<MapFeature> {
        // A null result from either factory call counts as empty, so one missing source still
        // leaves the other's features.
        val ooiFeatures = FeatureFactory.createFeatures(
            context,
            ooi,
            geoJsonType
        ).orEmpty()

        val snippetFeatures = FeatureFactory.createSnippetFeatures(
            context,
            ooi.asSnippet()
        ).orEmpty()

        val features = ooiFeatures + snippetFeatures

        if (features.isEmpty()) {
            return features
        }

        // Ids join the alert id and the position in the merged list, with snippet features
        // numbered after the alert's own: alert a1 with two own features and one snippet feature
        // gets a1_0, a1_1 and a1_2.
        return features.mapIndexed { index, feature ->
            feature.toBuilder()
                .setId("${ooi.id}_$index")
                .build()
        }
    }

    /**
     * Ignores featureCache, so two instances with equal alerts are equal whether or not either has
     * built features.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AlertFeatures

        return alerts == other.alerts
    }

    override fun hashCode(): Int {
        return Objects.hash(alerts)
    }

    companion object
}
