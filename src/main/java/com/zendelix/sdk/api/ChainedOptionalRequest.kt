package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

/**
 * An internal helper class for chained *optional* API requests.
 *
 * For example: first call an API function `f` with `@RequestBuilder` which is marked
 * `@Optional` and then, *if* there's a result, pass it to a second function `g` with a
 * second `@RequestBuilder`.
 *
 * ```
 * Optional<T> = optionalFunction();
 * if (optionalResult.isPresent()) {
 *     functionWithRequestBuilder(optionalResult.get());
 * }
 * ```
 */
internal abstract class ChainedOptionalRequest<T, V>(private val request: BaseRequest<T>) :
    BaseRequest<V> {

    override val coroutine: CoroutineAccess<V> = CoroutineAccessImpl()

    private var chainedRequest: BaseRequest<V>? = null

    override fun sync(): V? {
        // Here with() runs even when the first result is null, so subclasses must handle null
        // input.
        val chained = with(request.sync())
        // Kept so cancel() can reach the second request once it exists.
        chainedRequest = chained
        return chained?.sync()
    }

    override fun async(listener: ResultListener<V>?) {
        request.async(object : ResultListener<T> {
            override fun onResult(result: T?) {
                chainedRequest = with(result)
                // If with() returns null, the listener gets a null result.
                chainedRequest?.async(listener) ?: listener?.onResult(null)
            }
        })
    }

    override fun cancel() {
        request.cancel()
        // Before the first part finishes this is still null, so only the first request gets
        // cancelled.
        chainedRequest?.cancel()
    }

    private inner class CoroutineAccessImpl : CoroutineAccess<V> {

        override suspend fun load(): V? {
            // The first part of the chained request
            val optional = request.coroutine.load()

            // Decide about the next chained request and load it
            chainedRequest = with(optional)
            // A null from with() ends the chain with a null result.
            return chainedRequest?.coroutine?.load()
        }

        override fun cancel() {
            request.coroutine.cancel()
            chainedRequest?.coroutine?.cancel()
        }
    }

    /**
     * This method can return an optional `BaseRequest<V>`, which will then be used for the
     * second (optional) part of the chained request. If there's no second part, `null` can be
     * returned instead.
     */
    abstract fun with(result: T?): BaseRequest<V>?
}
