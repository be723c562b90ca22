/*
 * Edits a tour through a loader built from an ID or a query bundle. prepareOoi returns a copy that
 * is allowed to sync when the current tour is not. edit applies a caller's changes to a builder
 * seeded from the current tour and saves the result, or drops them when the tour is null.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.membership.isAllowedToSync
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.framework.membership.setAllowedToSync
import com.zendelix.showcase.livedata.DataLoader
import com.zendelix.showcase.livedata.TourRepositoryLoader

class TourViewModel(application: Application) : EditOoiViewModel<Tour, Tour.Builder>(application) {

    override fun createRepository(application: Application, loadTourId: String?, loadQuery: Bundle?): DataLoader<Tour> {
        return TourRepositoryLoader(application, loadTourId, loadQuery)
    }

    override fun prepareOoi(current: Tour): Tour? {
        if (!current.isAllowedToSync()) {
            return current.newBuilder()
                .setAllowedToSync(true)
                .build()
        }
        // Null means the tour already allows sync, so no copy is built.
        return null
    }

    override fun edit(block: (Tour.Builder, Tour) -> Unit) {
        repository.observeOnce { tour: Tour? ->
            if (tour == null) return@observeOnce

            val builder = tour.newBuilder()
            block(builder, tour)
            repository.save(builder.build())
        }
    }
}
