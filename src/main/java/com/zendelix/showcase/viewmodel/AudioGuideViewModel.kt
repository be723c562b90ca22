/*
 * Supplies the IDs of audio guides near the device's current position as LiveData. The first
 * getAudioGuideIds call builds a composite that listens to location updates. Each non-null fix
 * becomes a bounding box around that one point, and the composite sends it as a map query whose
 * async response replaces the published list. onCleared unregisters the composite.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.location.PowerAwareLocationLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.showcase.framework.membership.toApiLocation
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.CompositeLiveData

class AudioGuideViewModel(application: Application) : AndroidViewModel(application) {

    private val oax = OAX(application)

    // region AudioGuide IDs

    private var audioGuideIds: BroadcastLiveData<List<String>>? = null

    fun getAudioGuideIds(): LiveData<List<String>> {
        // Later calls return the cached composite, so each view model has only one location source
        // and one registration.
        audioGuideIds?.let { return it }

        val ids = CompositeLiveData<List<String>>(getApplication())
        ids.addSource(PowerAwareLocationLiveData.get(getApplication())) { location: Location? ->
            if (location == null) {
                // A null location publishes null instead of keeping the previous list.
                ids.value = null
                return@addSource
            }

            val boundingBox = BoundingBox.builder()
                .points(listOf(location.toApiLocation()))
                .padding(5_000)
                .build()
            val mapQuery = MapQuery.builder()
                .boundingBox(boundingBox)
                .build()
            ids.oaxClient.map()
                .loadAudioGuideIds(mapQuery)
                .async { response ->
                    ids.value = response?.ids
                }
        }
        audioGuideIds = ids
        ids.register()
        return ids
    }

    // endregion

    override fun onCleared() {
        super.onCleared()
        oax.cancel()
        audioGuideIds?.unregister()
    }
}
