/*
 * Loads snippets for a list of ids into broadcast LiveData and keeps one registered source at a
 * time. A call with the same ids returns the existing source. Any other list unregisters the old
 * source before the new one is stored with its ids.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.livedata.BroadcastLiveData

class LiteratureViewModel(application: Application) : AndroidViewModel(application) {

    private var ooiSnippetsSource: BroadcastLiveData<List<OoiSnippet>>? = null
    private var ooiIds: List<String>? = null
    fun loadSnippets(ids: List<String>): LiveData<List<OoiSnippet>> {
        ooiSnippetsSource?.also { existing ->
            ooiIds?.also { currentIds ->
                if (currentIds == ids) {
                    return existing
                }
            }
        }

        val broadcastLiveData = object : BroadcastLiveData<List<OoiSnippet>>(this.getApplication()) {
            override fun refresh() {
                oaxClient.contents().loadOoiSnippets(ids).async(object : ResultListener<List<OoiSnippet>?> {
                    override fun onResult(result: List<OoiSnippet>?) {
                        // A null result is passed on as the value.
                        setValue(result)
                    }
                })
            }
        }
        ooiSnippetsSource?.unregister()
        broadcastLiveData.register()
        ooiSnippetsSource = broadcastLiveData
        ooiIds = ids
        return ooiSnippetsSource!!
    }

    override fun onCleared() {
        super.onCleared()
        ooiSnippetsSource?.unregister()
    }

    /**
     * Re-requests the current ids. Does nothing before loadSnippets has been called.
     */
    fun reload() {
        ooiSnippetsSource?.refresh()
    }
}
