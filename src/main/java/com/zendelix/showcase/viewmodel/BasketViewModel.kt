/*
 * Keeps one LiveData holding the basket screen's status and content, and drives it through the
 * baskets repository. getBaskets creates that LiveData lazily, sets it to LOADING_BASKETS and
 * starts an async snippet query whose callback moves it to LOADED_BASKETS or ERROR. bookmarkOoi
 * needs that LiveData to exist, so getBaskets must run first. It moves the state to BOOKMARKING,
 * sends a create or update request, and hands the same LiveData to a listener that sets BOOKMARKED
 * or ERROR. Each status change keeps the snippet list already loaded.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.BasketsRepository.Utils.BasketOp
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.showcase.viewmodel.BasketViewModel.BasketStatus.*

class BasketViewModel(application: Application) : AndroidViewModel(application) {

    // Null until the first getBaskets call and again right after reload; every status change below
    // writes to this single instance.
    private var basketState: MutableLiveData<Resource<BasketStatus, BasketContent>>? = null

    fun getBaskets(): LiveData<Resource<BasketStatus, BasketContent>> {
        // Repeat calls return the existing instance and start no new query, so observers see the
        // current state.
        if (basketState != null) {
            return basketState!!
        }

        basketState = MutableLiveData()
        // Observers get LOADING_BASKETS at once, before the async snippet query below returns.
        basketState!!.value = Resource.create<BasketContent, BasketStatus>(LOADING_BASKETS)

        val repositoryManager = RepositoryManager.instance(getApplication<Application>())
        // The query leaves out the basket whose local id is RECENTLY_VIEWED, so only the remaining
        // baskets reach the loaded state.
        repositoryManager.baskets.loadBasketSnippets(
            BasketsRepositoryQuery.builder()
                .excludeIds(BasketsRepository.BasketId.RECENTLY_VIEWED.localId)
                .build()
        )
            .async(ResultListener<List<BasketSnippet>> { onSnippetsLoaded(it) })

        return basketState!!
    }

    private fun onSnippetsLoaded(snippets: List<BasketSnippet>?) {
        // The callback's null result is the only failure signal here, and it becomes ERROR with no
        // content.
        if (snippets == null) {
            basketState?.value = Resource.create<BasketContent, BasketStatus>(ERROR)
        } else {
            basketState?.value =
                Resource.create<BasketContent, BasketStatus>(LOADED_BASKETS, BasketContent(snippets))
        }
    }

    /**
     * Add/toggle this [ooiIds] to the given basket ([basketId]).
     *
     * If [basketId] is `null`, a new basket is created with the given [basketTitle].
     */
    fun bookmarkOoi(
        basketId: String?,
        basketTitle: String?,
        ooiIds: Collection<String>,
    ) {
        // Bookmarking reads the snippets from the current state, so calling it before getBaskets
        // fails fast instead of running with no state.
        if (basketState == null) {
            throw IllegalStateException("ViewModelState was not initialized")
        }

        val content = basketState!!
            .value?.data
        val snippets = content?.snippets
        // The snippets are carried into BOOKMARKING so the list can still be shown while the
        // request runs; they are null if the load has not finished or failed.
        basketState!!.value = Resource.create<BasketContent, BasketStatus>(BOOKMARKING, BasketContent(snippets))

        val baskets = RepositoryManager.instance(getApplication<Application>())
            .baskets

        // This will toggle the bookmark if called with only one item.
        // With more than one item, the items are always added to the basket.
        val op: BasketOp = if (ooiIds.size == 1) BasketOp.TOGGLE else BasketOp.ADD

        // A null basketId selects creation: the new item gets a bundle whose "title" entry is
        // basketTitle, the op is applied to all ids, and the result is sent to create.
        if (basketId == null) {
            // create new basket
            val newBasketAttributes = Bundle().apply {
                putString("title", basketTitle)
            }
            baskets.create(
                BasketsRepository.Utils.updateItems(
                    getApplication<Application>(),
                    baskets.newItem(newBasketAttributes),
                    op,
                    *ooiIds.toTypedArray<String>()
                )
            )
                .async(BasketCreateListener(basketState!!))
        } else {
            // update existing basket
            baskets.updateItems(
                basketId,
                op,
                *ooiIds.toTypedArray<String>()
            )
                .async(BasketUpdateListener(basketState!!))
        }
    }

    // Dropping the field makes getBaskets build a new LiveData and query again, so callers must
    // observe the returned instance rather than the old one.
    fun reload(): LiveData<Resource<BasketStatus, BasketContent>> {
        basketState = null
        return getBaskets()
    }

    // Carries the loaded snippet list and, after a bookmark succeeds, the basket the repository
    // returned; either may be null.
    class BasketContent(
        val snippets: List<BasketSnippet>? = null,
        val basket: Basket? = null,
    )

    private class BasketUpdateListener(
        private val basketState: MutableLiveData<Resource<BasketStatus, BasketContent>>
    ) : ResultListener<Basket> {

        override fun onResult(result: Basket?) {
            handleBasket(result)
        }

        private fun handleBasket(basket: Basket?) {
            // On success the basket is stored next to the snippets that were current when the
            // result arrived; a null basket becomes ERROR with those snippets kept.
            if (basket != null) {
                basketState.value = Resource.create(
                    BasketStatus.BOOKMARKED,
                    BasketContent(basketState.value?.data?.snippets, basket)
                )
            } else {
                basketState.value = Resource.create(
                    ERROR,
                    BasketContent(basketState.value?.data?.snippets)
                )
            }
        }
    }

    private class BasketCreateListener(
        private val basketState: MutableLiveData<Resource<BasketStatus, BasketContent>>
    ) : ResultListener<Basket> {

        override fun onResult(result: Basket?) {
            handleBasket(result)
        }

        private fun handleBasket(basket: Basket?) {
            // Same result handling as the update listener: a non-null basket gives BOOKMARKED, a
            // null one gives ERROR, and the snippets stay in both cases.
            if (basket != null) {
                basketState.value = Resource.create(
                    BasketStatus.BOOKMARKED,
                    BasketContent(basketState.value?.data?.snippets, basket)
                )
            } else {
                basketState.value =
                    Resource.create(ERROR, BasketContent(basketState.value?.data?.snippets))
            }
        }
    }

    // Normal flow: LOADING_BASKETS, then LOADED_BASKETS or ERROR; each bookmark then goes
    // BOOKMARKING, then BOOKMARKED or ERROR.
    enum class BasketStatus {
        ERROR,
        LOADING_BASKETS,
        LOADED_BASKETS,
        BOOKMARKING,
        BOOKMARKED,
    }
}
