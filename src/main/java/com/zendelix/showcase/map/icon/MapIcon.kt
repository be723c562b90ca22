package com.zendelix.showcase.map.icon

import android.content.Context

/**
 * An icon drawn for a [MapFeature] on the map; [MarkerFactory] renders each kind. [resolveIcon]
 * gives what Glide loads (a resource URI string or an OAImage), [cacheKey] tells rendered icons apart.
 */
sealed class MapIcon {

    abstract fun cacheKey(context: Context): String

    abstract fun resolveIcon(context: Context): Any?
}

/** A pin in [pinColor] with the icon in [iconColor] on it. */
data class PinMapIcon(private val iconUri: String?, val pinColor: String?, val iconColor: String?) : MapIcon() {
    override fun cacheKey(context: Context) = "pin:${iconUri.orEmpty()}:${pinColor.orEmpty()}:${iconColor.orEmpty()}"
    override fun resolveIcon(context: Context): Any? = OoiMapIcon(iconUri, null).resolveIcon(context)
}

/** The loaded image in a rounded frame of [color]. */
data class FramedMapIcon(private val iconUri: String?, val color: String?) : MapIcon() {
    override fun cacheKey(context: Context) = "framed:${iconUri.orEmpty()}:${color.orEmpty()}"
    override fun resolveIcon(context: Context): Any? = OoiMapIcon(iconUri, null).resolveIcon(context)
}

/** The loaded image as it is, at the default marker size. */
data class BlankMapIcon(private val iconUri: String?) : MapIcon() {
    override fun cacheKey(context: Context) = "blank:${iconUri.orEmpty()}"
    override fun resolveIcon(context: Context): Any? = OoiMapIcon(iconUri, null).resolveIcon(context)
}

/** The loaded image as it is, [size] pixels wide and high. */
data class FixedSizeMapIcon(private val iconUri: String?, val size: Int) : MapIcon() {
    override fun cacheKey(context: Context) = "fixed:${iconUri.orEmpty()}:$size"
    override fun resolveIcon(context: Context): Any? = OoiMapIcon(iconUri, null).resolveIcon(context)
}
