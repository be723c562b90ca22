package com.zendelix.showcase.community

import android.content.SyncResult
import android.os.Bundle
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.sync.CommunitySyncAdapter
import com.zendelix.sdk.api.sync.framework.AccountUtils
import com.zendelix.showcase.idle
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowContentResolver

/**
 * Robolectric has no sync manager: [run] runs the community syncs the app requested, as Android would: on a thread of
 * their own, while the main looper runs (the app's pages take the statuses the sync reports there).
 */
class RequestedSyncs {

    private var syncsRun = 0

    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val account = AccountUtils.createOrGetAccount(app)
        val authority = app.getString(R.string.communityAuthority)
        val status = ShadowContentResolver.getStatus(account, authority) ?: return
        if (status.syncRequests > syncsRun) {
            // Android runs each request; Robolectric keeps the last one's repositories only: after several, all are synced
            val extras = if (status.syncRequests == syncsRun + 1) status.syncExtras else Bundle()
            syncsRun = status.syncRequests
            var failure: Throwable? = null
            val sync = Thread { runCatching { CommunitySyncAdapter(app, true).onPerformSync(account, extras, authority, null, SyncResult()) }.onFailure { failure = it } }
            sync.start()
            while (sync.isAlive) {
                idle()
                Thread.sleep(10)
            }
            idle()
            failure?.let { throw it }
        }
    }
}
