package com.zendelix.showcase.framework

import android.content.Intent
import android.content.IntentFilter
import androidx.fragment.app.Fragment

/**
 * The local broadcasts MainActivity sends when a page is shown over everything (the overlay
 * container) and when it is removed again; [EXTRA_OVERLAY] names the overlay's class.
 */
object OverlayIntents {

    const val ACTION_OVERLAY_SHOWN = "com.zendelix.showcase.OVERLAY_SHOWN"
    const val ACTION_OVERLAY_HIDDEN = "com.zendelix.showcase.OVERLAY_HIDDEN"
    const val EXTRA_OVERLAY = "overlay"

    @JvmStatic
    fun createOverlayShownIntent(overlay: Fragment): Intent = Intent(ACTION_OVERLAY_SHOWN).putExtra(EXTRA_OVERLAY, overlay.javaClass.name)

    @JvmStatic
    fun createOverlayHiddenIntent(overlay: Fragment): Intent = Intent(ACTION_OVERLAY_HIDDEN).putExtra(EXTRA_OVERLAY, overlay.javaClass.name)

    @JvmStatic
    fun createIntentFilter() = IntentFilter().apply {
        addAction(ACTION_OVERLAY_SHOWN)
        addAction(ACTION_OVERLAY_HIDDEN)
    }
}
