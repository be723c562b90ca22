package com.zendelix.showcase.framework

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Hears MainActivity's page switches over the main pages (an overlay shown or removed, see
 * [OverlayIntents]) and names the class of the page that was switched.
 */
abstract class FragmentSwitchListener : BroadcastReceiver() {

    abstract fun onFragmentSwitched(fragmentClass: Class<out BaseFragment>?)

    override fun onReceive(context: Context, intent: Intent) {
        val name = intent.getStringExtra(OverlayIntents.EXTRA_OVERLAY)
        @Suppress("UNCHECKED_CAST")
        onFragmentSwitched(name?.let { runCatching { Class.forName(it) as Class<out BaseFragment> }.getOrNull() })
    }

    companion object {
        @JvmStatic
        fun intentFilter(): IntentFilter = OverlayIntents.createIntentFilter()
    }
}
