/*
 * Lists OOIs from a local repository query, optionally capped to a preview count. Snippets come
 * from the repository manager, except for beacon queries: these load the beacons and page snippets
 * built from them in memory. Detailed OOIs go through the manager with the cap if one is set. The
 * query is parcelled through its wrapper, followed by the limit.
 */
package com.zendelix.showcase.content.snippet.datasource

import android.content.IntentFilter
import android.os.Parcel
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.BuddyBeaconRepositoryQuery
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.query.parcelable.RepositoryQueryWrapper
import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.OoiSnippetFactory

/** The OOIs of one of the user's repositories that match a query. */
class RepositoryQueryOoiDataSource(val repositoryQuery: RepositoryQuery) : OoiDataSource(DataSourceType.REPOSITORY_QUERY) {

    val query: RepositoryQuery get() = repositoryQuery

    /** At most this many OOIs are loaded (a preview of the list); null loads them all. */
    private var limit: Int? = null

    fun setLimit(limit: Int) {
        this.limit = limit
    }

    /**
     * With a limit, a copy of the query with that count is built; for example, setLimit(3) asks
     * for 3 items. Without a limit, the query is used as is.
     */
    private fun limited() = limit?.let { repositoryQuery.newBuilder().count(it).build() } ?: repositoryQuery

    /**
     * Besides the base reset filters, reloads on create, update or delete of any item of the
     * query's repository type.
     */
    override fun filters(): Array<IntentFilter> = super.filters() + repositoryFilters(repositoryQuery.type)

    override fun requestSnippets(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiSnippet>?) -> Unit) =
        if (repositoryQuery is BuddyBeaconRepositoryQuery) beaconSnippets(oax, repositoryQuery, caching, then)
        else then(RepositoryManager.instance(oax.context).loadOoiSnippets(limited(), caching))

    /** The beacons of the people I follow are stored without a snippet: they are shown as the snippets the app makes of them. */
    private fun beaconSnippets(oax: OAX, query: BuddyBeaconRepositoryQuery, caching: CachingOptions?, then: (PageableRequest<OoiSnippet>?) -> Unit) =
        RepositoryManager.instance(oax.context).buddyBeacon.loadBuddyBeacons(query, caching).async { beacons: List<BuddyBeacon>? ->
            val snippets = beacons?.map { OoiSnippetFactory.fromBuddyBeacon(it) }
            // All snippets are already in memory, so the first request returns them all and a page
            // request just filters them by the wanted ids. Null beacons give null.
            then(snippets?.let { all ->
                RequestFactory.createPagerRequest(ids(all), RequestFactory.createResultRequest(all)) { wanted -> RequestFactory.createResultRequest(all.filter { it.id in wanted }) }
            })
        }

    override fun requestOois(oax: OAX, caching: CachingOptions?, then: (PageableRequest<OoiDetailed>?) -> Unit) =
        then(RepositoryManager.instance(oax.context).loadOois(limited(), caching))

    override fun writeState(dest: Parcel) {
        dest.writeParcelable(RepositoryQueryWrapper(repositoryQuery), 0)
        // -1 stands for no limit. CREATOR restores only values of 0 and above, so a null limit
        // stays null.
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
