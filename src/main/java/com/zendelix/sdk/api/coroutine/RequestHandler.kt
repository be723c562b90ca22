package com.zendelix.sdk.api.coroutine

import java.io.IOException
import java.io.InputStream
import okhttp3.Request

/**
 * Sends a request over the SDK's HTTP client and returns the response body.
 */
public interface RequestHandler {

    @Throws(IOException::class)
    public fun request(request: Request, cachingOptions: CachingOptions): InputStream?
}
