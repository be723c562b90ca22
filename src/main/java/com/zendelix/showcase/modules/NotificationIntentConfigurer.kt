/*
 * Configures the track recorder's notification builder in two steps. It sets a small icon taken
 * from the fragment's arguments. It then sets a content intent that opens the track_recorder
 * module.
 */
package com.zendelix.showcase.modules

import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.trackrecorder.TrackRecorderService

import android.app.PendingIntent
import androidx.core.app.NotificationCompat

internal class NotificationIntentConfigurer(private val service: TrackRecorderService, private val connection: TrackRecorderServiceConnection) : (NotificationCompat.Builder) -> Unit {
    override fun invoke(it: NotificationCompat.Builder) {
        configureNotification(it)
    }

    fun configureNotification(it: NotificationCompat.Builder) {
        var iconResourceId = 0
        connection.fragment.arguments?.let {
            // Inside let, it is the arguments Bundle, not the builder. The selected icon wins if
            // present. Otherwise the plain menu icon is used, and 0 when neither exists.
            iconResourceId = it.getInt("module_menu_item_icon_selected", connection.fragment.arguments?.getInt("module_menu_item_icon") ?: 0)
        }
        // A 0 id means no icon was found, so the builder's small icon is left unchanged.
        if (iconResourceId != 0) {
            it.setSmallIcon(iconResourceId)
        }

        val contentIntent = IntentFactory.createModuleIntent(service, "track_recorder")
        // Request code 0 and FLAG_UPDATE_CURRENT reuse a single pending intent and refresh its
        // extras on each call (immutable, as Android 12 and later require).
        val contentPendingIntent = PendingIntent.getActivity(service, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        it.setContentIntent(contentPendingIntent)
    }
}
