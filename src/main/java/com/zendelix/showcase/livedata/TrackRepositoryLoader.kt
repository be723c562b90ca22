/*
 * Configures DataLoader for tracks, handing it the track and foreign-track repositories from
 * RepositoryManager, the optional id and arguments, and broadcast filters that depend on whether
 * an id was passed.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Track

class TrackRepositoryLoader(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) : DataLoader<Track>(
    application,
    RepositoryManager.instance(application).tracks,
    RepositoryManager.instance(application).foreignTracks,
    ooiId,
    initialArgs,
    intentFilters(ooiId)
) {

    /**
     * Applies the caller's block to a builder made from the track, then returns the track that
     * build() produces.
     */
    override fun edit(data: Track, block: (OoiDetailedBuilder<*, *>) -> Unit): Track {
        return data.newBuilder().also(block).build()
    }

    /**
     * Holds the filter builder statically because the superclass arguments are computed before the
     * instance exists.
     */
    companion object {

        /**
         * Given an id such as "7", six filters result: both sync-manager resets, then update and
         * delete for "7" in TRACKS and in FOREIGN_TRACKS.
         */
        private fun intentFilters(ooiId: String?) = if (ooiId != null) {
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createUpdateIntentFilterFor(
                    Repository.Type.TRACKS, ooiId
                ),
                Repository.Broadcast.createDeleteIntentFilterFor(
                    Repository.Type.TRACKS, ooiId
                ),
                Repository.Broadcast.createUpdateIntentFilterFor(
                    Repository.Type.FOREIGN_TRACKS, ooiId
                ),
                Repository.Broadcast.createDeleteIntentFilterFor(
                    Repository.Type.FOREIGN_TRACKS, ooiId
                )
            )
        } else {
            // With a null id the "*" id is used for TRACKS alone, leaving four filters and no
            // foreign-track ones.
            arrayOf(
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                Repository.Broadcast.createUpdateIntentFilterFor(
                    Repository.Type.TRACKS, "*"
                ),
                Repository.Broadcast.createDeleteIntentFilterFor(
                    Repository.Type.TRACKS, "*"
                )
            )
        }

    }

}
