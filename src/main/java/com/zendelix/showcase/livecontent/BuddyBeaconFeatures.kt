/*
 * Turns buddy beacons into map features keyed by a snippet built from each beacon. The map is
 * built on the first buildFeatures call and cached, so later calls return it regardless of their
 * context.
 */
package com.zendelix.showcase.livecontent

import android.content.Context
import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.OoiSnippetFactory
import com.zendelix.showcase.map.icon.FeatureFactory
import com.zendelix.showcase.map.icon.MapFeature

/**
 * Wraps a list of [BuddyBeacon]s and builds the corresponding [MapFeature]s.
 */
class BuddyBeaconFeatures(
    buddyBeacons: List<BuddyBeacon>? = emptyList()
) {

    private val buddyBeacons: List<BuddyBeacon> = CollectionUtils.safeCopy(buddyBeacons)

    private var featureCache: Map<OoiSnippet, List<MapFeature>>? = null

    /**
     * Build lists of [MapFeature]s for the [buddyBeacons], and merge them into a map with the
     * [OoiSnippet]s resulting from [OoiSnippetFactory.fromBuddyBeacon] as keys.
     */
    fun buildFeatures(context: Context): Map<OoiSnippet, List<MapFeature>> {
        if (featureCache == null) {
            // Ids join the beacon id, the index and the message time, so the same beacon with a
            // new message time gets fresh ids. A null time leaves the last segment empty.
            val features = buddyBeacons
                .mapNotNull { buddyBeacon ->
                    val snippet = OoiSnippetFactory.fromBuddyBeacon(buddyBeacon)
                    // A null from the factory drops the beacon, while an empty list keeps it with
                    // no features.
                    FeatureFactory.createSnippetFeatures(
                        context,
                        snippet
                    )?.mapIndexed { index, feature ->
                        feature.toBuilder()
                            .setId("${buddyBeacon.id}_${index}_${buddyBeacon.message.messageDateTime ?: ""}")
                            .build()
                    }?.let { snippet to it }
                }
                .toMap(HashMap<OoiSnippet, List<MapFeature>>())
            featureCache = features
        }
        return featureCache ?: hashMapOf()
    }
}
