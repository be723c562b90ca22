/*
 * Serves paged OoiDetailed items whose broadcast filters and page fetching both come from an
 * OoiDataSource. The source's filters are spread into PagedLiveData's vararg at construction, and
 * each page request is forwarded to the source's fetch.
 */
package com.zendelix.showcase.livedata

import android.app.Application

import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.paging.Pager
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource

class OoiDetailPager(application: Application,
    pageSize: Int,
    private val dataSource: OoiDataSource) : PagedLiveData<OoiDetailed>(application,
    pageSize,
    *dataSource.filters()
) {

    override fun fetchPages(oax: OAX,
        pageIndex: Int,
        forceRefresh: Boolean,
        listener: (Pager<OoiDetailed>) -> Unit) {

        // Only a forced refresh passes the UPDATE caching policy, otherwise null is passed; a null
        // result is dropped without calling the listener.
        dataSource.fetch(oax,
            pageIndex,
            if (forceRefresh) CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build() else null,
            { it?.let(listener) })
    }

    override fun performAction(action: PagerAction) {
        if (handlesActions()) {
            dataSource.type()?.ordinal
        }
    }

    fun handlesActions(): Boolean {
        return false
    }

}
