package com.zendelix.showcase.content.snippet.datasource

import android.content.IntentFilter
import android.os.Parcel
import com.zendelix.sdk.OAX
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Basket

/** The OOIs of one of the user's baskets (lists), in the basket's order. */
class BasketOoiDataSource(private val basketId: String) : OoiDataSource(DataSourceType.BASKET) {

    fun basketId() = basketId

    override fun filters(): Array<IntentFilter> =
        super.filters() + repositoryFilters(Repository.Type.BASKETS, basketId)

    /**
     * Loads the basket, then asks for its items: by their backend ids where they have one (an item kept under its local
     * id, such as a recorded track viewed before its upload, loads under its backend id once uploaded).
     */
    private fun <T> withItems(oax: OAX, then: (T?) -> Unit, request: (List<String>) -> T) {
        val manager = RepositoryManager.instance(oax.context)
        val load = manager.baskets.load(basketId) ?: return then(null)
        load.async { basket: Basket? ->
            val items = basket?.let { ids(it.items) } ?: return@async then(null)
            val backendIds = manager.mapLocalIdsToBackendIds(items)
            then(request(items.map { backendIds[it] ?: it }))
        }
    }

    override fun requestSnippets(oax: OAX, caching: CachingOptions?, then: (PageableRequest<com.zendelix.sdk.objects.ooi.snippet.OoiSnippet>?) -> Unit) =
        withItems(oax, then) { oax.contents().loadOoiSnippets(it) }

    override fun requestOois(oax: OAX, caching: CachingOptions?, then: (PageableRequest<com.zendelix.sdk.objects.ooi.verbose.OoiDetailed>?) -> Unit) =
        withItems(oax, then) { oax.contents().loadOois(it) }

    override fun writeState(dest: Parcel) = dest.writeString(basketId)

    companion object {
        @JvmField
        val CREATOR = creator { BasketOoiDataSource(it.readString()!!) }
    }
}
