/*
 * Lists the map's location-tracking modes and maps each one to its button icon, its colour and the
 * mode that a button tap switches to.
 */
package com.zendelix.showcase.map

import com.zendelix.hohetauern.R

enum class MapTrackingMode {
    NONE,
    FOLLOW,
    FOLLOW_WITH_BEARING,
    FOLLOW_WITH_HEADING,

    ;

    fun getIconRes(): Int {
        return when (this) {
            FOLLOW_WITH_HEADING, FOLLOW_WITH_BEARING -> R.drawable.ic_line_of_sight
            else -> R.drawable.ic_map_cross_hair_32dp
        }
    }

    fun getColorRes(): Int {
        return when (this) {
            // 0 stands for no colour resource while tracking is off.
            NONE -> 0
            else -> R.color.oa_map_position_color
        }
    }

    fun isTracking(): Boolean {
        return when (this) {
            NONE -> false
            else -> true
        }
    }

    /**
     * Once NONE is left, taps alternate between FOLLOW and FOLLOW_WITH_BEARING.
     * FOLLOW_WITH_HEADING is never returned here and steps to FOLLOW.
     */
    fun next(): MapTrackingMode {
        return when (this) {
            NONE -> FOLLOW
            FOLLOW -> FOLLOW_WITH_BEARING
            FOLLOW_WITH_BEARING -> FOLLOW
            FOLLOW_WITH_HEADING -> FOLLOW
        }
    }
}
