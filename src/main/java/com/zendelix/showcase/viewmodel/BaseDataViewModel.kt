/*
 * Lazily builds, registers and caches one PagedLiveData from fragment arguments and forwards
 * paging, refresh, data and action calls to it; subclasses decide from the Bundle whether a source
 * exists and how to build it. Every other method does nothing until getOrCreateDataSource has
 * cached a source.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.showcase.livedata.PagedLiveData

abstract class BaseDataViewModel<T : Identifiable>(application: Application) : AndroidViewModel(application) {

    private var dataSource: PagedLiveData<T>? = null

    abstract fun hasDataSource(arguments: Bundle?): Boolean

    abstract fun createDataSource(arguments: Bundle?): PagedLiveData<T>?

    fun getOrCreateDataSource(arguments: Bundle?): PagedLiveData<T>? {
        // This check runs on every call, so arguments without a source give null even when a
        // source is already cached.
        if (!hasDataSource(arguments)) return null

        // A null from createDataSource caches nothing, so the next call tries again.
        return dataSource ?: createDataSource(arguments)?.also {
            it.register()
            this.dataSource = it
        }
    }

    override fun onCleared() {
        super.onCleared()
        dataSource?.unregister()
    }

    fun pause() {
        dataSource?.queryNextPage()
    }

    fun resume() {
        dataSource?.forceRefresh()
    }

    fun reload() {
        dataSource?.reload()
    }

    fun clearListener() {
        save()
    }

    fun detach(owner: LifecycleOwner) {
        dataSource?.removeObservers(owner)
        dataSource?.unregister()
        dataSource = null
    }

    // Without an action the data source is deleted
    fun save(pagerAction: PagedLiveData.PagerAction? = null) {
        if (pagerAction != null) {
            dataSource?.performAction(pagerAction)
        } else {
            dataSource?.delete()
        }
    }

    fun setListData(listData: List<T>) {
        dataSource?.updateData(listData)
    }

}
