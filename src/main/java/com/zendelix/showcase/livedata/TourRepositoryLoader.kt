/*
 * Configures DataLoader for tours, handing it the tour and foreign-tour repositories from
 * RepositoryManager, the optional id, the initial arguments and a set of broadcast filters. The
 * set of filters depends on whether an id was given. It also exposes the held tour's own id.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Tour

class TourRepositoryLoader(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : DataLoader<Tour>(
    application,
    RepositoryManager.instance(application).tours,
    RepositoryManager.instance(application).foreignTours,
    ooiId,
    initialArgs,
    intentFilters(ooiId)
) {

    /**
     * The block receives only the builder derived from the tour; the returned tour is the
     * builder's build() result after the block has run.
     */
    override fun edit(data: Tour, block: (OoiDetailedBuilder<*, *>) -> Unit): Tour {
        return data.newBuilder().also(block).build()
    }

    /** The held tour's id: a new tour has its local id before it is first saved (the loader's [itemId] has none yet). */
    fun tourId(): String? = value?.id

    /**
     * Filters are built in the companion object since the superclass constructor argument needs
     * them before this instance exists.
     */
    companion object {

        /**
         * A known id gives six filters: the two sync-manager resets, then update and delete
         * filters for that id in TOURS and again in FOREIGN_TOURS.
         */
        private fun intentFilters(ooiId: String?) = if (ooiId != null) {
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createUpdateIntentFilterFor(
                    Repository.Type.TOURS, ooiId
                ),
                Repository.Broadcast.createDeleteIntentFilterFor(
                    Repository.Type.TOURS, ooiId
                ),
                Repository.Broadcast.createUpdateIntentFilterFor(
                    Repository.Type.FOREIGN_TOURS, ooiId
                ),
                Repository.Broadcast.createDeleteIntentFilterFor(
                    Repository.Type.FOREIGN_TOURS, ooiId
                )
            )
        } else {
            // A null id uses the "*" id for TOURS only, so four filters result and foreign-tour
            // broadcasts are left out.
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createUpdateIntentFilterFor(
                    Repository.Type.TOURS, "*"
                ),
                Repository.Broadcast.createDeleteIntentFilterFor(
                    Repository.Type.TOURS, "*"
                )
            )
        }

    }

}
