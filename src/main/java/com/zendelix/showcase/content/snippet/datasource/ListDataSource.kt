package com.zendelix.showcase.content.snippet.datasource

import android.os.Parcel
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions

/** The OOIs of a fixed list of ids, in that order. */
class ListDataSource(val ids: List<String>) : OoiDataSource(DataSourceType.ID_LIST) {

    override fun requestSnippets(oax: OAX, caching: CachingOptions?, then: (com.zendelix.sdk.PageableRequest<com.zendelix.sdk.objects.ooi.snippet.OoiSnippet>?) -> Unit) =
        then(oax.contents().loadOoiSnippets(ids))

    override fun requestOois(oax: OAX, caching: CachingOptions?, then: (com.zendelix.sdk.PageableRequest<com.zendelix.sdk.objects.ooi.verbose.OoiDetailed>?) -> Unit) =
        then(oax.contents().loadOois(ids))

    override fun writeState(dest: Parcel) = dest.writeStringList(ids)

    companion object {
        @JvmField
        val CREATOR = creator { ListDataSource(it.createStringArrayList().orEmpty()) }
    }
}
