/*
 * Loads one detailed object by its id and publishes it as this LiveData's value, handing the base
 * class a fixed set of broadcast filters built for that id. The filters cover two sync-manager
 * reset actions, user-profile, comment and challenge changes for any id ("*"), update and delete
 * events for many content types scoped to this id, starred-basket create and delete, and an
 * offline-maps action. Both refresh entry points go through fetchOoi, which picks the share-token
 * path or the plain contents path and writes whatever result arrives, null included, into the
 * value.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.CachingOptions.Policy
import com.zendelix.sdk.api.sync.Repository.Broadcast
import com.zendelix.sdk.api.sync.Repository.Type
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * A [LiveData] wrapper for an OoiDetailed object.
 */
class OoiDetailLiveData(
    application: Application,
    val ooiId: String,
    private val ooiType: OoiType? = null,
    private val shareToken: String? = null,
) : BroadcastLiveData<OoiDetailed>(application, *createFilters(ooiId)) {

    companion object {
        /**
         * Lives in the companion because it runs in the superclass constructor call, before the
         * instance exists; the array is spread into the base vararg.
         */
        private fun createFilters(id: String): Array<IntentFilter> {
            return arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Broadcast.createUpdateIntentFilterFor(Type.USER_PROFILE, "*"),
                Broadcast.createUpdateIntentFilterFor(Type.COMMENTS, "*"),
                Broadcast.createDeleteIntentFilterFor(Type.COMMENTS, "*"),
                Broadcast.createUpdateIntentFilterFor(Type.PURCHASES, id),
                Broadcast.createUpdateIntentFilterFor(Type.BASKETS, id),
                Broadcast.createDeleteIntentFilterFor(Type.BASKETS, id),
                Broadcast.createUpdateIntentFilterFor(Type.FOREIGN_BASKETS, id),
                Broadcast.createDeleteIntentFilterFor(Type.FOREIGN_BASKETS, id),
                Broadcast.createUpdateIntentFilterFor(Type.CONDITIONS, id),
                Broadcast.createDeleteIntentFilterFor(Type.CONDITIONS, id),
                Broadcast.createUpdateIntentFilterFor(Type.CHALLENGES, "*"),
                Broadcast.createDeleteIntentFilterFor(Type.CHALLENGES, "*"),
                Broadcast.createUpdateIntentFilterFor(Type.FOREIGN_CONDITIONS, id),
                Broadcast.createDeleteIntentFilterFor(Type.FOREIGN_CONDITIONS, id),
                Broadcast.createUpdateIntentFilterFor(Type.TOURS, id),
                Broadcast.createDeleteIntentFilterFor(Type.TOURS, id),
                Broadcast.createUpdateIntentFilterFor(Type.FOREIGN_TOURS, id),
                Broadcast.createDeleteIntentFilterFor(Type.FOREIGN_TOURS, id),
                Broadcast.createUpdateIntentFilterFor(Type.TRACKS, id),
                Broadcast.createDeleteIntentFilterFor(Type.TRACKS, id),
                Broadcast.createUpdateIntentFilterFor(Type.FOREIGN_TRACKS, id),
                Broadcast.createDeleteIntentFilterFor(Type.FOREIGN_TRACKS, id),
                Broadcast.createUpdateIntentFilterFor(Type.POIS, id),
                Broadcast.createDeleteIntentFilterFor(Type.POIS, id),
                Broadcast.createUpdateIntentFilterFor(Type.FOREIGN_POIS, id),
                Broadcast.createDeleteIntentFilterFor(Type.FOREIGN_POIS, id),
                Broadcast.createUpdateIntentFilterFor(Type.FACILITIES, id),
                Broadcast.createDeleteIntentFilterFor(Type.FACILITIES, id),
                Broadcast.createUpdateIntentFilterFor(Type.FOREIGN_FACILITIES, id),
                Broadcast.createDeleteIntentFilterFor(Type.FOREIGN_FACILITIES, id),
                Broadcast.createCreateIntentFilterFor(Type.STARRED_BASKETS, id),
                Broadcast.createDeleteIntentFilterFor(Type.STARRED_BASKETS, id),
                IntentFilter().apply { addAction("com.zendelix.showcase.api.livedata.OFFLINE_MAPS_CHANGED") },
            )
        }
    }

    /**
     * Plain refresh leaves caching options null, so the SDK's default caching applies.
     */
    override fun refresh() = fetchOoi(false)

    /**
     * Forced refresh requests the UPDATE caching policy instead.
     */
    override fun forceRefresh() = fetchOoi(true)

    private fun fetchOoi(refreshing: Boolean) {
        // For example, forceRefresh builds options with Policy.UPDATE, while refresh passes null.
        val cachingOptions = if (refreshing) {
            CachingOptions.builder()
                .policy(Policy.UPDATE)
                .build()
        } else {
            null // Default
        }
        // A share token switches the load to the community share call, which takes the token along
        // with the same id, type and caching options.
        if (shareToken != null) {
            oaxClient.communityX().share().load(ooiId, ooiType, shareToken, cachingOptions)
        } else {
            oaxClient.contents().loadOoi(ooiId, ooiType, cachingOptions)
        }.async(object : ResultListener<OoiDetailed> {
                // A null result is stored as-is, so a failed or missing load clears the current
                // value.
                override fun onResult(result: OoiDetailed?) {
                    setValue(result)
                }
            })
    }

}
