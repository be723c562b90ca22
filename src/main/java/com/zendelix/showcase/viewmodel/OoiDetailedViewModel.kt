/*
 * Loads one detailed object by ID and exposes it as LiveData, keeping only the latest request
 * alive. A call with the current ID returns the existing composite. Any other ID unregisters the
 * old composite and request, then builds new ones that forward each loaded value.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.CompositeLiveData
import com.zendelix.showcase.livedata.OoiDetailLiveData

/**
 * ViewModel which gives access to the [OoiDetailed] object.
 */
class OoiDetailedViewModel(application: Application) : AndroidViewModel(application) {

    private var currentRequest: OoiDetailLiveData? = null
    private var detailedData: BroadcastLiveData<OoiDetailed>? = null

    fun getOoiDetailed(id: String): LiveData<OoiDetailed> {
        val request = currentRequest
        val result = detailedData
        // Reuse needs both a matching ID and an existing composite. For example, calling with "a"
        // twice returns the same object, while a later call with "b" replaces it.
        if (request?.ooiId == id && result != null) {
            return result
        }

        result?.unregister()
        request?.unregister()
        // Every request is built with OoiType.TOUR, whatever the ID.
        return OoiDetailLiveData(getApplication(), id, OoiType.TOUR).let { newRequest ->
            CompositeLiveData<OoiDetailed>(getApplication()).apply {
                addSource(newRequest) { ooiDetailed: OoiDetailed? ->
                    value = ooiDetailed
                }
                register()
            }.also {
                currentRequest = newRequest
                detailedData = it
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Both the composite and the current request are unregistered here.
        detailedData?.unregister()
        currentRequest?.unregister()
    }
}
