/*
 * Loads a list of OkHttp requests in parallel and returns their parsed objects as one list, in
 * request order. A child Job of api.oa.job is shared by ApiRequest and CoroutineAccessImpl, so
 * cancel(), a failed request and job completion all act on the same coroutines. sync() blocks the
 * calling thread until the list is ready, while async() launches the load and passes the outcome
 * to a listener. A failed request marks the load as failed and cancels the job, which stops the
 * other requests.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.CoroutineAccess
import com.zendelix.sdk.api.coroutine.ObjectParser
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestOperation
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.CancellationException

/**
 * Requests that are delegated to the API.
 */
internal class ApiRequest<T, V : Iterable<T>?>(
    private val api: BaseApi,
    httpClient: OkHttpClient,
    private val requests: List<Request>,
    requestDelegate: RequestDelegate?,
    cachingOptions: CachingOptions,
    objectParser: ObjectParser<V>
) : BaseRequest<List<T>> {
    /**
     * The job that will contain and control all coroutines
     */
    private val job: CompletableJob = Job(api.oa.job)

    /**
     * The object that will launch and manage all loading parts
     */
    private val _coroutine: CoroutineAccessImpl<T, V> = CoroutineAccessImpl(
        api,
        job,
        httpClient,
        requestDelegate,
        requests,
        cachingOptions,
        objectParser
    )

    /**
     * Returns the same loader that sync() and async() use, so loading through it shares this
     * request's job and cancellation.
     */
    override val coroutine: CoroutineAccess<List<T>>
        get() = _coroutine

    @Suppress("UNCHECKED_CAST")
    override fun sync(): List<T>? {
        // With no requests, an empty list is returned at once and no coroutine is started.
        if (requests.isEmpty()) return listOf()

        return try {
            // Blocks until load() returns. Once the job is cancelled, the CancellationException is
            // turned into a null result.
            runBlocking(job + api.oa.workDispatcher) { _coroutine.load() }
        } catch (e: CancellationException) {
            null
        } catch (e: InterruptedException) {
            null
        } finally {
            // Runs on every path. complete() has no effect on a job that is already cancelled.
            job.complete()
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun async(listener: ResultListener<List<T>>?) {
        /*
         * Early exit if there is nothing to load
         */
        if (requests.isEmpty()) {
            listener?.onResult(ArrayList())
            return
        }
        // Running inside the request's job lets cancel() stop both the load and the listener call,
        // which runs on responseDispatcher.
        api.oa.launch(
            job + api.oa.responseDispatcher
        ) {
            // Stays null if load() throws, so a failed load hands null to the listener.
            var result: List<T>? = null
            try {
                result = _coroutine.load()
            } catch (e: CancellationException) {
                // do nothing
            } catch (e: InterruptedException) {
                // do nothing
            }

            /* Deliver the result unless the request was cancelled; a failed
             * request cancels itself but still delivers its (null) result.
             */
            if (!_coroutine.cancelled || _coroutine.failed) {
                listener?.onResult(result)
            }
            job.complete()
        }
    }

    /**
     * Cancels the parent of every per-request task, which also makes the loader's cancelled flag
     * true.
     */
    override fun cancel() {
        job.cancel()
    }

    /**
     * Loads all requests in parallel and joins their results in request order.
     */
    private class CoroutineAccessImpl<T, V : Iterable<T>?>(
        private val module: BaseApi,
        private val job: CompletableJob,
        private val httpClient: OkHttpClient,
        private val requestDelegate: RequestDelegate?,
        private val requests: List<Request>,
        private val cachingOptions: CachingOptions,
        private val objectParser: ObjectParser<V>
    ) : CoroutineAccess<List<T>> {
        /**
         * Set by any request task whose parsed response is null. It is read after cancellation so
         * that a failure can be told apart from a cancel() call.
         */
        var failed: Boolean = false
            private set

        val cancelled: Boolean
            get() = job.isCancelled

        override fun cancel() {
            job.cancel()
        }

        override suspend fun load(): List<T>? {
            // All tasks start before any await, so the requests run in parallel. For example,
            // responses [1], [2, 3] and [] give [1, 2, 3].
            val deferredResults = requests.map { request ->
                module.oa.async(job + module.oa.workDispatcher) {
                    val requestOp =
                        RequestOperation(httpClient, requestDelegate, request, cachingOptions, objectParser)

                    val response = requestOp.execute()
                    // Objects that the validating parser dropped (null) are left out.
                    val data = response?.filterNotNull()
                    if (data == null) {
                        // Sets failed before cancelling so that the result is reported as a
                        // failure. Sibling tasks that are awaited after this throw
                        // CancellationException, which sync() and async() catch.
                        failed = true
                        cancel()
                        null
                    } else {
                        data
                    }
                }
            }

            // Every slot starts as an empty list, so each result keeps its request's index.
            val resultList = MutableList<List<T>>(requests.size) { _ -> mutableListOf() }
            for (index in deferredResults.indices) {
                // Stops waiting on the remaining tasks once a failure or cancellation is seen.
                if (failed || cancelled) break

                val data: List<T> = deferredResults[index].await() ?: return null
                resultList[index] = data
            }
            // Everything good, send it back
            job.complete()
            // flatten() joins the per-request lists in index order, giving one list for the whole
            // request set.
            return if (!failed && !cancelled) resultList.flatten() else null
        }
    }
}
