/*
 * Maps a coordinate sign or a whole-degree bearing to one of eight compass points, then renders
 * that point as a localized short or long label. The companion picks the point: the sign of a
 * latitude or longitude, or a 45-degree sector around the normalized bearing. toText then reads
 * the resource held by that constant.
 */
package com.zendelix.format

import android.content.Context
import androidx.annotation.StringRes
import com.zendelix.resources.AppResources

enum class CompassDirection(private val code: String, @StringRes private val resIdShort: Int, @StringRes private val resIdLong: Int) {
    NORTH("N", AppResources.StringIds.compassNorthShort, AppResources.StringIds.compassNorthLong),
    SOUTH("S", AppResources.StringIds.compassSouthShort, AppResources.StringIds.compassSouthLong),
    EAST("E", AppResources.StringIds.compassEastShort, AppResources.StringIds.compassEastLong),
    WEST("W", AppResources.StringIds.compassWestShort, AppResources.StringIds.compassWestLong),
    NORTH_EAST("NE", AppResources.StringIds.compassNorthEastShort, AppResources.StringIds.compassNorthEastLong),
    SOUTH_EAST("SE", AppResources.StringIds.compassSouthEastShort, AppResources.StringIds.compassSouthEastLong),
    NORTH_WEST("NW", AppResources.StringIds.compassNorthWestShort, AppResources.StringIds.compassNorthWestLong),
    SOUTH_WEST("SW", AppResources.StringIds.compassSouthWestShort, AppResources.StringIds.compassSouthWestLong);

    /**
     * ACCESSIBILITY_LABEL selects the long resource; every other style, STANDARD included, gets
     * the short one.
     */
    fun toText(context: Context, outputFormat: FormatStyle): String {
        return when (outputFormat) {
            FormatStyle.ACCESSIBILITY_LABEL -> context.getString(resIdLong)
            else -> context.getString(resIdShort)
        }
    }

    companion object {

        fun longitudeDirection(longitude: Double): CompassDirection {
            // Only strictly negative values are west, so 0.0 gives EAST.
            return if (longitude < 0) WEST else EAST
        }

        fun latitudeDirection(latitude: Double): CompassDirection {
            // Zero counts as north, like any non-negative latitude.
            return if (latitude < 0) SOUTH else NORTH
        }

        fun fromDegrees(bearingDeg: Int): CompassDirection {
            // Normalizing first lets negative or wrapped input use the table below, so -45 becomes
            // 315 and lands in NORTH_WEST.
            val bearingDeg = normalizeDegrees(bearingDeg)

            // Each bound is exclusive, so 22 is NORTH and 23 is NORTH_EAST.
            if ((bearingDeg < 23)) return NORTH
            else if ((bearingDeg < 68)) return NORTH_EAST
            else if ((bearingDeg < 112)) return EAST
            else if ((bearingDeg < 157)) return SOUTH_EAST
            else if ((bearingDeg < 202)) return SOUTH
            else if ((bearingDeg < 247)) return SOUTH_WEST
            else if ((bearingDeg < 292)) return WEST
            else if ((bearingDeg < 337)) return NORTH_WEST

            // Bearings from 337 to 359 reach here and wrap back to NORTH, so the north sector
            // covers both ends of the circle.
            return NORTH
        }

        fun normalizeDegrees(degrees: Int): Int {
            var degrees = degrees
            // Adding 360 until the value is non-negative keeps the result in 0..359, since
            // Kotlin's % keeps the dividend's sign: -370 becomes -10, then 350.
            while (degrees < 0) degrees += 360
            return degrees % 360
        }
    }
}
