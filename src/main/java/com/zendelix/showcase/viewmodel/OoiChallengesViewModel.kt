/*
 * Loads the challenges related to one OOI into a BroadcastLiveData. The data is created and
 * registered on the first loadChallenges call, and later calls return it, ignoring their ooiId.
 * The inner RelatedLiveData answers refresh and forceRefresh by querying related contents of type
 * CHALLENGES, and its listener stores the result as the LiveData's value. The data is unregistered
 * when the ViewModel is cleared.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.livedata.BroadcastLiveData

class OoiChallengesViewModel(application: Application) : AndroidViewModel(application) {

    private var challengesData: BroadcastLiveData<List<OoiDetailed>>? = null

    fun loadChallenges(ooiId: String): LiveData<List<OoiDetailed>> {
        if (challengesData != null) return challengesData!!

        // A null filter array is passed on as an empty one, so this data is built with no intent
        // filters.
        val relatedLiveData = RelatedLiveData(ooiId, getApplication(), null)

        challengesData = relatedLiveData.also { it.register() }

        return relatedLiveData
    }

    override fun onCleared() {
        super.onCleared()
        challengesData?.unregister()
    }

    private inner class RelatedLiveData(
            private val ooiId: String,
            application: Application,
            filters: Array<IntentFilter>?,
    ) : BroadcastLiveData<List<OoiDetailed>>(application, *(filters ?: emptyArray())) {

        /**
         * Plain refresh passes no caching options, while forceRefresh asks for the UPDATE policy.
         */
        override fun refresh() {
            fetchChallenges(null)
        }

        override fun forceRefresh() {
            fetchChallenges(
                CachingOptions.builder()
                    .policy(CachingOptions.Policy.UPDATE)
                    .build()
            )
        }

        private fun fetchChallenges(cachingOptions: CachingOptions?) {
            oaxClient.contents()
                .related()
                .findOois(
                    RelatedQuery.builder()
                        .id(ooiId)
                        .type(RelatedQuery.Type.CHALLENGES)
                        .build(),
                    cachingOptions
                )
                .async(RelatedResultListener())
        }

        private inner class RelatedResultListener : ResultListener<List<OoiDetailed>?> {
            override fun onResult(result: List<OoiDetailed>?) {
                onChallengesLoaded(result)
            }

            private fun onChallengesLoaded(challenges: List<OoiDetailed>?) {
                // A null result is stored as is, so observers get null instead of keeping the
                // previous list.
                value = challenges
            }
        }
    }
}
