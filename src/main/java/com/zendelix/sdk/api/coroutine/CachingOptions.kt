/*
 * Holds one request's immutable caching settings, made by a Builder and read by the interceptor to
 * pick its policy, staleness limit, stale-data rule and update callback. newBuilder copies all six
 * values into a fresh Builder, so a variant can be derived without altering the original, as the
 * background refresh does.
 */
package com.zendelix.sdk.api.coroutine

import com.zendelix.sdk.ObjectCache
import okhttp3.Request

/**
 * Options for the caching of requests.
 */
class CachingOptions private constructor(builder: Builder) {

    /**
     * UPDATE runs the normal cache-then-network path, optionally accepting stale entries;
     * UPDATE_BACKGROUND answers from the cache and refreshes later; USE_CACHED_VALUE reads only
     * the cache; DONT_CACHE skips the cache lookup.
     */
    enum class Policy {
        UPDATE,
        UPDATE_BACKGROUND,
        USE_CACHED_VALUE,
        DONT_CACHE,
    }

    val maxStale: Int = builder.maxStale
    val policy: Policy = builder.policy
    val updateCallback: UpdateCallback? = builder.updateCallback
    val tag: String? = builder.tag
    val allowStaleDataBeforeFailing: Boolean = builder.allowStaleDataBeforeFailing
    val objectCache: ObjectCache? = builder.objectCache

    /**
     * NOT_MODIFIED is reported for a 304 from the server, and UPDATED for any other successful
     * network response.
     */
    enum class UpdateResult {
        UPDATED,
        NOT_MODIFIED,
    }

    interface UpdateCallback {
        fun onUpdate(updateResult: UpdateResult, request: Request)
    }

    fun newBuilder(): Builder {
        return Builder(this)
    }

    companion object {

        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }

    class Builder {

        /**
         * Defaults: UPDATE policy, maxStale -1 so no max-stale header is sent, and stale data
         * allowed.
         */
        var maxStale: Int = -1

        var policy: Policy = Policy.UPDATE

        var allowStaleDataBeforeFailing: Boolean = true

        var updateCallback: UpdateCallback? = null

        var tag: String? = null

        var objectCache: ObjectCache? = null

        internal constructor() {}

        internal constructor(copy: CachingOptions) {
            maxStale = copy.maxStale
            policy = copy.policy
            updateCallback = copy.updateCallback
            tag = copy.tag
            allowStaleDataBeforeFailing = copy.allowStaleDataBeforeFailing
            objectCache = copy.objectCache
        }

        /**
         * @param maxStale in seconds, -1 for none
         */
        fun maxStale(maxStale: Int): Builder {
            this.maxStale = maxStale
            return this
        }

        fun policy(policy: Policy): Builder {
            this.policy = policy
            return this
        }

        fun updateCallback(updateCallback: UpdateCallback?): Builder {
            this.updateCallback = updateCallback
            return this
        }

        fun tag(tag: String?): Builder {
            this.tag = tag
            return this
        }

        fun allowStaleDataBeforeFailing(allowStaleDataBeforeFailing: Boolean): Builder {
            this.allowStaleDataBeforeFailing = allowStaleDataBeforeFailing
            return this
        }

        /**
         * Defines the local ObjectCache for the current request.
         */
        fun objectCache(objectCache: ObjectCache?): Builder {
            this.objectCache = objectCache
            return this
        }

        fun build(): CachingOptions {
            return CachingOptions(this)
        }
    }
}
