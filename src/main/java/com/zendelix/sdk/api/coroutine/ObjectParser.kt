package com.zendelix.sdk.api.coroutine

import java.io.IOException
import java.io.InputStream

/**
 * Turns a response body into an object.
 */
public interface ObjectParser<T> {

    @Throws(IOException::class)
    public fun parse(stream: InputStream?): T?
}
