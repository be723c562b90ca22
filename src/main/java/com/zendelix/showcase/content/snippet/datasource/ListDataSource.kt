package com.zendelix.showcase.content.snippet.datasource

import android.os.Parcel
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.RepositoryManager

/** The OOIs of a fixed list of ids, in that order. */
class ListDataSource(val ids: List<String>) : OoiDataSource(DataSourceType.ID_LIST) {

    override fun requestSnippets(oax: OAX, caching: CachingOptions?, then: (com.zendelix.sdk.PageableRequest<com.zendelix.sdk.objects.ooi.snippet.OoiSnippet>?) -> Unit) =
        withIdsOfObjects(oax) { then(oax.contents().loadOoiSnippets(it)) }

    override fun requestOois(oax: OAX, caching: CachingOptions?, then: (com.zendelix.sdk.PageableRequest<com.zendelix.sdk.objects.ooi.verbose.OoiDetailed>?) -> Unit) =
        withIdsOfObjects(oax) { then(oax.contents().loadOois(it)) }

    /**
     * The ids as the objects carry them, which the pager matches them by: a local id of an object that has a backend
     * id (My page's "baskets:default", stored as "default") becomes that id.
     */
    private fun withIdsOfObjects(oax: OAX, then: (List<String>) -> Unit) =
        oax.util().block<Map<String, String?>> { RepositoryManager.instance(oax.context).mapLocalIdsToBackendIds(ids) }
            .async { backendIds: Map<String, String?>? -> then(ids.map { backendIds?.get(it) ?: it }) }

    override fun writeState(dest: Parcel) = dest.writeStringList(ids)

    companion object {
        @JvmField
        val CREATOR = creator { ListDataSource(it.createStringArrayList().orEmpty()) }
    }
}
