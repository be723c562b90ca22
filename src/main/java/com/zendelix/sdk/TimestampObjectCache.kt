package com.zendelix.sdk

import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.api.IdListResponse

/**
 * An object cache with additional timestamp storage.
 */
public abstract class TimestampObjectCache : ObjectCache {

    /**
     * Timestamp cache for local data sources. The key is the object's ID and
     * the value is the object's `lastModifiedAt` value.
     */
    protected val timestampMapping = mutableMapOf<String, String?>()

    /**
     * Only an IdListAnswer is read, and any other response is ignored. Entries whose
     * lastModifiedAt is not a String are stored with a null value. Existing IDs are overwritten
     * and never removed.
     */
    public fun provideIdListResponse(idListResponse: IdListResponse) {
        (idListResponse as? IdListAnswer)?.contents?.map { it.id to it["lastModifiedAt"] as? String }?.toMap()?.let {
            timestampMapping.putAll(
                it
            )
        }
    }

}
