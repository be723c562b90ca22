/*
 * Loads snippet lists page by page from an OoiDataSource and, when the user edits the list, writes
 * the change back to where the list came from: basket contents, offline map regions or repository
 * entries. fetchPages asks for fresh data only on update, and performAction turns an edit into
 * store calls once canSync() allows it. Offline maps and most repository queries find removed
 * entries by comparing previousResult() with the current value. Async results come back through
 * callbacks that hold the loader weakly, reload it and request a sync of the affected repository
 * type.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.paging.Pager
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.livecontent.LoadResult
import com.zendelix.showcase.livedata.PagedLiveData.PagerAction
import com.zendelix.showcase.content.snippet.datasource.BasketOoiDataSource
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource.DataSourceType
import com.zendelix.showcase.content.snippet.datasource.RepositoryQueryOoiDataSource
import com.zendelix.showcase.offline.OfflineMapManager
import java.lang.ref.WeakReference

/**
 * The data source's filters are spread into the superclass constructor, so paging and filtering
 * are set up from the same source object that later decides how edits are synced.
 */
class SnippetListSyncLoader(
    application: Application,
    pageSize: Int,
    private val dataSource: OoiDataSource
) :
    PagedLiveData<OoiSnippet>(application, pageSize, *dataSource.filters()) {

    override fun fetchPages(
        oa: OAX,
        page: Int,
        update: Boolean,
        listener: (Pager<OoiSnippet>) -> Unit
    ) {
        // Without update the options stay null and the data source uses its default caching, while
        // update forces the UPDATE policy so cached pages are refetched.
        val options = if (update) {
            CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build()
        } else null

        // A null pager from the data source is dropped, so the listener is not called for that
        // page.
        dataSource.loadPage(oa, page, options) { it?.let(listener) }
    }

    /**
     * The action value is read only for repository queries, where it chooses between DELETE and
     * RESTORE; the other source types ignore it.
     */
    override fun performAction(action: PagerAction) {
        val liveContent = value ?: return

        if (!canSync()) return

        when (dataSource.dataSourceType()) {
            DataSourceType.BASKET -> {
                // SET replaces the basket's items with the ids of every element now loaded, so the
                // stored basket mirrors the edited list instead of receiving a delta.
                val basketDataSource = (dataSource as BasketOoiDataSource)
                RepositoryManager.instance(getApplication()).baskets
                    .updateItems(
                        basketDataSource.basketId(),
                        BasketsRepository.Utils.BasketOp.SET,
                        *CollectionUtils.asIdList(liveContent.allElements).toTypedArray()
                    )
                    .async(createTypeCallback(this, Repository.Type.BASKETS))
            }
            DataSourceType.OFFLINE_MAPS -> {
                // Collects local offline map ids from offline map snippets of the previous result;
                // with no previous result oldItems stays null.
                val oldItems = (previousResult() as LoadResult<OoiSnippet>?)?.allElements?.mapNotNull {
                    if (it is OtherSnippet && it.data.type == OtherSnippetData.Type.OFFLINE_MAP) {
                        (it.data as? OfflineMapSnippetData)?.localOfflineMapId
                    } else {
                        null
                    }
                }

                val newItems = liveContent.allElements.mapNotNull {
                    if (it is OtherSnippet && it.data.type == OtherSnippetData.Type.OFFLINE_MAP) {
                        (it.data as? OfflineMapSnippetData)?.localOfflineMapId
                    } else {
                        null
                    }
                }

                // Offline maps that were removed from the list
                val diff = CollectionUtils.subtraction(oldItems, newItems)?.toList()
                // For example, old ids [a, b, c] and new ids [a, c] give a diff of [b], and only
                // region b is deleted; an empty or null diff deletes nothing.
                if (!diff.isNullOrEmpty()) {
                    OfflineMapManager.deleteRegions(getApplication(), diff)
                }
            }
            DataSourceType.REPOSITORY_QUERY -> {
                val repositoryQuerySource = (dataSource as RepositoryQueryOoiDataSource)

                // My map queries are backed by the my map basket, so they are rewritten with SET
                // like a basket and return before any removal diff is computed.
                if (repositoryQuerySource.repositoryQuery.type == Repository.Type.MY_MAP) {
                    RepositoryManager.instance(getApplication()).baskets
                        .updateItems(
                            BasketsRepository.BasketId.MY_MAP.localId,
                            BasketsRepository.Utils.BasketOp.SET,
                            *CollectionUtils.asIdList(liveContent.allElements).toTypedArray()
                        )
                        .async(createTypeCallback(this, Repository.Type.BASKETS))

                    return
                }

                // With no previous result the old set is empty, so nothing counts as removed and
                // the method returns at the next check.
                val oldItems =
                    (previousResult() as LoadResult<OoiSnippet>?)?.allElements.orEmpty().let {
                        CollectionUtils.asIdSet(it)
                    }
                val newItems = CollectionUtils.asIdSet(liveContent.allElements)

                val items = CollectionUtils.subtraction(oldItems, newItems)
                // When nothing was removed no repository call is made, even for RESTORE.
                if (items.isEmpty()) return

                val repositoryManager = RepositoryManager.instance(getApplication())

                when (repositoryQuerySource.repositoryQuery.type) {
                    // Offline repository types get no repository call from this path.
                    Repository.Type.OFFLINE, Repository.Type.OFFLINE_MAPS -> return
                    // For buddy beacon lists a removal always means unfollowing the removed ids,
                    // whatever the action is.
                    Repository.Type.BUDDY_BEACON -> {
                        repositoryManager.buddyBeacon
                            .unfollow(items.toList())
                            .async(
                                createRepositoryCallback(
                                    this,
                                    repositoryManager.buddyBeacon
                                )
                            )
                        return
                    }
                    else -> Unit
                }

                // The cast is unchecked, so as? only confirms a Repository was found; a missing
                // repository ends the sync silently.
                @Suppress("UNCHECKED_CAST") val repository = repositoryManager.getRepositoryByType(
                    repositoryQuerySource.repositoryQuery.type
                ) as? Repository<OoiSnippet> ?: return

                when (action) {
                    PagerAction.DELETE -> {
                        val baskets = RepositoryManager.instance(getApplication()).baskets
                        val recentlyViewedId =
                            BasketsRepository.BasketId.RECENTLY_VIEWED.localId
                        // Only removed ids that the recently viewed basket contains are taken out
                        // of it; this update passes a null callback, so its result is not awaited.
                        val idsToDelete =
                            items.filter { baskets.isContainedIn(recentlyViewedId, it) }

                        baskets.updateItems(
                            recentlyViewedId,
                            BasketsRepository.Utils.BasketOp.REMOVE,
                            *idsToDelete.toTypedArray()
                        ).async(null)

                        // The delete is sent after the basket update is started, and its callback
                        // reloads the list and requests a sync.
                        repository.deleteByIds(items)
                            .async(
                                createRepositoryCallback(this, repository)
                            )
                    }
                    PagerAction.RESTORE -> {
                        repository.restoreByIds(items)
                            .async(
                                createRepositoryCallback(this, repository)
                            )
                    }
                    else -> Unit
                }
            }

            // canSync() returns false for these types, so the guard above returns before execution
            // reaches these branches.
            DataSourceType.IMAGES -> Unit
            DataSourceType.ID_LIST -> Unit
            DataSourceType.FILTER -> Unit
            DataSourceType.CONTENT_QUERY -> Unit
            DataSourceType.RELATED_QUERY -> Unit
            DataSourceType.AVALANCHE_REPORT_QUERY -> Unit
            DataSourceType.PROJECT_BASKETS_QUERY -> Unit
            DataSourceType.COMMENT_ANSWERS -> Unit
            DataSourceType.USER_RECOMMENDATIONS_QUERY -> Unit
            DataSourceType.ALL_CHALLENGES -> Unit

            null -> Unit
        }
    }

    /**
     * Syncing needs a modifiable list and loaded content; after that only the source type decides.
     */
    fun canSync(): Boolean {
        if(!isModifiable()) return false

        if(value == null) return false

        return when (dataSource.dataSourceType()) {
            DataSourceType.BASKET                                         -> true
            DataSourceType.OFFLINE_MAPS                                   -> true
            DataSourceType.REPOSITORY_QUERY                               ->
                (dataSource as? RepositoryQueryOoiDataSource)?.repositoryQuery?.type?.let {
                    it != Repository.Type.PURCHASES
                } ?: false
            DataSourceType.IMAGES                                         -> false
            DataSourceType.ID_LIST                                        -> false
            DataSourceType.FILTER                                         -> false
            DataSourceType.CONTENT_QUERY                                  -> false
            DataSourceType.RELATED_QUERY                                  -> false
            DataSourceType.AVALANCHE_REPORT_QUERY                         -> false
            DataSourceType.PROJECT_BASKETS_QUERY                          -> false
            DataSourceType.COMMENT_ANSWERS                                -> false
            DataSourceType.USER_RECOMMENDATIONS_QUERY                     -> false
            DataSourceType.ALL_CHALLENGES                                 -> false
            null                                                          -> false
        }
    }

    companion object {
        /**
         * Callbacks are built here from the loader and its application, so the callback classes
         * keep no strong reference to the loader.
         */
        private fun createRepositoryCallback(
            this_: SnippetListSyncLoader,
            repository: Repository<*>
        ): ((Any?) -> Unit) = RepositorySyncCallback(this_, this_.getApplication(), repository)

        private fun createTypeCallback(
            this_: SnippetListSyncLoader,
            type: Repository.Type
        ): ((Basket?) -> Unit) = BasketSyncCallback(this_, this_.getApplication(), type)
    }

    /**
     * Handles the result of a repository call; a null result is ignored, and a non-null one
     * reloads the list and requests a sync of that repository's type.
     */
    private class RepositorySyncCallback(
        pagedLiveData: PagedLiveData<*>,
        private val application: Application,
        private val repository: Repository<*>
    ) : (Any?) -> Unit {
        /**
         * The weak reference keeps a pending async call from holding the loader alive; if it was
         * collected, only the sync request runs.
         */
        private val reference = WeakReference<PagedLiveData<*>>(pagedLiveData)

        override fun invoke(item: Any?) {
            if (item != null) {
                val pagedLiveData = reference.get()
                pagedLiveData?.reload()
                RepositoryManager.instance(application)
                    .requestSync(repository.type)
            }
        }
    }

    private class BasketSyncCallback(
        pagedLiveData: PagedLiveData<*>,
        private val application: Application,
        private val type: Repository.Type
    ) : (Basket?) -> Unit {
        private val reference = WeakReference<PagedLiveData<*>>(pagedLiveData)

        /**
         * Handles a basket update result; a null basket triggers neither a reload nor a sync.
         */
        override fun invoke(item: Basket?) {
            if (item != null) {
                val pagedLiveData = reference.get()
                pagedLiveData?.reload()

                val manager = RepositoryManager.instance(application)

                // A change to the my map basket also syncs the MY_MAP type, for example BASKETS
                // together with MY_MAP; other baskets sync only the given type.
                if (item.id == BasketsRepository.BasketId.MY_MAP.localId) {
                    manager.requestSync(type, Repository.Type.MY_MAP)
                } else {
                    manager.requestSync(type)
                }
            }
        }
    }

}
