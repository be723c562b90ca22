/*
 * Runs a full SDK cache wipe off the caller's thread and exposes its progress as LiveData. Loading
 * is true while clearAllData runs in a block request and turns false once the async listener
 * fires.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.showcase.livedata.UserMapLiveData

/**
 * A simple block request wrapper for cleaning all cache data of the SDK in separate ViewModel class.
 */
class CacheResetViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)
    /**
     * Starts as null, so observers can tell a reset that never ran apart from one that has
     * finished.
     */
    private var loading = MutableLiveData<Boolean>(null)

    fun getLoading(): LiveData<Boolean> = loading

    fun resetAndSync() {
        loading.value = true

        oax
            .util()
            .block(Runnable {
                clearAllData(getApplication())
            })
            .async(object : ResultListener<Void> {
                override fun onResult(result: Void?) {
                    loading.value = false
                }
            })
    }

    companion object {
        fun clearAllData(application: Application) {
            val repositoryManager = RepositoryManager.instance(application)

            val oax = OAX(application)
            oax.clearCache()
            UserMapLiveData.factory[application].clearSettings()
            repositoryManager.reset()
            // The forced community sync is requested last, after the repository reset, so it
            // starts from the emptied state.
            repositoryManager.requestCommunitySync(SyncTrigger.FORCED)
        }
    }
}
