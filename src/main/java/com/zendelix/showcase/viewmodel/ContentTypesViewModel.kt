/*
 * Holds one lazily created loader for the project's content types, which are fetched
 * asynchronously through the client's project call and delivered with setValue. The first
 * getContentTypes call creates, registers and stores the loader, and later calls return the same
 * object. refresh re-runs the fetch only once the loader exists, and onCleared unregisters it.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.project.ContentType
import com.zendelix.showcase.livedata.BroadcastLiveData

class ContentTypesViewModel(application: Application) : AndroidViewModel(application) {

    private var contentTypesLoader: BroadcastLiveData<List<ContentType>>? = null

    fun getContentTypes(): LiveData<List<ContentType>> {
        contentTypesLoader?.let { return it }

        object : BroadcastLiveData<List<ContentType>>(getApplication()) {
            override fun refresh() {
                oaxClient.project().contentTypes().async { result ->
                    setValue(result)
                }
            }
        }.also {
            it.register()
            contentTypesLoader = it
            return it
        }
    }

    fun refresh() {
        contentTypesLoader?.refresh()
    }

    override fun onCleared() {
        super.onCleared()

        contentTypesLoader?.unregister()
    }
}
