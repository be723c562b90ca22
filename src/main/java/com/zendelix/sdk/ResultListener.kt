package com.zendelix.sdk

/**
 * Receives the result of [BaseRequest.async]; null when the request failed.
 */
public fun interface ResultListener<in T> {
    public fun onResult(result: T?)
}
