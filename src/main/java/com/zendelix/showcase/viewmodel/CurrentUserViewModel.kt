package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.UserProfileLiveData

/**
 * A view model to retrieve the current user
 */
class CurrentUserViewModel(application: Application) : AndroidViewModel(application) {

    private var userStore: UserProfileLiveData? = null

    val user: LiveData<User?>
        get() {
            // Returns the same store on later reads, so register runs at most once per view model.
            userStore?.also { return it }

            val store = UserProfileLiveData.getInstance(getApplication())
            store.register()

            userStore = store

            return store
        }

    override fun onCleared() {
        super.onCleared()
        // Unregisters only if the store was ever requested, matching the single register call.
        userStore?.unregister()
    }

    companion object {

        /**
         * Returns a user live data for the given [fragment].
         */
        @JvmStatic
        fun forFragment(fragment: Fragment): LiveData<User?> {
            val activity = fragment.activity
            if (activity != null) {
                // Scoped to the activity so all its fragments share one view model and one
                // registered store.
                return ViewModelProvider(activity).get(CurrentUserViewModel::class.java).user
            }

            // Without an activity, fall back to the fragment's own store
            return ViewModelProvider(fragment).get(CurrentUserViewModel::class.java).user
        }
    }
}
