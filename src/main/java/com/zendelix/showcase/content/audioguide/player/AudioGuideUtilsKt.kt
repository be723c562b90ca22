/*
 * Turns an object's audio-guide images into playable media. toMediaItems resolves each image's
 * audio URL and builds MediaItems, and toMediaSources turns those into progressive sources for
 * AudioGuidePlayer's playlist. The other extensions decide whether an object or type can carry an
 * audio guide, select the qualifying images, and read the distance at which the guide should play.
 * Java code sees these functions under the class name AudioGuideUtilsKt.
 */
@file:JvmName("AudioGuideUtilsKt")

package com.zendelix.showcase.content.audioguide.player

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/**
 * Asynchronous: the result arrives through callback, with one MediaItem per image in the same
 * order.
 */
fun List<Image>.toMediaItems(context: Context, callback: ResultListener<List<MediaItem>>) {
    val repositoryManager = RepositoryManager.instance(context)

    val imageIds = ArrayList<String>()
    for (image in this) {
        imageIds.add(image.id)
    }

    repositoryManager.getAudioUrls(imageIds)
        .async(object : ResultListener<List<String>> {
            override fun onResult(list: List<String>?) {
                callback.onResult(mapIndexed { i, image ->
                    val url = if (list != null && list[i] != null) {
                        list[i]
                    } else {
                        image.audioInfo.audioFile
                    }

                    MediaItem.Builder()
                        .setMediaId(image.id)
                        .setUri(Uri.parse(url))
                        .setMediaMetadata(
                            MediaMetadata.Builder()
                                .setTitle(image.title)
                                .build()
                        )
                        .run {
                            // The tag holds the long text, else the short text, else null.
                            val text = image.texts?.long ?: image.texts?.short
                            setTag(text as Any?)
                        }
                        .build()
                }.toMutableList())
            }
        })
}

fun List<MediaItem>.toMediaSources(dataSourceFactory: DataSource.Factory): List<MediaSource> {
    val list = ArrayList<MediaSource>()
    // One factory serves every item, so all sources read through the same dataSourceFactory.
    val mediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
    for (mediaItem in this) {
        val mediaSource = mediaSourceFactory.createMediaSource(mediaItem)
        list.add(mediaSource)
    }
    return list
}

val OoiDetailed.isAnAudioGuide: Boolean
    get() {
        val images = this.images
        // True as soon as one image has audio info and the audio-guide relation; uses the same
        // filter as audioGuides.
        if (images.isNullOrEmpty()) return false

        return images.any {
            it.audioInfo != null && it.hasRelation(ImageSnippet.Relation.IS_FOR_AUDIOGUIDE)
        }
    }

val OoiDetailed.audioGuides: List<Image>?
    get() {
        val images = this.images
        // Returns null when there are no images, but an empty list when images exist and none
        // qualify.
        if (images.isNullOrEmpty()) return null

        return ArrayList<Image>().apply {
            for (image in images) {
                if (image.audioInfo != null && image.hasRelation(ImageSnippet.Relation.IS_FOR_AUDIOGUIDE)) {
                    add(image)
                }
            }
        }.toList()
    }

val OoiSnippet.possibleAudioGuideContentType: Boolean
    @JvmName("isPossibleAudioGuideContentType")
    get() {
        // Five types qualify and every other type gives false; the JvmName exposes this to Java as
        // isPossibleAudioGuideContentType.
        return when (type) {
            OoiType.GASTRONOMY,
            OoiType.POI,
            OoiType.LODGING,
            OoiType.FACILITY,
            OoiType.HUT -> true
            else -> false
        }
    }

/**
 * How near (in metres) the user must come before the object's audio guide plays: the object's own
 * notification distance; 0 for types that have none.
 */
val OoiDetailed.notificationDistance: Double
    get() = when (this) {
        is PoiSnippet -> notificationDistance
        is HutSnippet -> notificationDistance
        is LodgingSnippet -> notificationDistance
        is GastronomySnippet -> notificationDistance
        is FacilitySnippet -> notificationDistance
        else -> 0.0
    }
