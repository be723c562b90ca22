/*
 * Wraps a Block so it can run synchronously by blocking the caller, asynchronously with a
 * listener, or as a suspend call through coroutine. Every path goes through
 * CoroutineAccessImpl.load, which runs block.get on the work dispatcher under a child of
 * baseApi.oa.job. A null from the block marks the request failed.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

internal class BlockRequest<T>(private val baseApi: BaseApi, block: Block<T>) :
    BaseRequest<T> {

    /**
     * One job is shared with the coroutine accessor, so cancel() here and coroutine.cancel() stop
     * the same work.
     */
    private val job = Job(baseApi.oa.job)
    private val _coroutine = CoroutineAccessImpl(this.baseApi, job, block)

    override val coroutine: CoroutineAccess<T>
        get() = _coroutine

    override fun sync(): T? {
        return try {
            // Blocks the calling thread until load returns; putting the job in the context lets
            // cancel() end the wait.
            runBlocking(job + baseApi.oa.workDispatcher) {
                _coroutine.load()
            }
        } catch (ignored: CancellationException) {
            // A cancelled or interrupted synchronous call is treated as a NULL result
            return null
        } catch (ignored: InterruptedException) {
            return null
        }
    }

    override fun async(listener: ResultListener<T>?) {
        baseApi.oa.launch(job + baseApi.oa.responseDispatcher) {
            // If cancellation is thrown out of load, failed stays false and the result is null.
            val result = try {
                _coroutine.load()
            } catch (ignored: CancellationException) {
                // Ignore any cancellations
                null
            } catch (ignored: InterruptedException) {
                // Ignore any interruptions
                null
            }

            // Failed requests are still reported, even when cancelled
            if (!_coroutine.cancelled || _coroutine.failed) {
                listener?.onResult(result)
            }
        }
    }

    override fun cancel() {
        job.cancel()
    }

    private class CoroutineAccessImpl<T>(
        private val module: BaseApi,
        private val job: CompletableJob,
        private val block: Block<T>
    ) : CoroutineAccess<T> {

        val cancelled: Boolean
            get() = job.isCancelled

        var failed = false
            private set

        override suspend fun load(): T? {
            var result: T? = null
            withContext(job + module.oa.workDispatcher) {
                result = block.get()
                failed = result == null
            }
            job.complete()
            // A non-null result is dropped if the job was cancelled before this check.
            return if (failed || cancelled) null else result
        }

        override fun cancel() {
            job.cancel()
        }
    }
}
