package com.zendelix.sdk.api.coroutine

/**
 * Runs a [com.zendelix.sdk.BaseRequest] from a coroutine.
 */
public interface CoroutineAccess<out T> {

    /**
     * Loads the result; null when the request failed or was cancelled.
     */
    public suspend fun load(): T?

    public fun cancel()
}
