package com.zendelix.showcase.buddybeacon

import androidx.annotation.ColorRes
import com.zendelix.hohetauern.R

enum class PositionAge {
    /** Age >= 0 sec AND <=  90sec old) */
    FRESH,

    /** Age > 90 sec AND <= 300sec old) */
    RECENT,

    /** Age > 300sec AND <= 24h old) */
    STALE,

    /** Fallback, > 24h old or negative age) */
    OLD;

    @ColorRes
    fun positionLogColorRes(): Int {
        return when (this) {
            FRESH -> R.color.oa_map_position_color
            RECENT -> R.color.oa_orange
            STALE -> R.color.oa_red_delete
            OLD -> R.color.oa_gray_9f
        }
    }

    companion object {
        @JvmStatic
        fun fromAge(ageInSeconds: Long): PositionAge = when {
            ageInSeconds !in 0L..90L -> when {
                ageInSeconds !in 90L..300L -> when {
                    ageInSeconds !in 300L..(24 * 60 * 60L) -> OLD
                    else -> STALE
                }
                else -> RECENT
            }
            else -> FRESH
        }

        /**
         * Get GPS position age based on current time and timestamp
         */
        fun fromTimestamps(nowMillis: Long, timestamp: Long): PositionAge = when {
            // Same thresholds as fromAge, expressed as millisecond offsets from the timestamp.
            nowMillis !in timestamp..(timestamp + 90_000L) -> when {
                nowMillis !in (timestamp + 90_000L)..(timestamp + 300_000L) -> when {
                    nowMillis !in (timestamp + 300_000L)..(timestamp + 24 * 60 * 60 * 1000L) -> OLD
                    else -> STALE
                }
                else -> RECENT
            }
            else -> FRESH
        }
    }
}
