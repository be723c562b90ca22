/*
 * Hands out the LiveData from UserProfileLiveData.getInstance. It registers that LiveData on the
 * first loadUser call and unregisters it in onCleared. It also holds a login state that this class
 * never changes from NONE itself.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.UserProfileLiveData

class KnowledgeViewModel(application: Application) : AndroidViewModel(application) {

    private var userSource: UserProfileLiveData? = null
    var state = LoginState.NONE

    enum class LoginState {
        REQUESTED, REQUESTED_WITH_REDIRECT, NONE,
    }

    fun loadUser(): LiveData<User?> {
        userSource?.also { return it }

        userSource = UserProfileLiveData.getInstance(getApplication())
        userSource!!.register()
        return userSource!!
    }

    override fun onCleared() {
        super.onCleared()
        userSource?.unregister()
    }
}
