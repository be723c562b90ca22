package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.CachingOptions

/**
 * The common part of all SDK modules.
 */
public interface BaseModule {

    public var configuration: Configuration

    /**
     * The caching options used when a call passes none.
     */
    public val defaultCachingOptions: CachingOptions
}
