/*
 * Exposes the buddy beacon share link and followers list as LiveData and keeps them current
 * through one OAX client. Construction starts both fetches. The request, revoke, add and remove
 * calls each send one async request, and their callbacks write the result into the matching
 * LiveData. A failed call that returns no data sets the value to null, except revoke, which shows
 * the error as a toast and keeps the link. Clearing the ViewModel cancels the client, so callbacks
 * after that point are not expected.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.buddybeacon.Buddy
import com.zendelix.sdk.objects.community.CommunityResult

class BeaconSharingViewModel(application: Application) : AndroidViewModel(application) {

    private val oaxClient: OAX = OAX(application)

    /**
     * Starts as null, so observers see "no link" until the first fetch returns.
     */
    private val shareLinkData = MutableLiveData<String?>(null)
    val shareLink: LiveData<String?> get() = shareLinkData

    private val followersData = MutableLiveData<List<Buddy>?>(null)
    val followers: LiveData<List<Buddy>?> get() = followersData

    init {
        oaxClient.buddyBeacon()
            .fetchShareLink()
            .async(ResultListener<CommunityResult<String>> {
                // A missing result or missing data sets null here as well, and that looks the same
                // as having no link.
                shareLinkData.value = it?.data
            })

        oaxClient.buddyBeacon()
            .fetchFollowersList()
            .async(ResultListener<CommunityResult<List<Buddy>>> {
                followersData.value = it?.data
            })
    }

    /**
     * The link returned by the request replaces whatever link is shown now.
     */
    fun requestShareLink() {
        oaxClient.buddyBeacon()
            .requestShareLink()
            .async(ResultListener<CommunityResult<String>> {
                shareLinkData.value = it?.data
            })
    }

    fun revokeShareLink() {
        oaxClient.buddyBeacon()
            .revokeShareLink()
            .async(ResultListener<CommunityResult<Boolean>> {
                // Only an explicit true clears the link; false or a null result leaves the old
                // link in place and shows a toast.
                if (it?.data == true) {
                    shareLinkData.value = null
                } else {
                    Toast.makeText(getApplication<Application>(), it?.error.toString(), Toast.LENGTH_LONG)
                        .show()
                }
            })
    }

    fun addFollowers(userIds: List<String>) {
        // An empty list returns early, so no request is made and the followers list stays
        // unchanged.
        if (userIds.isEmpty()) return

        oaxClient.buddyBeacon()
            .addFollowers(userIds)
            .async(ResultListener<CommunityResult<List<Buddy>>> { followersData.value = it?.data })
    }

    fun removeFollowers(userIds: List<String>) {
        if (userIds.isEmpty()) return

        oaxClient.buddyBeacon()
            .removeFollowers(userIds)
            .async(ResultListener<CommunityResult<Boolean>> {
                // Removal returns only a success flag, so the list is fetched again with the
                // UPDATE caching policy; on failure the old list stays.
                if (it?.data == true) {
                    oaxClient.buddyBeacon()
                        .fetchFollowersList(
                            CachingOptions.builder()
                                .policy(CachingOptions.Policy.UPDATE)
                                .build()
                        )
                        .async(ResultListener<CommunityResult<List<Buddy>>> { followersData.value = it?.data })
                }
            })
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels the client's pending requests when the ViewModel goes away, after the base class
        // cleanup.
        oaxClient.cancel()
    }
}
