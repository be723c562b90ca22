package com.zendelix.showcase.content.snippet.datasource

import android.content.IntentFilter
import android.os.Parcel
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.query.parcelable.RepositoryQueryWrapper
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

/** The OOIs of one of the user's repositories that match a query. */
class RepositoryQueryOoiDataSource(val repositoryQuery: RepositoryQuery) : OoiDataSource(DataSourceType.REPOSITORY_QUERY) {

    val query: RepositoryQuery get() = repositoryQuery

    /** At most this many OOIs are loaded (a preview of the list); null loads them all. */
    private var limit: Int? = null

    fun setLimit(limit: Int) {
        this.limit = limit
    }

    private fun limited() = limit?.let { repositoryQuery.newBuilder().count(it).build() } ?: repositoryQuery

    override fun filters(): Array<IntentFilter> = super.filters() + repositoryFilters(repositoryQuery.type)

    override fun requestSnippets(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiSnippet>?) -> Unit) =
        then(RepositoryManager.instance(oax.context).loadOoiSnippets(limited(), caching))

    override fun requestOois(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiDetailed>?) -> Unit) =
        then(RepositoryManager.instance(oax.context).loadOois(limited(), caching))

    override fun writeState(dest: Parcel) {
        dest.writeParcelable(RepositoryQueryWrapper(repositoryQuery), 0)
        dest.writeInt(limit ?: -1)
    }

    companion object {
        @JvmField
        val CREATOR = creator {
            val query = it.readParcelable<RepositoryQueryWrapper>(RepositoryQueryWrapper::class.java.classLoader)!!.value()
            RepositoryQueryOoiDataSource(query).apply { it.readInt().takeIf { n -> n >= 0 }?.let(::setLimit) }
        }
    }
}
