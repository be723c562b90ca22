/*
 * Builds a list from a pager page by page and publishes it as a LoadResult. refresh or
 * forceRefresh resets the paging state and asks the subclass for a pager through fetchPages; once
 * one arrives, the first page is loaded. queryNextPage then loads further pages with the stored
 * pager, or starts over if there is none. items, pager, pageIndex and pendingRequest are shared by
 * all of these paths.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.content.IntentFilter
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.Pager
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.livecontent.LoadResult

abstract class PagedLiveData<T : Identifiable>(
    application: Application,
    private val pageSize: Int,
    vararg intentFilters: IntentFilter
) : DraftLiveData<LoadResult<T>>(application, *intentFilters) {

    // actual data, extracted from the load result
    private var items = mutableListOf<T>()

    // pager
    private var pager: Pager<T>? = null
    /**
     * Counts pages that returned a non-null result; it is only used in log messages.
     */
    private var pageIndex = 0

    // pagination call
    private var pendingRequest: BaseRequest<List<T>>? = null

    /**
     * Ignored unless both a current value and the new result exist; otherwise items is replaced by
     * a copy of allElements, so later pages append after the draft.
     */
    override fun setDraft(loadResult: LoadResult<T>?) {
        val value = value
        if (value != null && loadResult != null) {
            items = ArrayList(loadResult.allElements)
            return super.setDraft(loadResult)
        }
    }

    fun updateData(data: List<T>) {
        val value = value
        if (null != value) {
            // Treats the last pageSize entries as the latest page: with 25 items and pageSize 10
            // this is subList(15, 25), and with 5 items max(-5, 0) gives all 5.
            val items = ArrayList(data.subList(Math.max(data.size - pageSize, 0), data.size))
            // Keeps the current pager so the following pages continue from it.
            setDraft(LoadResult(value.pager, data, items))
        }
    }

    /**
     * Loads the next page, or starts loading from scratch if there is no pager yet.
     */
    fun queryNextPage() {
        Logger.log(TAG, "pagerLiveData queryNextPage() pager is null?${pager != null}")
        val pager = pager
        if (pager != null) {
            loadPage(pager)
        } else {
            refresh()
        }
    }

    protected abstract fun fetchPages(oaxClient: OAX, pageSize: Int, replaceValue: Boolean, consumer: (pager: Pager<T>) -> Unit)

    override fun refresh() {
        initPager(false)
    }

    override fun forceRefresh() {
        initPager(true)
    }

    private fun initPager(replaceValue: Boolean) {
        Logger.log(TAG, "pagerLiveData forceLoad()")
        // Drops the old pager and cancels any in-flight page request before the new fetch starts.
        resetPaging(null)
        // Without a pager (the request failed) the state stays reset, with no items and no pending request.
        fetchPages(oaxClient, pageSize, replaceValue) { pager ->
            resetPaging(pager)
            loadPage(pager)
        }
    }

    private fun resetPaging(pager: Pager<T>?) {
        this.pager = pager
        pageIndex = 0
        pendingRequest?.cancel()
        items = mutableListOf()
    }

    private fun loadPage(requestedPager: Pager<T>) {
        Logger.log(TAG, "loading page $pageIndex")
        // When next() returns null, no request runs and the value stays unchanged.
        pendingRequest = requestedPager.next()
        Logger.log(TAG, "current request null $pendingRequest , ${pendingRequest == null}")
        pendingRequest?.async(object : ResultListener<List<T>> {
            override fun onResult(result: List<T>?) {
                // A null page adds no items and leaves pageIndex unchanged, but a value is still
                // published below.
                if (null != result) {
                    items.addAll(result)
                    Logger.log(TAG, "added ${result.size} elements for page $pageIndex")
                    Logger.log(TAG, "all elements have size ${items.size} at page $pageIndex")
                    pageIndex++
                }
                value = LoadResult(requestedPager, items, result)
            }
        })
    }


    // page action set and methods
    abstract fun performAction(pagerAction: PagerAction)

    /**
     * Hands the DELETE action to the subclass's performAction.
     */
    open fun delete() {
        performAction(PagerAction.DELETE)
    }


    enum class PagerAction {
        DELETE, RESTORE
    }

    companion object {
        private const val TAG = "PagerLiveData"
    }

}
