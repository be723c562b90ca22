/*
 * Loads the platform's waypoint icons and exposes them as LiveData. The first getWaypointIcons
 * call creates a BroadcastLiveData whose refresh starts an async load and publishes the icons it
 * receives. That object is cached and registered. refreshWaypointIcons reruns the load and does
 * nothing before the first call.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.showcase.livedata.BroadcastLiveData

class WaypointIconsViewModel(application: Application) : AndroidViewModel(application) {

    // region Waypoint Icons
    private var waypointIconsData: BroadcastLiveData<List<WaypointIcon>>? = null

    fun getWaypointIcons(): LiveData<List<WaypointIcon>> {
        waypointIconsData?.let { return it }

        val result = object : BroadcastLiveData<List<WaypointIcon>>(getApplication()) {
            override fun refresh() {
                oaxClient.platformData()
                    .loadWaypointIcons()
                    .async { icons ->
                        value = icons
                    }
            }
        }
        waypointIconsData = result
        result.register()
        return result
    }
    // endregion

    override fun onCleared() {
        super.onCleared()
        waypointIconsData?.unregister()
    }

    fun refreshWaypointIcons() {
        waypointIconsData?.refresh()
    }
}
