package com.zendelix.showcase.content.snippet.datasource

import android.content.IntentFilter
import android.os.Parcel
import android.os.Parcelable
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.paging.Pager

/**
 * Where a list of OOIs comes from (ids, a repository query, a basket, a filter...): it pages the
 * OOIs as snippets ([loadPage]) or in full ([fetch]) and names the broadcasts that change them
 * ([filters]). Lists hand it over in their arguments as "ooi_data_source".
 */
abstract class OoiDataSource(val type: DataSourceType) : Parcelable {

    enum class DataSourceType {
        BASKET, OFFLINE_MAPS, REPOSITORY_QUERY, IMAGES, ID_LIST, FILTER, CONTENT_QUERY, RELATED_QUERY,
        AVALANCHE_REPORT_QUERY, PROJECT_BASKETS_QUERY, COMMENT_ANSWERS, USER_RECOMMENDATIONS_QUERY, ALL_CHALLENGES
    }

    /** Display options of the list (flags the list reads). */
    var options: Int = 0

    /** Further values the list carries along with the source. */
    var extras: android.os.Bundle? = null

    fun type() = type

    fun dataSourceType() = type

    /** Broadcasts after which the list is loaded again. */
    open fun filters(): Array<IntentFilter> = arrayOf(
        IntentFilter(RepositoryManager.ACTION_SYNC_MANAGER_RESET),
        IntentFilter(RepositoryManager.ACTION_SYNC_MANAGER_SAFE_RESET)
    )

    /** Hands a pager over the snippets to [listener] (null when they cannot be loaded). */
    fun loadPage(oax: OAX, pageSize: Int, caching: CachingOptions?, listener: ResultListener<Pager<OoiSnippet>>) =
        requestSnippets(oax, caching) { listener.onResult(it?.pager(pageSize)) }

    /** Hands a pager over the detailed OOIs to [listener] (null when they cannot be loaded). */
    fun fetch(oax: OAX, pageSize: Int, caching: CachingOptions?, listener: ResultListener<Pager<OoiDetailed>>) =
        requestOois(oax, caching) { listener.onResult(it?.pager(pageSize)) }

    protected abstract fun requestSnippets(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiSnippet>?) -> Unit)

    protected abstract fun requestOois(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiDetailed>?) -> Unit)

    protected abstract fun writeState(dest: Parcel)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(options)
        dest.writeBundle(extras)
        writeState(dest)
    }

    override fun describeContents() = 0

    companion object {
        /** Filters for changes of the items of [type] (any id). */
        fun repositoryFilters(type: Repository.Type, id: String = "*") = arrayOf(
            Repository.Broadcast.createCreateIntentFilterFor(type, id),
            Repository.Broadcast.createUpdateIntentFilterFor(type, id),
            Repository.Broadcast.createDeleteIntentFilterFor(type, id)
        )

        /** A creator that reads the common part and then the subclass state with [read]. */
        inline fun <reified S : OoiDataSource> creator(crossinline read: (Parcel) -> S) = object : Parcelable.Creator<S> {
            override fun createFromParcel(source: Parcel): S {
                val options = source.readInt()
                val extras = source.readBundle(S::class.java.classLoader)
                return read(source).also { it.options = options; it.extras = extras }
            }

            override fun newArray(size: Int) = arrayOfNulls<S>(size)
        }

        fun ids(items: List<Identifiable>?): List<String> = items.orEmpty().mapNotNull { it.id }
    }
}
