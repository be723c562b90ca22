/*
 * Wraps a request whose result may be null and maps that result through the subclass's to. Sync,
 * async and coroutine load each delegate to the wrapped request, and both cancel paths reach it.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

abstract class TransformOptionalRequest<T, V>(private val request: BaseRequest<T?>) : BaseRequest<V?> {

    override val coroutine: CoroutineAccess<V?> = CoroutineAccessImpl()

    override fun sync(): V? {
        return to(request.sync())
    }

    override fun async(listener: ResultListener<V?>?) {
        request.async(object : ResultListener<T?> {
            override fun onResult(result: T?) {
                listener?.onResult(this@TransformOptionalRequest.to(result))
            }
        })
    }

    override fun cancel() {
        request.cancel()
    }

    /**
     * Called even when the wrapped result is null, so the subclass decides what an absent result
     * becomes.
     */
    abstract fun to(result: T?): V?

    private inner class CoroutineAccessImpl : CoroutineAccess<V?> {

        override suspend fun load(): V? {
            return this@TransformOptionalRequest.to(request.coroutine.load())
        }

        override fun cancel() {
            request.coroutine.cancel()
        }
    }
}
