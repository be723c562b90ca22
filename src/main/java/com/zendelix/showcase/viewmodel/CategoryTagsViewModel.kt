/*
 * Keeps two refreshing LiveData holders, one for tag groups and one for resolvable views, each
 * tied to the last category requested. A call with the same category returns the cached instance.
 * A call with a new category builds a BroadcastLiveData whose refresh() loads that category
 * through oaxClient and sets the result as its value. That new instance is registered before the
 * previous one is unregistered and replaced.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.showcase.livedata.BroadcastLiveData

class CategoryTagsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each field stays null until its first load, then holds the instance built for the matching
     * category field.
     */
    private var tagGroupsLiveData: BroadcastLiveData<List<TagGroup>>? = null
    private var resolvableViewsLiveData: BroadcastLiveData<List<ResolvableView>>? = null

    /**
     * Last category passed to loadTagGroups; loadResolvableViews keeps its own field.
     */
    private var category: String? = null
    private var resolvableViewsCategory: String? = null

    /**
     * Example: loadTagGroups("a") builds and registers A; a second "a" call returns A; "b" builds
     * B and unregisters A, while callers still holding A keep that unregistered instance.
     */
    fun loadTagGroups(category: String): LiveData<List<TagGroup>> {
        tagGroupsLiveData?.let {
            if (this.category == category) {
                return it
            }
        }

        this.category = category

        return object : BroadcastLiveData<List<TagGroup>>(getApplication()) {
            override fun refresh() {
                // Here category is the captured parameter, not the field, so each instance loads
                // the category it was built for.
                oaxClient.platformData().loadTags(category).async(object : ResultListener<List<TagGroup>> {
                    override fun onResult(tagGroups: List<TagGroup>?) {
                        // A null result is set as is, so observers can receive null.
                        value = tagGroups
                    }
                })
            }
        }.also {
            it.register()
            tagGroupsLiveData?.unregister()
            tagGroupsLiveData = it
        }
    }

    fun loadResolvableViews(category: String): LiveData<List<ResolvableView>> {
        resolvableViewsLiveData?.let {
            if (this.resolvableViewsCategory == category) {
                return it
            }
        }

        this.resolvableViewsCategory = category

        return object : BroadcastLiveData<List<ResolvableView>>(getApplication()) {
            override fun refresh() {
                oaxClient.platformData().loadResolvableViews(category).async(object : ResultListener<List<ResolvableView>> {
                    override fun onResult(resolvableViews: List<ResolvableView>?) {
                        value = resolvableViews
                    }
                })
            }
        }.also {
            it.register()
            resolvableViewsLiveData?.unregister()
            resolvableViewsLiveData = it
        }
    }

    override fun onCleared() {
        super.onCleared()

        tagGroupsLiveData?.unregister()
        // Both holders are unregistered here but stay referenced.
        resolvableViewsLiveData?.unregister()
    }

}
