/*
 * Marks recorded tracks and tours as allowed to sync and reports completion through a
 * BroadcastLiveData. Its refresh() first updates the tracks, then chains the tours update, and
 * sets the value to true when the chained request finishes. startSync creates this LiveData once,
 * and refresh() runs it again.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.chain
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings

class TrackTourSyncViewModel(application: Application) : AndroidViewModel(application) {

    private var syncLiveData: BroadcastLiveData<Boolean>? = null

    fun startSync(): LiveData<Boolean> {
        syncLiveData?.let { return it }

        val liveData = object : BroadcastLiveData<Boolean>(getApplication()) {
            override fun refresh() {
                val repositoryManager = RepositoryManager.instance(getApplication())

                var request = repositoryManager
                    .getTracks()
                    .setAllAllowedToSyncExcept(TrackRecorderSettings(getApplication()).activeTrackId)

                request = request.chain {
                    repositoryManager
                        .getTours()
                        .setAllAllowedToSyncExcept()
                }

                request.async(object : ResultListener<Void> {
                    override fun onResult(result: Void?) {
                        value = true
                    }
                })
            }
        }

        liveData.register()
        syncLiveData = liveData
        return liveData
    }

    override fun onCleared() {
        super.onCleared()
        syncLiveData?.unregister()
    }

    fun refresh() {
        // Does nothing until startSync has created the LiveData.
        syncLiveData?.refresh()
    }

}
