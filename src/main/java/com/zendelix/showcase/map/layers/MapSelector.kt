/*
 * Picks which base map, style and overlays to show and builds a SelectedMap from them, and decides
 * whether the current user may access content gated by membership level or a pay feature. Maps
 * come from the MapConfiguration, and the user's earlier choices come from MapLayerStore. The
 * entry points createDefaultMap, createMapByName and createSelectedMap all end in createMap, which
 * supplies the device language, the configured fallback language and a style fallback chain.
 */
package com.zendelix.showcase.map.layers

import android.content.Context
import com.zendelix.sdk.objects.ooi.Subscription
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.objects.project.map.PayFeature
import com.zendelix.showcase.purchase.Plan
import java.util.Locale

class MapSelector(private val user: User?, private val mapConfiguration: MapConfiguration) {

    val maps: MutableList<BaseMap>
        get() = mapConfiguration.maps

    fun getUser(): User? {
        return user
    }

    fun getPayFeature(featureId: String?): PayFeature? {
        return mapConfiguration.getPayFeatureForId(featureId)
    }

    /**
     * Sorting false before true and then reversing puts preselected offline maps first; reversal
     * also flips ties, so the last qualifying entry of equal rank wins. Returns null when no map
     * is offline-capable, or when a map has styles but none of them is offline-capable.
     */
    fun createDefaultMap(context: Context): SelectedMap? {
        return maps
                .filter { it.isAvailableForOffline }
                .sortedWith(MapSelector.PreselectedFirstComparator())
                .reversed()
                .firstOrNull()?.run {
                    if (styles.isEmpty()) {
                        // A map without styles gets no overlays; createMap may still find a style
                        // in the layer store.
                        createMap(context, this, null, listOf())
                    } else {
                        styles.firstOrNull { it.isAvailableForOffline }
                                ?.let { defaultStyle ->
                                    createMap(
                                        context,
                                        this,
                                        defaultStyle,
                                        overlays.filter {
                                            it.isAvailableForOffline && it.isAvailableOnMapStyle(
                                                defaultStyle.styleName
                                            )
                                        })
                                }
                    }
                }
    }

    /**
     * A requested style name must exist on the map, otherwise no map matches and null is returned;
     * without a style name the map's first style is used and overlays come from the layer store.
     */
    fun createMapByName(context: Context?, name: String?, styleName: BaseMapStyle.Name?): SelectedMap? {
        if (context == null || name == null)
            return null

        return maps.firstOrNull {
            it.name == name
                    && (styleName == null || it.getStyleWithName(styleName) != null)
        }?.let { baseMap: BaseMap ->
            (if (styleName != null)
                baseMap.getStyleWithName(styleName)
            else
                baseMap.styles?.firstOrNull())
                    .let { createMap(context, baseMap, it, MapLayerStore.getInstance(context).findOverlays(this)) }
        }
    }

    fun findMapByName(name: String?): com.zendelix.sdk.objects.project.map.BaseMap? {
        return maps.firstOrNull {
            it.name == name
        }
    }

    /**
     * Rebuilds the map last stored in MapLayerStore; returns null when none is stored.
     */
    fun createSelectedMap(context: Context): SelectedMap? {
        val layerStore = MapLayerStore.getInstance(context)
        return layerStore.findBaseMap(this)?.let {
            createMap(context, it, layerStore.findBaseMapStyle(this), layerStore.findOverlays(this))
        }
    }

    /**
     * A null style falls back to the stored style, then to the map's first style, and may stay
     * null if both are missing.
     */
    private fun createMap(context: Context, baseMap: BaseMap, baseMapStyle: BaseMapStyle?,
                          mapOverlays: List<BaseMapOverlay>): SelectedMap {
        return SelectedMap(
                context,
                Locale.getDefault().language,
                mapConfiguration.fallbackLanguageCode,
                baseMap,
                baseMapStyle
                        ?: MapLayerStore.getInstance(context).findBaseMapStyle(this)
                        ?: baseMap.styles.firstOrNull(),
                mapOverlays
        )
    }

    /**
     * With a null or negative level and no pay feature, canAccess returns true.
     */
    fun hasMembershipLevel(level: Int?): Boolean {
        return canAccess(level, null)
    }

    /**
     * A non-negative level is checked alone; for example level 2 against a user at level 1 gives
     * false, and a user without membership counts as -1. Otherwise an unknown pay feature id or a
     * missing id grants access, and a known feature needs a purchase or any subscription whose
     * paid content id is one of the Plan ids.
     */
    fun canAccess(level: Int?, payFeatureId: String?): Boolean {
        if (level != null && level >= 0) {
            val membershipLevel = user?.membership?.level ?: -1
            return membershipLevel >= level
        } else {
            payFeatureId?.let {
                return getPayFeature(it)?.run {
                    if (isPurchased) {
                        true
                    } else {
                        (user?.membership?.subscriptions ?: listOf<Subscription?>()).any { subscription ->
                            Plan.values().map { plan -> plan.id }.toSet().contains(subscription?.payedContentId)
                        }
                    }
                } ?: true
            }
        }
        return true
    }

    /**
     * Orders false before true on isPreselected, so callers reverse the result to get preselected
     * maps first.
     */
    class PreselectedFirstComparator : Comparator<BaseMap> {
        override fun compare(o1: BaseMap, o2: BaseMap): Int =
                (o1.isPreselected).compareTo(o2.isPreselected)
    }
}
