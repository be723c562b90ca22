package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CoroutineAccess

/**
 * A lazy request: nothing is loaded until it is run with [sync], [async] or [coroutine]. Every way
 * of running it yields the result or null, never an exception.
 */
public interface BaseRequest<out T> {

    /**
     * Runs the request from a coroutine (suspending `load()`).
     */
    public val coroutine: CoroutineAccess<T>

    /**
     * Runs the request on the calling thread and blocks until its result is there.
     */
    public fun sync(): T?

    /**
     * Runs the request in the background and hands its result to [listener].
     */
    public fun async(listener: ResultListener<T>?)

    /**
     * Cancels the request; a cancelled request delivers nothing.
     */
    public fun cancel()
}
