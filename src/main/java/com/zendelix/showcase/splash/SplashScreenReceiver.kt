/*
 * Turns the show and dismiss splash broadcasts into the overridable onShowSplash and
 * onDismissSplash hooks, which do nothing by default. The companion builds matching intents and an
 * intent filter for both actions, so a subclass registered with getIntentFilter receives exactly
 * what getShowSplashIntent and getDismissSplashIntent send.
 */
package com.zendelix.showcase.splash

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

open class SplashScreenReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action falls through the when and is ignored.
        when {
            intent.action == SHOW_SPLASH -> onShowSplash()
            intent.action == DISMISS_SPLASH -> onDismissSplash()
        }
    }

    open fun onShowSplash() {}

    open fun onDismissSplash() {}

    companion object {

        private const val SHOW_SPLASH = "com.zendelix.showcase.SHOW_SPLASH_SCREEN"

        private const val DISMISS_SPLASH = "com.zendelix.showcase.DISMISS_SPLASH_SCREEN"

        @JvmStatic
        fun getIntentFilter(): IntentFilter {
            return IntentFilter().apply {
                addAction(SHOW_SPLASH)
                addAction(DISMISS_SPLASH)
            }
        }

        /** The same filter, under the name the map uses. */
        @JvmStatic
        fun intentFilter(): IntentFilter = getIntentFilter()

        @JvmStatic
        fun getShowSplashIntent(): Intent {
            return Intent(SHOW_SPLASH)
        }

        @JvmStatic
        fun getDismissSplashIntent(): Intent {
            return Intent(DISMISS_SPLASH)
        }

    }

}
