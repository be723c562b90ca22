/*
 * Serves a fixed value, or one computed by a Block, as a request result without any background
 * work; sync, async and the coroutine load all resolve the value on the calling thread. A shared
 * cancelled flag, set by either cancel method, makes sync and load return null and async skip its
 * listener.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

class ResultRequest<T> : BaseRequest<T> {

    override val coroutine: CoroutineAccess<T> = CoroutineAccessImpl()

    private var result: T?
    private var lazyResult: Block<T>?
    private var cancelled: Boolean

    constructor(result: T?) {
        this.result = result
        lazyResult = null
        cancelled = false
    }

    constructor(lazyResult: Block<T>) {
        result = null
        this.lazyResult = lazyResult
        cancelled = false
    }

    override fun sync(): T? {
        // The lazy getter runs on each call; if it yields null, result is used, which is null
        // after the lazy constructor.
        return if (!cancelled) lazyResult?.get() ?: result else null
    }

    override fun async(listener: ResultListener<T>?) {
        if (cancelled || listener == null) {
            return
        }

        listener.onResult(lazyResult?.get() ?: result)
    }

    override fun cancel() {
        cancelled = true
    }

    private inner class CoroutineAccessImpl : CoroutineAccess<T> {

        override suspend fun load(): T? {
            return if (!cancelled) lazyResult?.get() ?: result else null
        }

        override fun cancel() {
            cancelled = true
        }
    }
}
