/*
 * Fetches a 3D flight URL for one object and exposes it as broadcast LiveData, which is built and
 * registered on the first loadOoi call.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.zendelix.sdk.ResultListener
import com.zendelix.showcase.livedata.BroadcastLiveData

class Ooi3DViewModel(application: Application) : AndroidViewModel(application) {

    private var flight3DUrlSource: BroadcastLiveData<String>? = null
    fun loadOoi(id: String, shouldFollowRedirect: Boolean): LiveData<String> {
        // Later calls return that first source, even with another id or shouldFollowRedirect
        // value.
        flight3DUrlSource?.also { return it }

        val broadcastLiveData = object : BroadcastLiveData<String>(this.getApplication()) {
            override fun refresh() {
                oaxClient.projectX().flight3DUrl(id, shouldFollowRedirect).async(object : ResultListener<String?> {
                    override fun onResult(result: String?) {
                        // A null result is stored as the value.
                        setValue(result)
                    }
                })
            }
        }
        flight3DUrlSource = broadcastLiveData
        flight3DUrlSource!!.register()
        return flight3DUrlSource!!
    }

    /**
     * The source is registered in loadOoi, so it is unregistered here.
     */
    override fun onCleared() {
        super.onCleared()
        flight3DUrlSource?.unregister()
    }
}
