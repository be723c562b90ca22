package com.zendelix.framework.display

import android.content.Context
import android.util.Log

/**
 * Writes the screen's density class and size to the log, once per app start.
 */
class DisplayStats(private val context: Context) {

    fun report() {
        val size = ScreenSize.fromContext(context)
        Log.i("DisplayStats", "density ${ScreenDensity.fromResources(context.resources)}, ${size.width}x${size.height} px")
    }
}
