package com.zendelix.sdk.api

/**
 * A piece of work that produces a result (null for none); run lazily by a request.
 */
public fun interface Block<T> {
    public fun get(): T?
}
