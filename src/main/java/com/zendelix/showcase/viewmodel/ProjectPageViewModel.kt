/*
 * Exposes the project's discover page as a BroadcastLiveData that is created and registered on the
 * first getPage call and unregistered in onCleared. load and refresh forward to the source's
 * refresh and forceRefresh. Both of these request the page and publish the result, null included.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.showcase.livedata.BroadcastLiveData

class ProjectPageViewModel(application: Application) : AndroidViewModel(application) {

    private var pageLiveData: BroadcastLiveData<ProjectPage?>? = null

    /**
     * Returns the discover page of the project.
     */
    fun getPage(): LiveData<ProjectPage?> {
        if (pageLiveData == null) {
            pageLiveData = object : BroadcastLiveData<ProjectPage?>(getApplication()) {
                override fun refresh() {
                    oaxClient.project()
                        .loadPage(ProjectPage.Type.DISCOVER_PAGE)
                        .async(object : ResultListener<ProjectPage> {
                            override fun onResult(result: ProjectPage?) {
                                // A null result is published as is, replacing any earlier page.
                                value = result
                            }
                        })
                }

                // Differs from refresh only by passing caching options with the UPDATE policy
                // instead of the default options.
                override fun forceRefresh() {
                    oaxClient.project()
                        .loadPage(ProjectPage.Type.DISCOVER_PAGE, CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
                        .async(object : ResultListener<ProjectPage> {
                            override fun onResult(result: ProjectPage?) {
                                value = result
                            }
                        })
                }
            }
            pageLiveData!!.register()
        }

        return pageLiveData!!
    }

    override fun onCleared() {
        super.onCleared()

        pageLiveData?.unregister()
    }

    /**
     * Both load and refresh do nothing until getPage has created the source.
     */
    fun load() {
        pageLiveData?.refresh()
    }

    fun refresh() {
        pageLiveData?.forceRefresh()
    }
}
