/*
 * Receives local broadcasts for one BroadcastLiveData and forwards each one that has an action to
 * its onLocalBroadcast, unless a matching intent is stored as pending, in which case that entry is
 * dropped instead.
 */
package com.zendelix.showcase.livedata

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zendelix.showcase.framework.Logger

/**
 * Receiver class for [BroadcastLiveData]
 */
class LiveDataReceiver(private val owner: BroadcastLiveData<*>) : BroadcastReceiver() {

    private val pendingIntents = HashSet<Intent>()

    /**
     * Matches with filterEquals, which ignores extras, and stops at the first match.
     */
    private fun consumePending(intent: Intent, remove: Boolean) = pendingIntents.any {
        (intent.filterEquals(it)).also { found ->
            if (found && remove) {
                pendingIntents.remove(it)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != null) {
            Logger.log(LiveDataReceiver::class.java.name, "Received liveDataChanged action: ${intent.action}, data: ${intent.dataString}")
            if (!consumePending(intent, true)) {
                owner.onLocalBroadcast(intent)
            }
        }
    }
}
