package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

/**
 * An internal helper class for chained API requests.
 *
 * For example: first call an API function `f` with `@RequestBuilder` and then, *if* there's a
 * result, pass it to a second function `g` with a second `@RequestBuilder`.
 *
 * E.g.
 *
 *     T result = functionWithRequestBuilder();
 *     if (result != null) {
 *         functionWithRequestBuilder(result);
 *     }
 *
 */
internal abstract class ChainedRequest<T, V>(private val request: BaseRequest<T>) :
    BaseRequest<V> {

    override val coroutine: CoroutineAccess<V> = CoroutineAccessImpl()

    private var chainedRequest: BaseRequest<V>? = null

    override fun sync(): V? {
        // Here a null first result stops the chain before with() is called, unlike the optional
        // variant.
        val result = request.sync()
        return if (result == null) {
            null
        } else {
            val chained = with(result)
            chainedRequest = chained
            chained?.sync()
        }
    }

    override fun async(listener: ResultListener<V>?) {
        request.async(object : ResultListener<T> {
            override fun onResult(result: T?) {
                if (result != null) {
                    // Stored before starting it, so cancel() during the second part can reach it.
                    chainedRequest = with(result)
                    // A null from with() means the listener never hears back.
                    chainedRequest?.async(listener)
                } else {
                    // Bump up the NULL result if we don't have a follow-up request
                    listener?.onResult(null)
                }
            }
        })
    }

    override fun cancel() {
        request.cancel()
        // Cancels the second part only once with() has created it.
        chainedRequest?.cancel()
    }

    private inner class CoroutineAccessImpl : CoroutineAccess<V> {

        override suspend fun load(): V? {
            // The first part of the chained request
            val firstResult = request.coroutine.load()
            if (firstResult != null) {
                // Prepare the second chained request
                chainedRequest = with(firstResult)

                // The second chained request is only executed when we have a
                // `BaseRequest` to execute as the second one
                return chainedRequest?.coroutine?.load()
            }

            // Return NULL when there's no first result
            return null
        }

        override fun cancel() {
            request.coroutine.cancel()
            // Reaches the second part only if it was already set up.
            chainedRequest?.coroutine?.cancel()
        }
    }

    /**
     * This method needs to return a `BaseRequest<V>`, which will then be used for the second
     * part of the chained request.
     */
    abstract fun with(result: T): BaseRequest<V>?
}
