/*
 * Loads the assessment value for one point of interest and keeps it current. The view model holds
 * at most one loader, tied to the id it was made for. The loader listens for the two sync manager
 * reset actions and for create, update and delete broadcasts of the comments repository. Each
 * refresh runs the repository's assessment lookup through block and async and publishes the result
 * as an id and a value.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.utils.Pair
import com.zendelix.showcase.livedata.BroadcastLiveData

class OoiAssessmentViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Both fields may be null, because they are copied with safe calls from the lookup's pair.
     */
    class OoiAssessment(val id: String?, val assessment: Double?)

    /**
     * Pairs the requested id with its loader so that a repeat request can be matched by id.
     */
    private var currentRequest: kotlin.Pair<String, BroadcastLiveData<OoiAssessment>>? = null

    fun loadAssessment(ooiId: String): LiveData<OoiAssessment> {
        // For example, after loadAssessment("a"), another call with "a" returns the same loader. A
        // call with "b" unregisters the "a" loader and then builds a new one.
        currentRequest?.let {
            if (it.first == ooiId) {
                return it.second
            } else {
                it.second?.unregister()
            }
        }

        object : BroadcastLiveData<OoiAssessment>(
            getApplication(),
            *arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),

                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.COMMENTS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*")
            )
        ) {
            override fun refresh() {
                oaxClient.util()
                    .block<Pair<String, Double>> {
                        RepositoryManager.instance(getApplication()).comments.getAssessmentFor(
                            ooiId
                        )
                    }
                    .async { pair ->
                        setValue(OoiAssessment(pair?.first, pair?.second))
                    }
            }
        }.let {
            it.register()

            // Recorded after register so that the next call can compare ids and onCleared can
            // unregister the loader.
            currentRequest = kotlin.Pair(ooiId, it)
            return it
        }
    }

    override fun onCleared() {
        super.onCleared()

        // Only the latest loader needs this, because each earlier one was unregistered when it was
        // replaced.
        currentRequest?.second?.unregister()
    }

}
