package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.TranslationPreference
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.UserProfileLiveData

/**
 * The ViewModel for the user profile based on [UserProfileLiveData].
 */
class UserProfileViewModel(application: Application) : AndroidViewModel(application) {

    private var userProfile: UserProfileLiveData? = null

    fun getUserProfile(): LiveData<User> {
        // Registers the shared profile only once per ViewModel, balanced by unregister in
        // onCleared().
        userProfile?.let { return it }

        val user = UserProfileLiveData.holder[getApplication()]
        user.register()
        userProfile = user
        return user
    }

    /**
     * Changes the translation preference in the user account settings. The method
     * also builds the nested new builders for the object tree.
     */
    fun setTranslationPreference(translationPreference: TranslationPreference) {
        // Does nothing until a profile has been loaded.
        userProfile?.value?.let {
            val accountSettings = it.accountSettings.newBuilder()
                .translationPreference(translationPreference)
                .build()

            // The user is rebuilt around the new settings because its builders create new objects
            // rather than changing the loaded one.
            val user = it.newBuilder()
                .accountSettings(accountSettings)
                .build()

            userProfile?.update(user)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Pending edits are pushed before unregistering, but only while the live data is
        // subscribed.
        if (userProfile?.isSubscribed == true) {
            userProfile?.syncNow()
        }
        userProfile?.unregister()
    }

    fun refresh() {
        userProfile?.refresh()
    }

}
