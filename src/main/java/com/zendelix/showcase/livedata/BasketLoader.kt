package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

/**
 * Observes a Basket from [RepositoryManager.getBaskets].
 *
 * - searches for the OOI also in the foreign baskets repository
 *
 * @param application Application
 * @param ooiId The identifier of the Basket, or null to observe all baskets
 * @param initialArgs Optional [Bundle]
 */
class BasketLoader(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle? = null
) : DataLoader<Basket>(
    application = application,
    contentRepository = RepositoryManager.instance(application).baskets,
    foreignContentRepository = RepositoryManager.instance(application).foreignBaskets,
    identifier = ooiId,
    initialArgs = initialArgs,
    intentFilters = if (ooiId != null) {
        /**
         * With a known id, listen for reset broadcasts and for updates and deletes of this one
         * basket in both the own and the foreign repository, matching the two repositories handed
         * to DataLoader.
         */
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BASKETS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BASKETS, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_BASKETS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_BASKETS, ooiId)
        )
    } else {
        // Without an id, match every basket through the "*" wildcard, but only in the own
        // repository; changes to foreign baskets trigger no reload in this mode.
        arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BASKETS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BASKETS, "*")
        )
    }
) {

    /**
     * @param data The instance
     * @param block Provides the instance's builder to be modified and / or inspected
     * @return The new instance
     */
    override fun edit(data: Basket, block: (OoiDetailedBuilder<*, *>) -> Unit): Basket {
        // The new instance is built from a builder, so the passed-in basket is left as it was.
        val builder = data.newBuilder()
        // The block may change the builder or only read it; whatever state it leaves is what
        // build() turns into the returned basket.
        block(builder)
        return builder.build()
    }

}
