/*
 * Serves avalanche reports for one list of ids as a single live data. The live data is reused
 * while the same list is requested again, and replaced when the list changes. Its refresh path
 * loads with default options, while forceRefresh passes caching options with the UPDATE policy.
 * reload and refresh only reach a live data that getAvalancheReports has already created, and
 * onCleared unregisters whichever one is current.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.showcase.livedata.BroadcastLiveData

class AvalancheViewModel(application: Application) : AndroidViewModel(application) {

    private var avalancheLiveData: BroadcastLiveData<List<AvalancheReport>>? = null

    private var ids: List<String>? = null

    fun getAvalancheReports(ids: List<String>): LiveData<List<AvalancheReport>> {
        // Reuse depends on List equality, which is order-sensitive, so asking for [a, b] after [b,
        // a] builds a new live data.
        if (avalancheLiveData != null && this.ids == ids) {
            return avalancheLiveData!!
        }

        // The ids are stored before the live data is built; any earlier live data is unregistered
        // before being replaced.
        avalancheLiveData?.unregister()
        this.ids = ids

        object : BroadcastLiveData<List<AvalancheReport>>(getApplication()) {
            override fun refresh() {
                // The anonymous live data captures the ids parameter, not the field, so each
                // instance keeps loading the list it was built for. A null result is also set as
                // the value.
                oaxClient.contents().loadAvalancheReports(ids).async(object : ResultListener<List<AvalancheReport>?> {
                    override fun onResult(result: List<AvalancheReport>?) {
                        value = result
                    }
                })
            }

            override fun forceRefresh() {
                oaxClient.contents().loadAvalancheReports(
                    ids,
                    CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
                ).async(object : ResultListener<List<AvalancheReport>?> {
                    override fun onResult(result: List<AvalancheReport>?) {
                        value = result
                    }
                })
            }
        }.also {
            // The new instance is stored and registered, and the return inside also exits
            // getAvalancheReports with it.
            avalancheLiveData = it
            it.register()
            return it
        }
    }

    override fun onCleared() {
        super.onCleared()
        avalancheLiveData?.unregister()
    }

    /**
     * Until getAvalancheReports has been called, this does nothing.
     */
    fun reload() {
        avalancheLiveData?.refresh()
    }

    /**
     * This one calls forceRefresh, the UPDATE-policy load, while reload uses the default refresh.
     */
    fun refresh() {
        avalancheLiveData?.forceRefresh()
    }
}
