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

    /** Loads the basket, then asks for its items. */
    private fun <T> withItems(oax: OAX, then: (T?) -> Unit, request: (List<String>) -> T) {
        val load = RepositoryManager.instance(oax.context).baskets.load(basketId) ?: return then(null)
        load.async { basket: Basket? -> then(basket?.let { request(ids(it.items)) }) }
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
