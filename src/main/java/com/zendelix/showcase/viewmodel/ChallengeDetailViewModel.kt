package com.zendelix.showcase.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.showcase.livedata.BroadcastLiveData

/**
 * View model for a single challenge.
 */
class ChallengeDetailViewModel(application: Application) : AndroidViewModel(application) {

    private var challenge: BroadcastLiveData<Challenge>? = null

    fun getChallenge(id: String): LiveData<Challenge> {
        // A new LiveData replaces the old one on every call, so the previous instance is
        // unregistered first.
        challenge?.unregister()
        challenge = object : BroadcastLiveData<Challenge>(
            getApplication<Application>()
        ) {
            // Passing null filters means no broadcast triggers this; loading happens only through
            // refresh().
            override fun refresh() {
                // Load the challenge and pass it to the observer
                oaxClient.contents().loadChallenge(id)
                        .async(object : ResultListener<Challenge?> {
                            override fun onResult(result: Challenge?) {
                                // A null result, for example for an unknown id, reaches the
                                // observer unchanged.
                                setValue(result)
                            }
                        })
            }
        }
        challenge!!.register()

        return challenge!!
    }

    override fun onCleared() {
        super.onCleared()
        challenge?.unregister()
    }
}
