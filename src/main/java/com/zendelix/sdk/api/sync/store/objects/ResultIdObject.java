package com.zendelix.sdk.api.sync.store.objects;

/**
 * An id with the lastModifiedAt timestamp it has on one side of a sync.
 */
public class ResultIdObject {

    private final String mId;
    private final String mTimestamp;

    public ResultIdObject(String id, String timestamp) {
        mId = id;
        mTimestamp = timestamp;
    }

    public String getId() {
        return mId;
    }

    public String getTimestamp() {
        return mTimestamp;
    }
}
