/*
 * Gathers the routing sources that the selected map's vector sources name, dropping raw values
 * that RoutingSource.from cannot map. The set removes duplicates, and the two functions at the end
 * forward here.
 */
@file:JvmName("RoutingSourcesKt")

package com.zendelix.showcase.framework.membership

import com.zendelix.sdk.RoutingModule
import com.zendelix.showcase.map.layers.SelectedMap

fun SelectedMap.routingSources(): Set<RoutingModule.RoutingSource> {
    val allSources = mutableSetOf<RoutingModule.RoutingSource>()

    vectorSources.forEach { source ->
        allSources += source.sources
            .mapNotNull { RoutingModule.RoutingSource.from(it.mRawValue) }
    }

    // With no mappable source left, OSM is returned so that the result is never empty.
    return if (allSources.isEmpty()) {
        setOf(RoutingModule.RoutingSource.OSM)
    } else allSources
}

// The names the recorder and the tour planner use.
fun SelectedMap.toRoutingSources(): Set<RoutingModule.RoutingSource> = routingSources()

fun collectRoutingSources(map: SelectedMap): Set<RoutingModule.RoutingSource> = map.routingSources()
