package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.PageableRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.contents.DisplayOption
import com.zendelix.sdk.api.coroutine.CoroutineAccess
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.IdDataProvider
import com.zendelix.sdk.paging.Pager

public object RequestFactory {

    /**
     * Create a request with the given [result].
     */
    @JvmStatic
    public fun <T> createResultRequest(result: T): BaseRequest<T> {
        return ResultRequest(result)
    }

    /**
     * Create a request with the given [lazyResult] getter. If the getter returns a valid object,
     * it is used. Otherwise the result is `null`.
     */
    @JvmStatic
    public fun <T> createLazyResultRequest(lazyResult: Block<T>): BaseRequest<T> {
        return ResultRequest(lazyResult)
    }

    /**
     * Create a request which will return just the first element in a list of results of the
     * underlying [request]. If there is no element, the result is `null`.
     */
    @JvmStatic
    public fun <T> createSingleResultRequest(request: BaseRequest<List<T>>): BaseRequest<T> {
        return object : TransformRequest<List<T>, T>(request) {
            override fun to(result: List<T>): T? {
                // An empty list yields null rather than throwing; with more elements, only index 0
                // is kept.
                return if (result.isNotEmpty()) result[0] else null
            }
        }
    }

    /**
     * Creates a simple pagable request with an explicit list of [ids]. Returned results are usually
     * of the same type [T].
     * To implement this, you usually have to provide one [request] and a helper
     * [pagerDataProvider].
     */
    @JvmStatic
    public fun <T: Identifiable> createPagerRequest(
            ids: List<String>,
            request: BaseRequest<List<T>>,
            pagerDataProvider: Pager.DataProvider<T>
    ): PageableRequest<T> {
        val idProvider = Pager.createIdProvider(ids)
        return PagerRequest(
                request = request,
                dataProvider = pagerDataProvider,
                idProvider = idProvider
        )
    }

    /**
     * Creates a pagable request with a [pagerIdDataProvider]. This request is "delayed-chained".
     * It will automatically use the id request of [pagerIdDataProvider] to get a list of
     * all ids and its data request to get the actual data.
     */
    @JvmStatic
    public fun <T: Identifiable> createPagerRequest(
            maxCount: Int,
            pagerIdDataProvider: IdDataProvider<T>
    ): PageableRequest<T> {
        // A maxCount of -1 means no limit, so the id request is capped at 20000 ids from offset 0
        // instead of passing -1 through.
        val idRequest = pagerIdDataProvider.provideRequest(if (maxCount != -1) maxCount else 20000, 0)
        // The data request can only be built once the id list is known, so it is chained on the id
        // response and created from its ids.
        val idListRequest = object : ChainedRequest<IdListResponse, List<T>>(idRequest) {
            override fun with(result: IdListResponse): BaseRequest<List<T>> {
                return pagerIdDataProvider.provideRequest(result.ids)
            }
        }
        // A block size of -1 is passed for id requests here; the id request above already covers
        // up to maxCount (or 20000) ids in one call.
        return PagerRequest(
                request = idListRequest,
                maxCount = maxCount,
                idRequestBlockSize = -1,
                dataProvider = pagerIdDataProvider,
                idProvider = pagerIdDataProvider
        )
    }

    /**
     * Creates a pagable request with explicit [idRequest] and [pagerDataProvider] data providers.
     * This request is "delayed-chained". It will automatically use the [idRequest] to get a
     * list of all ids and the [pagerDataProvider] to get the actual data.
     */
    @JvmStatic
    public fun <T: Identifiable> createChainedPagerRequest(
            idRequest: BaseRequest<List<String>>,
            pagerDataProvider: Pager.DataProvider<T>
    ): PageableRequest<T> {
        val idListRequest = object : ChainedRequest<List<String>, List<T>>(idRequest) {
            override fun with(result: List<String>): BaseRequest<List<T>> {
                return pagerDataProvider.provideRequest(result)
            }
        }
        // The same idRequest feeds both the chained load and the pager's id provider, so a pager
        // re-runs it rather than reusing the chained result.
        return PagerRequest(
                request = idListRequest,
                dataProvider = pagerDataProvider,
                idProvider = Pager.createIdProvider(idRequest)
        )
    }

    /**
     * Creates a pagable request with explicit [pagerDataProvider] and [pagerIdProvider] data providers.
     * This request is "delayed-chained". It will automatically use the first [pagerIdProvider] to
     * get a list of all ids and the final [pagerDataProvider] to get the actual data.
     */
    @JvmStatic
    public fun <T: Identifiable, V: IdListResponse> createChainedPagerRequest(
            maxCount: Int,
            pagerDataProvider: Pager.DataProvider<T>,
            pagerIdProvider: Pager.IdProvider<V>
    ): PageableRequest<T> {
        // As in the other maxCount overload, -1 falls back to a single id request of at most 20000
        // ids starting at offset 0.
        val idRequest = pagerIdProvider.provideRequest(if (maxCount != -1) maxCount else 20000, 0)
        val idListRequest = object : ChainedRequest<V, List<T>>(idRequest) {
            override fun with(result: V): BaseRequest<List<T>> {
                return pagerDataProvider.provideRequest(result.ids)
            }
        }
        return PagerRequest(
                request = idListRequest,
                maxCount = maxCount,
                dataProvider = pagerDataProvider,
                idProvider = pagerIdProvider
        )
    }

    /**
     * Direct sync, async, coroutine and cancel calls go straight to the wrapped request; only
     * pager() uses the block sizes, maxCount and providers.
     */
    private class PagerRequest<T: Identifiable>(
            private val request: BaseRequest<List<T>>,
            private val maxCount: Int = -1,
            private val idRequestBlockSize: Int = 500,
            private val dataRequestBlockSize: Int = Constants.ooiRequestBlockSize(DisplayOption.SNIPPET),
            private val dataProvider: Pager.DataProvider<T>,
            private val idProvider: Pager.IdProvider<*>
    ) : PageableRequest<T> {

        /**
         * Taken from the wrapped request when this object is built, so coroutine loads and cancels
         * act on that same request.
         */
        override val coroutine: CoroutineAccess<List<T>> = request.coroutine

        /**
         * Each call builds a new Pager, so pagers share no paging state with each other or with
         * this request.
         */
        override fun pager(pageSize: Int): Pager<T> {
            return Pager(
                    pageSize,
                    maxCount,
                    idRequestBlockSize,
                    dataRequestBlockSize,
                    dataProvider,
                    idProvider
            )
        }

        override fun sync(): List<T>? {
            return request.sync()
        }

        override fun async(listener: ResultListener<List<T>>?) {
            request.async(listener)
        }

        override fun cancel() {
            request.cancel()
        }
    }

}
