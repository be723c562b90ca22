/*
 * Serves a list from a server filter search. Both the snippet and the detailed request pass the
 * stored query and caching options to the filter API. The query is parcelled as its query string
 * and rebuilt through a fresh builder.
 */
package com.zendelix.showcase.content.snippet.datasource

import android.os.Parcel
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/** The OOIs the server finds for a filter query (search by text, area, type...). */
class FilterDataSource(val filterQuery: FilterQueryX) : OoiDataSource(DataSourceType.FILTER) {

    override fun requestSnippets(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiSnippet>?) -> Unit) =
        then(oax.filter().findOoiSnippets(filterQuery, caching))

    override fun requestOois(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiDetailed>?) -> Unit) =
        then(oax.filter().findOois(filterQuery, caching))

    /**
     * Only the query string follows the common part, and CREATOR reads it back from that same
     * position.
     */
    override fun writeState(dest: Parcel) = dest.writeString(filterQuery.asQueryString())

    companion object {
        @JvmField
        val CREATOR = creator { FilterDataSource(FilterQueryX.builder().fillFrom(it.readString()).build()) }
    }
}
