/*
 * Hands out one list of community images per view model. The first loadImages call builds a source
 * that queries images related to the given id, registers it and keeps it, and each later call
 * returns that same source. reload and forceRefresh only forward to the kept source, so they do
 * nothing before the first load. onCleared unregisters the source.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.livedata.BroadcastLiveData

class ImagesViewModel(application: Application) : AndroidViewModel(application) {

    private var imagesSource: BroadcastLiveData<List<Image>>? = null

    fun loadImages(id: String): LiveData<List<Image>> {
        // Only the presence of a source is checked, so a later call with a different id still gets
        // the first id's images.
        imagesSource?.let {
            return it
        }

        CommunityImagesLiveData(id, getApplication()).let {
            it.register()
            imagesSource = it
            return it
        }
    }

    fun reload() {
        imagesSource?.refresh()
    }

    fun forceRefresh() {
        imagesSource?.forceRefresh()
    }

    override fun onCleared() {
        super.onCleared()

        imagesSource?.unregister()
    }

    private inner class CommunityImagesLiveData(
        private val imageId: String,
        application: Application,
    ) : BroadcastLiveData<List<Image>>(application) {

        override fun refresh() {
            fetchImages()
        }

        override fun forceRefresh() {
            // Unlike refresh, which passes null options, this passes an UPDATE policy with
            // maxStale -1.
            fetchImages(CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(-1).build())
        }

        private fun fetchImages(options: CachingOptions? = null) {
            // At most 500 results are requested, from index 0, sorted by creation time.
            val q = RelatedQuery.builder()
                .id(imageId)
                .type(RelatedQuery.Type.COMMUNITY_IMAGES)
                .count(500)
                .startIndex(0)
                .sortBy(RelatedQuery.SortBy.CREATED_AT)
                .build()

            oaxClient.contents().related().findOois(q, options).async(CommunityImagesResultListener())
        }

        private inner class CommunityImagesResultListener : ResultListener<List<OoiDetailed>> {
            override fun onResult(result: List<OoiDetailed>?) {
                onImagesLoaded(result)
            }

            fun onImagesLoaded(result: List<OoiDetailed>?) {
                // Non-Image results are dropped, and a null result sets a null value rather than
                // an empty list.
                value = result?.filterIsInstance<Image>()
            }
        }
    }
}
