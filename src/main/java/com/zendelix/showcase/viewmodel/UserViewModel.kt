/*
 * Exposes a user profile through a UserProfileLiveData that the first getUser call obtains and
 * registers once. The other methods pass refreshes, profile updates and image changes to that
 * manager. Before getUser has run they do nothing, or return false.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.UserProfileLiveData

class UserViewModel(application: Application) : AndroidViewModel(application) {

    private var userManager: UserProfileLiveData? = null

    fun getUser(): LiveData<User> {
        // Repeated calls return the same manager, so it is registered only once.
        userManager?.let { return it }

        val manager = UserProfileLiveData.get(getApplication())
        manager.register()
        userManager = manager
        return manager
    }

    override fun onCleared() {
        super.onCleared()
        // A manager holding a user is reset before it is unregistered. One without a user is only
        // unregistered.
        if (userManager?.hasUser() == true) {
            userManager?.reset()
        }
        userManager?.unregister()
    }

    fun refreshUser() {
        userManager?.refresh()
    }

    fun updateUser(updatedData: User) {
        userManager?.setUser(updatedData)
    }

    /** Adds an image to the profile being edited (nothing until getUser has created the manager). */
    fun addImage(image: Image) {
        userManager?.addImage(image)
    }

    fun deleteImage(image: Image) {
        userManager?.removeImage(image)
    }

    fun containsImage(image: Image): Boolean {
        return userManager?.containsImage(image) == true
    }

    fun isImageSaved(image: Image): Boolean {
        return userManager?.isImageSaved(image) == true
    }
}
