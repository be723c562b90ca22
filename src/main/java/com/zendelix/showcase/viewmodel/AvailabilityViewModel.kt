/*
 * Caches two loaders for one point of interest: its detailed record and its availability list,
 * which comes from the client's availability content call. Each load method creates, registers and
 * stores its loader on the first call, then returns that same object on later calls. onCleared
 * unregisters both loaders, and refresh and cancel act only on loaders that already exist.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.OoiDetailLiveData

class AvailabilityViewModel(application: Application): AndroidViewModel(application) {
    private var ooiDetailedLoader: OoiDetailLiveData? = null
    private var availabilitiesLoader: BroadcastLiveData<List<Availability>>? = null

    fun loadOoiDetailed(id: String, type: OoiType?, shareToken: String?): LiveData<OoiDetailed> {
        // The cached loader is returned whatever the arguments, so a later call with another id,
        // type or share token still yields the data of the first request.
        ooiDetailedLoader?.let { return it }

        OoiDetailLiveData(getApplication(), id, type, shareToken).also {
            it.register()

            ooiDetailedLoader = it
            return it
        }
    }

    fun loadAvailabilities(id: String, type: OoiType?): LiveData<List<Availability>> {
        availabilitiesLoader?.let { return it }

        // The anonymous subclass supplies refresh, which starts the async availability request for
        // the captured id and type and hands its result to setValue.
        object : BroadcastLiveData<List<Availability>>(getApplication()) {
            override fun refresh() {
                oaxClient.contents().availability()
                    .loadAvailabilities(id, type).async { result ->
                    setValue(result)
                }
            }
        }.also {
            it.register()

            // Storing the loader before returning lets later calls reuse it and lets onCleared,
            // refresh and cancel reach it.
            availabilitiesLoader = it
            return it
        }
    }

    override fun onCleared() {
        super.onCleared()

        ooiDetailedLoader?.unregister()
        availabilitiesLoader?.unregister()
    }

    fun refresh() {
        ooiDetailedLoader?.refresh()
        availabilitiesLoader?.refresh()
    }

    fun cancel() {
        ooiDetailedLoader?.forceRefresh()
        availabilitiesLoader?.forceRefresh()
    }
}
