/*
 * Keeps the audio guide queue as two lists: the queued objects and the media items built from
 * their audio guide images, each conversion finishing in a toMediaItems callback. addOois appends
 * new objects and their media at the end, and insertOoi places one object where a given previous
 * object sits. When media arrive, the listener hears onMediaAdded if the media list was empty,
 * otherwise onMediaInserted with the start index. Instances come only from the Factory companion,
 * which is given the private constructor.
 */
package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import com.google.android.exoplayer2.MediaItem
import com.zendelix.framework.ArgLazy
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.Analytics
import java.util.LinkedList

/**
 * Manage the audio guide queue.
 */
internal class PlaybackQueue private constructor(private val context: Context) {

    private val ooiList = LinkedList<OoiDetailed>()
    private val mediaItems = LinkedList<MediaItem>()

    private var listener: Listener? = null

    /**
     * New objects are checked by id only against what is already queued. Example: the queue holds
     * A and B and the call passes A and C, so only C is tracked, appended and loaded.
     */
    fun addOois(oois: List<OoiDetailed>?) {
        if (oois.isNullOrEmpty()) return

        // Tracking
        val add = mutableListOf<OoiDetailed>()
        for (ooi in oois) {
            // Objects already queued (by id: each location fix loads them anew) are skipped, so a
            // repeated call neither tracks nor loads them twice.
            if (ooiList.any { it.id == ooi.id }) continue
            add.add(ooi)
            Analytics.trackObjectSearch(
                ooi.type.mRawValue,
                ooi.category.id,
                ooi.id,
                ooi.title
            )
        }

        // Every object was queued already, so no empty media load runs and the listener is not
        // called.
        if (add.isEmpty()) return

        synchronized(ooiList) {
            ooiList.addAll(add)

            loadMedia(add)
        }
    }

    /**
     * Objects without audio guides are ignored. The new object takes the index of previousOoi, so
     * it lands before it: with the queue X, P, Y, insertOoi(N, P) gives X, N, P, Y. N's media go
     * before P's first media item.
     */
    fun insertOoi(ooi: OoiDetailed?, previousOoi: OoiDetailed?) {
        val audioGuides = ooi?.audioGuides
        if (audioGuides.isNullOrEmpty()) return

        // With no previous object the new one goes to the front. A previous object not in the
        // queue is treated the same way.
        val previousIndex = if (previousOoi != null) {
            ooiList.indexOf(previousOoi).coerceAtLeast(0)
        } else 0
        var mediaIndex = 0
        if (previousOoi == null) {
            insertOoiAt(ooi, previousIndex, mediaIndex)
        } else {
            val audioGuidesPrevious = previousOoi.audioGuides
            if (audioGuidesPrevious != null) {
                // P's media are rebuilt only to find its first item in mediaItems by MediaItem
                // equality. If the callback delivers null, nothing is inserted at all.
                audioGuidesPrevious.toMediaItems(context, object : ResultListener<List<MediaItem>> {
                    override fun onResult(items: List<MediaItem>?) {
                val result = items ?: return
                        // If that item is not present, the new items go to the front.
                        mediaIndex = result.firstOrNull()?.let { mediaItems.indexOf(it) }?.coerceAtLeast(0) ?: 0
                        insertOoiAt(ooi, previousIndex, mediaIndex)
                    }
                })
            } else {
                insertOoiAt(ooi, previousIndex, mediaIndex)
            }
        }
    }

    /**
     * The object goes into ooiList at once, and its media follow when the callback delivers them.
     * ooiPosition comes from indexOf or 0, so it is within bounds.
     */
    private fun insertOoiAt(ooi: OoiDetailed?, ooiPosition: Int, mediaPosition: Int) {
        if (ooi != null) {
            synchronized(ooiList) {
                ooiList.add(ooiPosition, ooi)
                val audioGuides = ooi.audioGuides
                if (audioGuides != null) {
                    audioGuides.toMediaItems(context, object : ResultListener<List<MediaItem>> {
                        override fun onResult(items: List<MediaItem>?) {
                val result = items ?: return
                            mediaItems.addAll(mediaPosition, result)
                            // Equal sizes mean the list was empty before. Two items into an empty
                            // list give size 2, so onMediaAdded runs. Inserting at 1 into 3
                            // existing items gives onMediaInserted(1, items).
                            if (mediaItems.size == result.size) listener?.onMediaAdded(result)
                            else listener?.onMediaInserted(mediaPosition, result)
                        }
                    })
                }
            }
        }
    }

    /**
     * Neither change is reported to the listener.
     */
    fun clearQueue() {
        synchronized(mediaItems) {
            mediaItems.clear()
        }
        synchronized(ooiList) {
            ooiList.clear()
        }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun getMediaItem(index: Int): MediaItem? {
        return if (mediaItems.isNotEmpty() && index < mediaItems.size && index >= 0)
            mediaItems[index] else null
    }

    /**
     * Scans every image of every queued object in queue order and returns the first owner. A null
     * or empty id, or an empty queue, gives null.
     */
    fun findOoiByImageId(imageId: String?): OoiDetailed? {
        if (imageId.isNullOrEmpty() || ooiList.isEmpty()) return null
        for (ooi in ooiList) {
            val images = ooi.images
            for (image in images) {
                if (image.id == imageId) return ooi
            }
        }
        return null
    }

    fun getTitleByImageId(imageId: String?): String? {
        val ooi = findOoiByImageId(imageId)
        return ooi?.title
    }

    /**
     * The audio guides of all given objects are flattened in object order and converted in one
     * call, so the listener gets one batch appended at the end.
     */
    private fun loadMedia(ooiList: List<OoiDetailed>) {
        val list = mutableListOf<List<Image>>()
        for (ooi in ooiList) {
            ooi.audioGuides?.let { list.add(it) }
        }
        val audioGuides = list.flatten()

        audioGuides.toMediaItems(context, object : ResultListener<List<MediaItem>> {
            override fun onResult(items: List<MediaItem>?) {
                val result = items ?: return
                if (result.isEmpty()) return

                synchronized(mediaItems) {
                    // Index at which the new items are inserted
                    val insertAt = mediaItems.size

                    // Add all the media items
                    mediaItems.addAll(result)

                    // The queue was empty before
                    if (mediaItems.size > 0 && insertAt == 0) {
                        // Example: an empty list plus 3 items gives insertAt 0 and onMediaAdded,
                        // while 5 queued items plus 3 give onMediaInserted(5, items).
                        listener?.onMediaAdded(result)
                    } else {
                        listener?.onMediaInserted(insertAt, result)
                    }
                }
            }
        })
    }

    interface Listener {
        fun onMediaAdded(mediaItems: List<MediaItem>)
        fun onMediaInserted(index: Int, mediaItems: List<MediaItem>)
    }

    companion object Factory : ArgLazy<PlaybackQueue, Context>(::PlaybackQueue)
}
