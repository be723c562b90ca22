/*
 * Plays audio guides chosen by the device location: each location arrives through onChanged, a
 * padded box around it is used to load guides, and those within their own notificationDistance are
 * sorted nearest-first and handed to PlaybackQueue. The queue reports added or inserted media back
 * through its Listener methods, which forward them to AudioGuidePlayer. Player events then update
 * currentItem and currentOoi, store their ids in AudioGuidePreferences and notify every registered
 * PlayerListener. play and addToQueue do nothing until setupPlayer has initialized the player and
 * set isActive, and stop clears that flag along with the cached box and results.
 */
package com.zendelix.showcase.content.audioguide.player

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import androidx.lifecycle.Observer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.zendelix.framework.ArgLazy
import com.zendelix.geocode.LocationRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.map.MapQuery
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.membership.toApiLocation
import com.zendelix.showcase.framework.membership.toLocation
import com.zendelix.showcase.geo.BoundsConverter
import kotlinx.coroutines.launch

class AudioGuideManager private constructor(private val context: Context) : Observer<Location?>, PlaybackQueue.Listener {

    companion object : ArgLazy<AudioGuideManager, Context>(::AudioGuideManager)

    private val oax = OAX(context)
    private val listeners = mutableListOf<PlayerListener>()
    private val player = AudioGuidePlayer[context]
    private val tracker = PlaybackQueue[context]
    /**
     * Receives the current ooi id and media id on every updateCurrent, including nulls when
     * playback ends or stops.
     */
    private val mediaSessionHelper = AudioGuidePreferences(context)

    /**
     * Set true only in setupPlayer right after the player is initialized, and false only in stop.
     */
    var isActive: Boolean = false
        private set
    var currentItem: MediaItem? = null
        private set
    var currentOoi: OoiDetailed? = null
        private set
    /**
     * Together with nearbyOois this caches the last query box and its result for loadForBox; stop
     * resets both so the next location always queries again.
     */
    private var lastBox: BoundingBox? = null
    private var nearbyOois: List<OoiDetailed>? = null

    val exoPlayer get() = player.player

    init {
        // Registers this manager so queue changes reach onMediaAdded and onMediaInserted, which
        // push them into the player.
        tracker.setListener(this)
    }

    override fun onChanged(location: Location?) = onLocationChanged(location)

    fun start() {
        // If the player already exists, setupPlayer does nothing, so isActive and listeners keep
        // their previous state.
        tracker.clearQueue()

        setupPlayer()
    }

    fun stop() {
        // Listeners hear the disabled state before the current item is cleared and the player
        // released.
        isActive = false

        notifyEnabledChanged()
        updateCurrent(null)

        player.release()
        tracker.clearQueue()

        lastBox = null
        nearbyOois = null

        cancelLoading()
    }

    fun pause() {
        player.pause()
    }

    fun resume() {
        player.play()
    }

    fun play(ooi: OoiDetailed?) {
        if (ooi != null && isActive) {
            tracker.addOois(listOf(ooi))
        }
    }

    fun addToQueue(ooi: OoiDetailed?) {
        if (ooi != null && isActive) {
            // Inserted relative to currentOoi; the queue reports the position back through
            // onMediaInserted.
            tracker.insertOoi(ooi, currentOoi)
        }
    }

    /**
     * An index of -1 returns null directly, and so does a missing media item, ooi or title.
     */
    fun getItemWithTitle(index: Int): Pair<MediaItem, String>? {
        if (index == -1) {
            return null
        }

        val mediaItem = tracker.getMediaItem(index) ?: return null
        val ooi = tracker.findOoiByImageId(mediaItem.mediaId) ?: return null
        val title = ooi.title ?: return null
        return Pair(mediaItem, title)
    }

    private fun cancelLoading() {
        oax.cancel()
    }

    private fun setupPlayer() {
        // The listener and adapter are attached only on first initialization, so repeated start
        // calls do not stack listeners.
        if (player.player == null) {
            player.initialize(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) {
                        updateCurrent(null)
                    } else if (playbackState == Player.STATE_READY) {
                        // pick up the first item once playback is ready
                        if (currentItem == null) {
                            // Only the first READY with nothing current takes the item at the
                            // player's current index; later changes arrive through
                            // onMediaItemTransition.
                            player?.player?.let { player ->
                                updateCurrent(tracker.getMediaItem(player.currentMediaItemIndex))
                            }
                        }
                    }
                }

                @Deprecated("Player.Listener reports both in one call only in this deprecated form")
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    if (playbackState == 1) {
                        // Listeners receive the inverse of playWhenReady as their isLoading flag.
                        notifyPlayingChanged(!playWhenReady)
                    }
                }

                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    player.player?.let { player ->
                        val index = player.currentMediaItemIndex
                        // Current item is updated before the analytics lookup; the return below
                        // leaves this callback without tracking when no ooi matches the media id.
                        updateCurrent(tracker.getMediaItem(index))
                        val ooi = tracker.findOoiByImageId(tracker.getMediaItem(index)?.mediaId)
                            ?: return
                        val type = ooi.type.mRawValue
                        val categoryId = ooi.category.id
                        val objectId = ooi.id
                        Analytics.trackObjectRating(type, categoryId, objectId, ooi.title)
                    }
                }

                override fun onPlayerError(error: PlaybackException) {}
            }, MediaDescriptionAdapter())

            isActive = true

            notifyEnabledChanged()
        }
    }

    /**
     * A null location is ignored; each non-null one launches its own load on oax, which stop
     * cancels.
     */
    fun onLocationChanged(location: Location?) {
        if (location != null) {
            val newBoundingBox = boundingBoxAround(location)

            oax.launch {
                val audioGuides = loadForBox(newBoundingBox)
                nearbyOois = audioGuides
                // Filtering always reads nearbyOois, which after a cache hit holds the same list
                // as before.
                val filteredAudioGuides = filterByDistance(location, nearbyOois)

                if (filteredAudioGuides != null) {
                    // Nothing is queued when no guide was loaded or none is within range.
                    tracker.addOois(filteredAudioGuides)
                }
            }
        }
    }

    /**
     * With no previous box it always queries. Otherwise it reloads when boxes don't intersect,
     * when the overlap is at least the old area, or when the overlap ratio is at most 0.95.
     * Example: old area 100, overlap 96 gives 0.96 and reuses nearbyOois; overlap 95 gives 0.95
     * and reloads; an identical box has overlap equal to the old area and also reloads.
     */
    private suspend fun loadForBox(newBoundingBox: BoundingBox): List<OoiDetailed>? {
        val oldBoundingBox = lastBox

        if (oldBoundingBox == null) {
            lastBox = newBoundingBox

            val query = MapQuery.builder().boundingBox(newBoundingBox).build()
            return oax.map().loadAudioGuides(query).coroutine.load()
        }

        val section = oldBoundingBox.intersect(newBoundingBox)
        val overlap = section?.let { LocationRequests.areaOf(BoundsConverter.toRegion(it)) }
        val oldArea = LocationRequests.areaOf(BoundsConverter.toRegion(oldBoundingBox))

        // keep the cached result only while the new box still covers more than 95% of the last one
        val doReload = (overlap == null ||
            overlap >= oldArea ||
            overlap / oldArea <= 0.95)

        return if (doReload) {
            lastBox = newBoundingBox

            val query = MapQuery.builder().boundingBox(newBoundingBox).build()
            oax.map().loadAudioGuides(query).coroutine.load()
        } else {
            nearbyOois
        }
    }

    /**
     * Null or empty input returns null, but a non-empty input with nothing in range returns an
     * empty list. Each guide is kept when its distance from the location is at most its own
     * notificationDistance.
     */
    private fun filterByDistance(location: Location, pois: List<OoiDetailed>?): List<OoiDetailed>? {
        if (pois.isNullOrEmpty()) {
            return null
        }

        return pois.filter { audioGuide ->
            val distance = location.distanceTo(audioGuide.point.toLocation())

            distance <= audioGuide.notificationDistance
        }.sortedWith(DistanceComparator(location))
    }

    /**
     * The box comes from the single location with a fixed padding of 5000 passed to the builder.
     */
    private fun boundingBoxAround(location: Location): BoundingBox {
        return BoundingBox.builder()
            .points(listOf(location.toApiLocation()))
            .padding(5000L)
            .build()
    }

    /**
     * The ooi is looked up from the media id, so a null item or an unknown id leaves currentOoi
     * null too.
     */
    private fun updateCurrent(mediaItem: MediaItem?) {
        currentItem = mediaItem
        currentOoi = tracker.findOoiByImageId(currentItem?.mediaId)

        mediaSessionHelper.currentOoiId = currentOoi?.id
        mediaSessionHelper.currentMediaId = currentItem?.mediaId

        notifyItemChanged(currentItem, currentOoi)
    }

    private fun notifyEnabledChanged() {
        listeners.forEach { listener ->
            listener.onEnabledChanged(isActive)
        }
    }

    private fun notifyItemChanged(mediaItem: MediaItem?, ooi: OoiDetailed?) {
        listeners.forEach { listener ->
            listener.onItemChanged(mediaItem, ooi)
        }
    }

    private fun notifyPlayingChanged(isLoading: Boolean) {
        listeners.forEach { listener ->
            listener.onPlayingChanged(isLoading)
        }
    }

    interface PlayerListener {
        fun onItemChanged(mediaItem: MediaItem?, ooi: OoiDetailed?)
        fun onEnabledChanged(enabled: Boolean)
        fun onPlayingChanged(isLoading: Boolean)
    }

    fun addListener(listener: PlayerListener) {
        // A listener added twice is kept once, so it is notified once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: PlayerListener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener)
        }
    }

    /**
     * Sorts nearer guides first; at equal distance the one with the larger notificationDistance
     * comes first. Example: both at 100, radii 300 and 200, so the 300 one sorts first. Distances
     * are recomputed on each compare.
     */
    private class DistanceComparator (private val location: Location) : Comparator<OoiDetailed> {
        override fun compare(first: OoiDetailed, second: OoiDetailed): Int {
            if (location.distanceTo(first.point.toLocation()) <
                location.distanceTo(second.point.toLocation())) {
                return -1
            } else if (location.distanceTo(first.point.toLocation()) >
                location.distanceTo(second.point.toLocation())) {
                return 1
            } else if (first.notificationDistance > second.notificationDistance) {
                return -1
            } else if (first.notificationDistance < second.notificationDistance) {
                return 1
            }

            return 0
        }

    }

    /**
     * Supplies the notification's title from getItemDescription and a tap intent that opens
     * search; text and large icon are always null.
     */
    private inner class MediaDescriptionAdapter :
        PlayerNotificationManager.MediaDescriptionAdapter {
        override fun getCurrentContentTitle(player: Player): String {
            return getItemDescription(player.currentMediaItemIndex)
        }

        override fun createCurrentContentIntent(player: Player): PendingIntent? {
            return PendingIntent.getActivity(
                context, 0, IntentFactory.createSearchIntent(
                    context,
                    "search"
                ), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        override fun getCurrentContentText(player: Player): CharSequence? {
            return null
        }

        override fun getCurrentLargeIcon(
            player: Player,
            callback: PlayerNotificationManager.BitmapCallback
        ): Bitmap? {
            return null
        }
    }

    /**
     * With a queue title and metadata title "Track" this returns "Title - Track"; without a queue
     * title it returns the metadata title alone, and otherwise an empty string.
     */
    fun getItemDescription(index: Int): String {
        val mediaItem = tracker.getMediaItem(index)
        val title = tracker.getTitleByImageId(mediaItem?.mediaId)
        return if (title != null) {
            title + " - " + mediaItem?.mediaMetadata?.title
        } else if (mediaItem?.mediaMetadata?.title != null) {
            mediaItem.mediaMetadata.title.toString()
        } else {
            ""
        }
    }

    /*
     * PlaybackQueue.Listener
     */
    override fun onMediaAdded(mediaItems: List<MediaItem>) {
        // Media added by the queue are passed on as the player's playlist.
        player.setPlaylist(mediaItems)
    }

    override fun onMediaInserted(index: Int, mediaItems: List<MediaItem>) {
        // Inserted media go to the player together with their index through seekToIndex.
        player.seekToIndex(index, mediaItems)
    }
}
