/*
 * Carries one stored image or document as read from the sync store: its kind, upload state, local
 * and backend ids, parent id, json, data file uri and timestamp. Every field is set once by the
 * constructor and only read afterwards, so a changed state or backend id means building a new
 * instance.
 */
package com.zendelix.sdk.api.sync.store.images;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * An image or document stored with its data file, waiting for upload (NEW) or uploaded (SYNCED).
 */
public class SyncMedia {

    public enum Type {
        IMAGE,
        DOCUMENT
    }

    public enum State {
        NEW,
        SYNCED
    }

    private final Type mType;
    private final State mState;
    private final String mLocalId;
    private final String mBackendId;
    private final String mParentId;
    private final ObjectNode mJson;
    /**
     * Holds where the data file lies, not the bytes themselves.
     */
    private final String mDataUri;
    private final String mTimestamp;

    /**
     * Takes the arguments in field order with no checks, so nulls pass straight through to the
     * getters.
     */
    public SyncMedia(Type type, State state, String localId, String backendId, String parentId, ObjectNode json,
            String dataUri, String timestamp) {
        mType = type;
        mState = state;
        mLocalId = localId;
        mBackendId = backendId;
        mParentId = parentId;
        mJson = json;
        mDataUri = dataUri;
        mTimestamp = timestamp;
    }

    public Type getType() {
        return mType;
    }

    public State getState() {
        return mState;
    }

    public String getLocalId() {
        return mLocalId;
    }

    public String getBackendId() {
        return mBackendId;
    }

    public String getParentId() {
        return mParentId;
    }

    public ObjectNode getJson() {
        return mJson;
    }

    public String getDataUri() {
        return mDataUri;
    }

    public String getTimestamp() {
        return mTimestamp;
    }
}
