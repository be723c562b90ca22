package com.zendelix.sdk.api.sync.store.objects;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * One stored object as read for display: its ids, the (full or snippet) json and its timestamp.
 */
public class SyncDatabaseObject {

    private final String mLocalId;
    private final String mBackendId;
    private final ObjectNode mJson;
    private final String mTimestamp;

    public SyncDatabaseObject(String localId, String backendId, ObjectNode json, String timestamp) {
        mLocalId = localId;
        mBackendId = backendId;
        mJson = json;
        mTimestamp = timestamp;
    }

    public String getLocalId() {
        return mLocalId;
    }

    public String getBackendId() {
        return mBackendId;
    }

    public ObjectNode getJson() {
        return mJson;
    }

    public String getTimestamp() {
        return mTimestamp;
    }
}
