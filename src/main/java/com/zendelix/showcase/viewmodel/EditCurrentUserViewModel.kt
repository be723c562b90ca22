/*
 * Holds the shared current-user live data taken from UserProfileLiveData.holder and registers it
 * on the first getUser call. updateUser forwards edits to it. onCleared pushes pending state with
 * syncNow, but only once the user has loaded, and then unregisters it.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.UserProfileLiveData

class EditCurrentUserViewModel(application: Application) : AndroidViewModel(application) {

    private var userLiveData: UserProfileLiveData? = null

    fun getUser(): LiveData<User> {
        userLiveData?.let { return it }

        UserProfileLiveData.holder.get(getApplication())
            .also {
                it.register()
                userLiveData = it
                return it
            }
    }

    override fun onCleared() {
        super.onCleared()

        // The sync happens before unregister, and is skipped while the user is not yet loaded.
        userLiveData?.let {
            if (it.isLoaded) {
                it.syncNow()
            }
        }
        userLiveData?.unregister()
    }

    fun reload() {
        userLiveData?.refresh()
    }

    fun updateUser(updatedData: User) {
        userLiveData?.applyEdit(updatedData)
    }
}
