/*
 * Provides one user-profile live data for this view model. The local default profile id maps to
 * the shared UserProfileLiveData. Any other id maps to a CompositeLiveData fed by an
 * OoiDetailLiveData of type USER. Whichever is built first is registered, cached and then returned
 * for every later call.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.CompositeLiveData
import com.zendelix.showcase.livedata.OoiDetailLiveData
import com.zendelix.showcase.livedata.UserProfileLiveData

class UserProfileByIdViewModel(application: Application) : AndroidViewModel(application) {

    private var profileLiveData: BroadcastLiveData<User>? = null

    /**
     * Same as getProfile.
     */
    fun loadUser(id: String): LiveData<User> = getProfile(id)

    fun getProfile(id: String): LiveData<User> {
        // The first id wins: after that, any id returns the cached live data, even a different
        // one.
        profileLiveData?.let { return it }

        if (id == UserProfileRepository.userProfileDefaultLocalId()) {
            UserProfileLiveData.holder.get(getApplication<Application>()).also { liveData ->
                liveData.register()
                profileLiveData = liveData
                return liveData
            }
        } else {
            // The detail value is cast with as?, so an object that is not a User is published as
            // null.
            OoiDetailLiveData(getApplication(), id, OoiType.USER).let { detailLiveData ->
                CompositeLiveData<User>(getApplication<Application>()).also { liveData ->
                    liveData.addSource(detailLiveData) { ooi ->
                        liveData.setValue(ooi as? User)
                    }
                    liveData.register()
                    profileLiveData = liveData
                    return liveData
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        profileLiveData?.unregister()
    }

    fun reload() {
        profileLiveData?.refresh()
    }
}
