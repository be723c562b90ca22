package com.zendelix.sdk.api.coroutine

import java.io.IOException
import java.io.InputStream
import okhttp3.Request

/**
 * Takes part in every request of the SDK (see [com.zendelix.sdk.Configuration.requestDelegate]): it may
 * change the request and sends it through [requestHandler], or answers it itself. A null answer
 * makes the SDK send the original request directly.
 */
public fun interface RequestDelegate {

    @Throws(IOException::class)
    public fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): InputStream?
}
