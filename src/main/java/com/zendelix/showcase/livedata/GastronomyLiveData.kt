/*
 * Provides live data for one gastronomy, or for all gastronomies when no id is given, in the same
 * way as the facility loader but with no document helpers. The loader gets the gastronomy
 * repository, the foreign gastronomy repository and the broadcast filters chosen by
 * gastronomyFilters. Edits build a new Gastronomy from the given one through its builder.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

private fun gastronomyRepository(application: Application) = RepositoryManager.instance(application).gastronomies
private fun foreignGastronomyRepository(application: Application) = RepositoryManager.instance(application).foreignGastronomies
/**
 * A null id gives four filters: the two reset actions plus update and delete for GASTRONOMIES with
 * "*". Any id gives six, which adds FOREIGN_GASTROS update and delete for that same id.
 */
private fun gastronomyFilters(ooiId: String?): Array<IntentFilter> {
    return when (ooiId) {
        null -> arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.GASTRONOMIES, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.GASTRONOMIES, "*"),
        )
        else -> arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.GASTRONOMIES, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.GASTRONOMIES, ooiId),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_GASTROS, ooiId),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_GASTROS, ooiId),
        )
    }
}

class GastronomyLiveData(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?,
) : DataLoader<Gastronomy>(
    application,
    gastronomyRepository(application),
    foreignGastronomyRepository(application),
    ooiId,
    initialArgs,
    gastronomyFilters(ooiId)
) {

    /**
     * The block works on the generic detailed builder, so it can set fields shared by every
     * detailed type but nothing specific to gastronomy.
     */
    override fun edit(data: Gastronomy, block: OoiDetailedBuilder<*, *>.() -> Unit): Gastronomy {
        return data.newBuilder().apply(block).build()
    }
}
