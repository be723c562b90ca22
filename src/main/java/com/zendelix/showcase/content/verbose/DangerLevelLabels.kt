/*
 * Maps avalanche danger levels to a localized label, used as the icon's content description, and
 * chooses the label by the top level only.
 */
package com.zendelix.showcase.content.verbose

import android.content.Context
import com.zendelix.sdk.objects.ooi.DangerLevels
import com.zendelix.hohetauern.R

object DangerLevelLabels {

    /**
     * Values outside 1 to 5, including a null top, fall back to a generic unknown string. Bottom
     * and altitude are ignored.
     */
    fun dangerLevelText(context: Context, dangerLevels: DangerLevels) = when (dangerLevels.top) {
        1 -> context.getString(R.string.avalanche_dangerLevel_1)
        2 -> context.getString(R.string.avalanche_dangerLevel_2)
        3 -> context.getString(R.string.avalanche_dangerLevel_3)
        4 -> context.getString(R.string.avalanche_dangerLevel_4)
        5 -> context.getString(R.string.avalanche_dangerLevel_5)
        else -> context.getString(com.zendelix.skyline.R.string.unknown)
    }
}
