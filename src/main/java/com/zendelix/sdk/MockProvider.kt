package com.zendelix.sdk

/**
 * Creates the mock that replaces a module (see [Configuration.Builder.registerMockProvider]).
 */
public fun interface MockProvider<T> {
    public fun create(): T
}
