package com.zendelix.showcase.community

import android.content.SyncResult
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.sync.CommunitySyncAdapter
import com.zendelix.sdk.api.sync.framework.AccountUtils
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowContentResolver

/** Robolectric has no sync manager: [run] runs the community sync the app requested last, as Android would. */
class RequestedSyncs {

    private var syncsRun = 0

    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val account = AccountUtils.createOrGetAccount(app)
        val authority = app.getString(R.string.communityAuthority)
        val status = ShadowContentResolver.getStatus(account, authority) ?: return
        if (status.syncRequests > syncsRun) {
            syncsRun = status.syncRequests
            CommunitySyncAdapter(app, true).onPerformSync(account, status.syncExtras, authority, null, SyncResult())
        }
    }
}
