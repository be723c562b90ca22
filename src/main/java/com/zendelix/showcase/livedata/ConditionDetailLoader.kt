/*
 * Loads one condition through DataLoader from the conditions repository and the foreign-conditions
 * repository, and passes DataLoader the broadcast filters chosen by filtersFor.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle

import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

class ConditionDetailLoader(application: Application, ooiId: String?, initialArgs: Bundle?) : DataLoader<Condition>(application,
    RepositoryManager.instance(application).conditions,
    RepositoryManager.instance(application).foreignConditions,
    ooiId,
    initialArgs,
    filtersFor(ooiId)
) {

    override fun edit(data: Condition, block: (OoiDetailedBuilder<*, *>) -> Unit): Condition {
        return data.newBuilder().also(block).build()
    }

    companion object {

        /**
         * With an id, the result holds both sync-manager reset actions plus update and delete
         * filters for that id in the conditions and foreign-conditions repositories, six filters
         * in all. With a null id, it holds the two resets plus update and delete filters for
         * conditions with "*" in place of an id, four filters in all, and none for foreign
         * conditions. It is called inside the superclass constructor arguments, where instance
         * members cannot be used, so it lives in the companion object.
         */
        private fun filtersFor(ooiId: String?): Array<IntentFilter> {
            return if (ooiId != null)
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, ooiId),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, ooiId)
                )
            else
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, "*")
                )
        }

    }

}
