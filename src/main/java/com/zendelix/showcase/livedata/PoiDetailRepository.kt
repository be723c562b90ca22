package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Poi

/**
 * Observes a Poi from [RepositoryManager.getPois].
 *
 * - searches for the OOI also in the foreign pois repository
 *
 * @param application Application
 * @param ooiId The identifier of the Poi, or null to observe all pois
 * @param initialArgs Optional initial [Bundle]
 */
class PoiDetailRepository(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle? = null
) : DataLoader<Poi>(
    application = application,
    contentRepository = RepositoryManager.instance(application).pois,
    foreignContentRepository = RepositoryManager.instance(application).foreignPois,
    identifier = ooiId,
    initialArgs = initialArgs,
    intentFilters = if (ooiId != null) {
        /**
         * With a known id, listen for reset broadcasts and for updates and deletes of this one poi
         * in both the own and the foreign repository, matching the two repositories handed to
         * DataLoader.
         */
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.POIS, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_POIS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_POIS, ooiId)
        )
    } else {
        // Without an id, match every poi through the "*" wildcard, but only in the own repository;
        // changes to foreign pois trigger no reload in this mode.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.POIS, "*")
        )
    }
) {

    /**
     * @param data The instance
     * @param block Provides the instance's builder to be modified and / or inspected
     * @return The new instance
     */
    override fun edit(data: Poi, block: (OoiDetailedBuilder<*, *>) -> Unit): Poi {
        // The new instance is built from a builder, so the passed-in poi is left as it was.
        val builder = data.newBuilder()
        // The block may change the builder or only read it; whatever state it leaves is what
        // build() turns into the returned poi.
        block(builder)
        return builder.build()
    }

}
