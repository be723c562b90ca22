/*
 * Loads a shareable object for an id through the repository utilities and exposes it as a
 * BroadcastLiveData. The LiveData is created and registered once per ViewModel and unregistered in
 * onCleared.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.community.share.ShareableObject
import com.zendelix.showcase.livedata.BroadcastLiveData

class SharingLinkViewModel(application: Application) : AndroidViewModel(application) {

    private var sharingLink: BroadcastLiveData<ShareableObject>? = null

    fun loadSharingLink(id: String): LiveData<ShareableObject> {
        // The first id wins: later calls return the cached LiveData even when given another id.
        sharingLink?.let { return it }

        val liveData = object : BroadcastLiveData<ShareableObject>(getApplication()) {
            override fun refresh() {
                RepositoryManager.instance(this@SharingLinkViewModel.getApplication<Application>())
                    .utils()
                    .loadSharingLink(id)
                    .async(object : ResultListener<ShareableObject> {
                        override fun onResult(result: ShareableObject?) {
                            // A null result is posted as it is, so observers must handle a missing
                            // object.
                            value = result
                        }
                    })
            }
        }

        liveData.register()
        sharingLink = liveData
        return liveData
    }

    override fun onCleared() {
        super.onCleared()
        sharingLink?.unregister()
    }

}
