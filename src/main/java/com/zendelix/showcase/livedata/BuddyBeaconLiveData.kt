/*
 * Publishes the most recent location message for one buddy. refresh only asks the repository
 * manager to sync the buddy beacon type, while the fetch itself starts in onLocalBroadcast. The
 * filters passed up cover both sync-manager resets plus update and delete of this beaconId.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.objects.community.CommunityResult

class BuddyBeaconLiveData(application: Application, val beaconId: String, val buddyId: String) : BroadcastLiveData<BuddyBeaconMessage?>(
    application,
    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"), // global reset
    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"), // global safe reset
    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BUDDY_BEACON, beaconId),
    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BUDDY_BEACON, beaconId)
) {

    /**
     * Kept so that each new broadcast can cancel the previous fetch before that fetch's result is
     * published.
     */
    private var request: BaseRequest<CommunityResult<List<BuddyBeaconMessage>>?>? = null

    override fun refresh() {
        RepositoryManager.instance(getApplication())
            .requestSync(Repository.Type.BUDDY_BEACON)
    }

    override fun onLocalBroadcast(intent: Intent) {
        request?.cancel()

        // The intent's contents are ignored. Every matching broadcast refetches by buddyId, not by
        // beaconId.
        request = oaxClient.buddyBeacon().fetchLocationHistory(listOf(buddyId))
            ?.apply {
                async(object : ResultListener<CommunityResult<List<BuddyBeaconMessage>>?> {
                    override fun onResult(result: CommunityResult<List<BuddyBeaconMessage>>?) {
                        // Only the first message is published. An empty list, null data or a null
                        // result each set value to null.
                        value = result?.data?.firstOrNull()
                    }
                })
            }
    }
}
