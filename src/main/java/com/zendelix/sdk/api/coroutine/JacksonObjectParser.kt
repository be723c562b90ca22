/*
 * Reads a JSON stream into T with a shared Jackson mapper, choosing the validating mapper unless
 * validate is false, and closes the stream after a successful read.
 */
package com.zendelix.sdk.api.coroutine

import com.fasterxml.jackson.core.type.TypeReference
import com.zendelix.sdk.api.ObjectMappers
import java.io.IOException
import java.io.InputStream

internal class JacksonObjectParser<T> @JvmOverloads constructor(
    private val type: TypeReference<T>,
    private val validate: Boolean = true
) : ObjectParser<T> {

    @Throws(IOException::class)
    override fun parse(stream: InputStream?): T? {
        // A null stream yields null without touching any mapper.
        stream ?: return null
        val result: T? = (if (validate) ObjectMappers.getSharedValidatingMapper() else ObjectMappers.getSharedMapper())
            .readerFor(type)
            .readValue(stream)
        // Only reached when readValue returns; if it throws, the stream stays open and closing
        // falls to the caller, as RequestOperation's catch does.
        closeStream(stream)
        return result
    }

    @Suppress("ThrowablePrintedToSystemOut")
    private fun closeStream(stream: InputStream?) {
        try {
            stream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
