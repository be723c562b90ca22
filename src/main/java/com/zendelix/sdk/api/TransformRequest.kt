/*
 * Wraps a request and maps its result through the subclass's to, but only when that result is
 * non-null; a null inner result passes on as null without calling to. Sync, async and coroutine
 * load all delegate to the wrapped request, and each cancel path forwards to it.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

abstract class TransformRequest<T, V>(private val request: BaseRequest<T>) : BaseRequest<V> {

    override val coroutine: CoroutineAccess<V> = CoroutineAccessImpl()

    override fun sync(): V? {
        return request.sync()?.let { to(it) }
    }

    override fun async(listener: ResultListener<V>?) {
        request.async(object : ResultListener<T?> {
            override fun onResult(result: T?) {
                listener?.onResult(result?.let { this@TransformRequest.to(it) })
            }
        })
    }

    override fun cancel() {
        request.cancel()
    }

    /**
     * May itself return null, as when createSingleResultRequest maps an empty list.
     */
    abstract fun to(result: T): V?

    private inner class CoroutineAccessImpl : CoroutineAccess<V> {

        override suspend fun load(): V? {
            return request.coroutine.load()?.let { this@TransformRequest.to(it) }
        }

        override fun cancel() {
            request.coroutine.cancel()
        }
    }
}
