/*
 * Turns a list of webcam snippets into map features keyed by snippet, built on the first features
 * call and cached for the life of the instance. Equality and hashing depend only on the webcam
 * list.
 */
package com.zendelix.showcase.livecontent

import android.content.Context
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.map.icon.FeatureFactory
import com.zendelix.showcase.map.icon.MapFeature
import java.util.HashMap
import java.util.Objects

class WebcamsContent constructor(webcams: List<WebcamSnippet> = listOf())
{
    private val webcams: List<WebcamSnippet> = CollectionUtils.safeCopy(webcams)

    private var featureCache: Map<WebcamSnippet, List<MapFeature>>? = null

    /**
     * The context from the first call builds the cache; later calls return that map whatever
     * context they pass. Webcams for which the factory returns null get no entry; ids are snippet
     * id plus index, e.g. cam7_0, cam7_1.
     */
    fun features(context: Context): Map<WebcamSnippet, List<MapFeature>> =
        featureCache ?: run {
            val map = HashMap<WebcamSnippet, List<MapFeature>>()
            webcams.forEach { webcamSnippet ->
                FeatureFactory.createFeatures(context, webcamSnippet)?.let { features ->
                    map[webcamSnippet] = features.mapIndexed { index, feature ->
                        feature
                            .toBuilder()
                            .setId("${webcamSnippet.id}_$index")
                            .build()
                    }
                }
            }
            featureCache = map
            map
        }

    override fun equals(other: Any?): Boolean {
        return if (this === other) true else if (other == null || javaClass != other.javaClass) false else webcams == (other as WebcamsContent).webcams
    }

    override fun hashCode(): Int {
        return Objects.hash(webcams)
    }
}
