/*
 * Edits a track through a loader built from an ID or a query bundle. prepareOoi marks a track as
 * allowed to sync when it is not yet. edit saves a builder seeded from the current track after the
 * caller has changed it. applyEdits rebuilds the path from the original stored in it.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.framework.membership.computeMetrics
import com.zendelix.showcase.framework.membership.isAllowedToSync
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.framework.membership.setAllowedToSync
import com.zendelix.showcase.livedata.DataLoader
import com.zendelix.showcase.livedata.TrackRepositoryLoader

open class TrackViewModel(application: Application) : EditOoiViewModel<Track, Track.Builder>(application) {

    override fun createRepository(
        application: Application,
        loadTrackId: String?,
        loadQuery: Bundle?
    ): DataLoader<Track> {
        return TrackRepositoryLoader(application, loadTrackId, loadQuery)
    }

    override fun prepareOoi(current: Track): Track? {
        if (!current.isAllowedToSync()) {
            return current.newBuilder()
                .setAllowedToSync(true)
                .build()
        }
        return null
    }

    override fun edit(block: (Track.Builder, Track) -> Unit) {
        repository.observeOnce { track: Track? ->
            if (track == null) return@observeOnce

            val builder = track.newBuilder()
            block(builder, track)
            repository.save(builder.build())
        }
    }

    fun applyEdits(): Boolean {
        // Returns false without editing when no track is loaded or the path keeps no original.
        val track = ooi.value ?: return false
        val original = track.path.original ?: return false
        // Starts from the current path, overwrites its meta and segments with the original's, and
        // keeps the original attached.
        val newPath = track.path.newBuilder()
            .meta(original.meta)
            .segments(original.segments)
            .original(original)
            .build()
        // Metrics are recomputed from the rebuilt path but keep the track's current speed. If they
        // cannot be computed, nothing is edited.
        val trackMetrics = newPath.computeMetrics()
            ?.newBuilder()
            ?.speed(track.metrics.speed)
            ?.build()
            ?: return false

        // Point, path, bbox and metrics all come from the new path, so they stay consistent with
        // each other. Returning true only means this edit was requested.
        edit { trackBuilder, _ ->
            trackBuilder.point(newPath.point)
            trackBuilder.path(newPath)
            trackBuilder.bbox(newPath.bbox)
            trackBuilder.metrics(trackMetrics)
        }

        return true
    }
}
