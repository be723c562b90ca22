/*
 * Turns a broadcast into one of four callbacks. onReceive pulls the serialized DownloadState from
 * the extra and picks the callback by the intent's action. intentFilter lists exactly those four
 * actions, so a receiver registered with it gets only them.
 */
package com.zendelix.showcase.offline

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Receives the local broadcasts of [SaveOfflineService] (register it with [intentFilter] on the
 * LocalBroadcastManager) and hands their [DownloadState] to the matching method.
 */
abstract class DownloadReceiver : BroadcastReceiver() {

    abstract fun onDownloadProgress(downloadState: DownloadState)

    abstract fun onDownloadSuccess(downloadState: DownloadState)

    abstract fun onDownloadCancelled(downloadState: DownloadState)

    abstract fun onDownloadFailed(downloadState: DownloadState)

    override fun onReceive(context: Context, intent: Intent) {
        // If the extra is missing or holds another type, the broadcast is dropped before any
        // callback runs.
        val state = intent.getSerializableExtra(EXTRA_DOWNLOAD_STATE) as? DownloadState ?: return
        // An action outside the four constants matches no branch, so no callback runs.
        when (intent.action) {
            ACTION_PROGRESS -> onDownloadProgress(state)
            ACTION_SUCCESS -> onDownloadSuccess(state)
            ACTION_CANCEL -> onDownloadCancelled(state)
            ACTION_FAIL -> onDownloadFailed(state)
        }
    }

    companion object {
        const val ACTION_PROGRESS = "com.zendelix.offline.DOWNLOAD_PROGRESS_UPDATE"
        const val ACTION_SUCCESS = "com.zendelix.offline.DOWNLOAD_SUCCESS"
        const val ACTION_FAIL = "com.zendelix.offline.DOWNLOAD_FAIL"
        const val ACTION_CANCEL = "com.zendelix.offline.DOWNLOAD_CANCEL"
        const val EXTRA_DOWNLOAD_STATE = "download_state"

        /**
         * Builds a new filter on each call; it must be passed when registering for these
         * broadcasts to reach onReceive.
         */
        @JvmStatic
        fun intentFilter() = IntentFilter().apply {
            addAction(ACTION_PROGRESS)
            addAction(ACTION_SUCCESS)
            addAction(ACTION_FAIL)
            addAction(ACTION_CANCEL)
        }
    }
}
