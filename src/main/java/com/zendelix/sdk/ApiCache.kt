package com.zendelix.sdk

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * Keeps the last good answer of each tagged request (see CachingOptions.tag) in the app's cache
 * directory, so that it can still be served when the server cannot be reached.
 */
public class ApiCache private constructor(private val directory: File) {

    @Synchronized
    public fun get(key: String): ByteArray? = file(key).takeIf { it.exists() }?.readBytes()

    @Synchronized
    public fun put(key: String, data: ByteArray) {
        directory.mkdirs()
        file(key).writeBytes(data)
    }

    @Synchronized
    public fun evictAll() {
        directory.listFiles()?.forEach { it.delete() }
    }

    private fun file(key: String): File = File(
        directory,
        MessageDigest.getInstance("SHA-1").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
    )

    public companion object {
        private const val DIRECTORY_NAME = "oasdk_api_cache"
        private val instances = mutableMapOf<File, ApiCache>()

        @JvmStatic
        @Synchronized
        public fun instance(context: Context): ApiCache {
            val directory = File(context.applicationContext.cacheDir, DIRECTORY_NAME)
            return instances.getOrPut(directory) { ApiCache(directory) }
        }
    }
}
