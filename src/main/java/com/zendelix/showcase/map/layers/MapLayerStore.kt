/*
 * Keeps the user's base map, per-map style and overlay choices in private SharedPreferences and
 * reads them back against what a MapSelector says the user may access. Each find method falls back
 * from the stored name to the preselected entry and then to the first accessible one, so a stored
 * choice that is no longer permitted is replaced without notice. Overlays are stored in two sets:
 * activity overlays under a key built from map and style, and all other overlays under one key
 * shared by every map. The select and set methods check access before writing.
 */
package com.zendelix.showcase.map.layers

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.showcase.Analytics

class MapLayerStore(context: Context) {

    /**
     * Every instance and the companion's listener methods open this same preferences file, so they
     * share state.
     */
    private val prefs = context.getSharedPreferences(MAP_LAYER_PREFERENCES, Context.MODE_PRIVATE)

    fun clear() {
        prefs.edit().clear().apply()
    }

    fun findBaseMap(summary: MapSelector): BaseMap? {
        return findBaseMap(summary, true)
    }

    /**
     * With useStored false, saved names are ignored and only the preselection and first-accessible
     * fallbacks apply; every public caller passes true.
     */
    private fun findBaseMap(summary: MapSelector, useStored: Boolean): BaseMap? {
        var selected: BaseMap? = null
        val name = if (useStored) prefs.getString(BASE_MAP, null) else null

        if (name != null) {
            // A saved name only counts while canAccess still allows that map's pro and pay
            // features.
            selected = summary.maps.find { it.name == name && summary.canAccess(it.proFeature, it.payFeature) }
        }

        if (selected == null) {
            selected = summary.maps.find { it.isPreselected && summary.canAccess(it.proFeature, it.payFeature) }
        }

        if (selected == null) {
            // Last resort: the first map in list order the user may access, or null if there is
            // none.
            selected = summary.maps.find { summary.canAccess(it.proFeature, it.payFeature) }
        }

        return selected
    }

    fun findBaseMapStyle(userMaps: MapSelector): BaseMapStyle? {
        return findBaseMapStyle(userMaps, true)
    }

    private fun findBaseMapStyle(summary: MapSelector, useStored: Boolean): BaseMapStyle? {
        var selected: BaseMapStyle? = null
        val baseMap = findBaseMap(summary, useStored) ?: return null
        // Styles are stored per base map, so each map keeps its own style choice.
        val styleName = if (useStored) prefs.getString(variantKey(baseMap), null) else null

        if (styleName != null) {
            // Styles are checked with hasMembershipLevel only, while maps also check the pay
            // feature.
            selected = baseMap.styles.find { it.styleName.mRawValue == styleName && summary.hasMembershipLevel(it.proFeature) }
        }

        if (selected == null) {
            selected = baseMap.styles.find { it.isPreselected && summary.hasMembershipLevel(it.proFeature) }
        }

        if (selected == null) {
            selected = baseMap.styles.find { summary.hasMembershipLevel(it.proFeature) }
        }

        return selected
    }

    fun findOverlays(userMaps: MapSelector): List<BaseMapOverlay> {
        return findOverlays(userMaps, true)
    }

    private fun findOverlays(summary: MapSelector, useStored: Boolean): List<BaseMapOverlay> {
        val baseMap = findBaseMap(summary, useStored) ?: return emptyList()
        val style = findBaseMapStyle(summary, useStored)

        // For example, map "Topo" with style "winter" reads the set
        // "selected_map_overlay_names_Topo_winter".
        val storedActivityOverlays = if (useStored) prefs.getStringSet(overlayKey(baseMap, style), null) else null
        // This shared set is read even when useStored is false, and it is the same for every base
        // map and style.
        var storedNonActivityOverlays = prefs.getStringSet(SELECTED_MAP_ADDITIONAL_OVERLAY_NAMES, null)

        val results = mutableListOf<BaseMapOverlay>()

        for (overlay in baseMap.overlays) {
            val isDefaultOverlay = style != null && overlay.isDefaultActiveOnMapStyle(style.styleName)
            val storedInActivityOverlays = storedActivityOverlays?.contains(overlay.overlayName.mRawValue) == true
            val storedInNonActivityOverlays = storedNonActivityOverlays?.contains(overlay.overlayName.mRawValue) == true

            // A stored activity set, even an empty one, replaces the defaults; only when none was
            // ever saved are activity overlays that are default-active on the style added here.
            if (storedInActivityOverlays
                    || (storedActivityOverlays == null && isDefaultOverlay && overlay.let(BaseMapOverlay::isActivity))) {
                results.add(overlay)
            } else if (storedInNonActivityOverlays
                    || (storedNonActivityOverlays == null && isDefaultOverlay)) {
                // An overlay in the shared set is added whatever its kind, and when no shared set
                // exists any default-active overlay is added.
                results.add(overlay)
            }
        }

        return results
    }

    fun selectBaseMap(
        userMaps: MapSelector,
        baseMapName: String,
        styleName: BaseMapStyle.Name?
    ): Boolean {
        // Nothing is saved if the map name is unknown or the user may not access the map. With a
        // style name, nothing is saved unless the style exists on that map and is open to the user.
        val baseMap = userMaps.findMapByName(baseMapName)?.takeIf { userMaps.canAccess(it.proFeature, it.payFeature) } ?: return false
        if (styleName != null) {
            val baseMapStyle = baseMap.getStyleWithName(styleName)?.takeIf { userMaps.hasMembershipLevel(it.proFeature) } ?: return false
            saveBaseMap(baseMap)
            saveStyle(baseMap, baseMapStyle)
        } else {
            // Only base map selected
            saveBaseMap(baseMap)
        }

        return true
    }

    fun setOverlayEnabled(
        userMaps: MapSelector,
        overlayName: BaseMapOverlay.Name,
        enabled: Boolean
    ): Boolean {
        // Returns true when the overlay is already in the requested state, even though nothing is
        // written.
        // An overlay that needs a membership level the user lacks is not switched on.
        val baseMap = findBaseMap(userMaps) ?: return false
        val overlay = baseMap.getOverlayWithName(overlayName)?.takeIf { !enabled || userMaps.hasMembershipLevel(it.proFeature) } ?: return false
        val style = findBaseMapStyle(userMaps)
        // This is the effective list, defaults included, so enabling one overlay also stores the
        // defaults that were showing.
        val current = findOverlays(userMaps)
        val found = current.find { it.overlayName == overlayName } != null
        if (enabled && !found) {
            // saveOverlays rewrites both sets from this full list; for example, defaults A and B
            // plus the enabled C store all three.
            saveOverlays(baseMap, style, current + overlay)
        } else if (!enabled && found) {
            saveOverlays(baseMap, style, current.filter { it.overlayName != overlayName })
        }

        return true
    }

    fun saveBaseMap(baseMap: BaseMap) {
        Analytics.trackEvent("base_map", baseMap.name)

        prefs.edit().putString(BASE_MAP, baseMap.name).apply()
    }

    fun saveStyle(baseMap: BaseMap, style: BaseMapStyle?) {
        Analytics.trackPushOpen(baseMap.name, null)
        // A null style writes null, which SharedPreferences treats as removing the key, so the
        // next lookup falls back to the preselected style.
        prefs.edit().putString(variantKey(baseMap), style?.styleName?.mRawValue).apply()
    }

    fun saveOverlays(
        baseMap: BaseMap,
        style: BaseMapStyle?,
        overlays: Collection<BaseMapOverlay>
    ) {
        val (activityMapOverlays, additionalMapOverlays) = overlays.partition(BaseMapOverlay::isActivity)

        prefs.edit()
            .putStringSet(overlayKey(baseMap, style), activityMapOverlays.map { it.overlayName.mRawValue }.toSet())
            .apply()

        prefs.edit()
            .putStringSet(SELECTED_MAP_ADDITIONAL_OVERLAY_NAMES, additionalMapOverlays.map { it.overlayName.mRawValue }.toSet())
            .apply()
    }

    private fun variantKey(baseMap: BaseMap) = "$BASE_MAP_VARIANT_PREFIX${baseMap.name}"

    private fun overlayKey(baseMap: BaseMap, style: BaseMapStyle?): String {
        // Without a style, the key is the prefix plus the map name; with one, "_<style>" is
        // appended.
        var key = "$SELECTED_MAP_OVERLAY_NAMES_PREFIX${baseMap.name}"
        if (style != null) {
            key += "_${style.styleName.mRawValue}"
        }
        return key
    }

    companion object Factory {
        private const val MAP_LAYER_PREFERENCES = "MAP_LAYER_PREFERENCES"
        private const val BASE_MAP = "base_map"
        private const val BASE_MAP_VARIANT_PREFIX = "base_map_variant_"
        private const val SELECTED_MAP_OVERLAY_NAMES_PREFIX = "selected_map_overlay_names_"
        private const val SELECTED_MAP_ADDITIONAL_OVERLAY_NAMES = "selected_map_additional_overlay_names"

        /**
         * Creates a new store.
         *
         * @param context The context.
         */
        @JvmStatic
        fun getInstance(context: Context): MapLayerStore {
            // Each call builds a new store, yet all of them read and write the same preferences
            // file.
            return MapLayerStore(context)
        }

        /**
         * Registers a listener for changes to the stored map layer settings.
         *
         * @param context The context.
         */
        @JvmStatic
        fun registerListener(
            context: Context,
            listener: SharedPreferences.OnSharedPreferenceChangeListener?
        ) {
            // The listener is registered on the file this store writes, so saves made through any
            // instance reach it.
            context.getSharedPreferences(MAP_LAYER_PREFERENCES, Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(listener)
        }

        /**
         * Removes a listener.
         *
         * @param context The context.
         */
        @JvmStatic
        fun unregisterListener(
            context: Context,
            listener: SharedPreferences.OnSharedPreferenceChangeListener?
        ) {
            context.getSharedPreferences(MAP_LAYER_PREFERENCES, Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

}
