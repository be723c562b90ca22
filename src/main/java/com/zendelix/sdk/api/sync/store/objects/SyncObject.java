/*
 * Holds one object's ids, its State, and its current local json and timestamp beside the server
 * json and timestamp saved at its last sync, all fixed at construction; State also converts to and
 * from lowercase strings.
 */
package com.zendelix.sdk.api.sync.store.objects;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A stored object with its local copy and the server copy of the last sync (the merge base).
 */
public class SyncObject {

    public enum State {
        NEW("new"),
        SYNCED("synced"),
        DELETED("deleted");

        /**
         * The string form of each state, which fromValue turns back into the enum.
         */
        public final String mValue;

        State(String value) {
            mValue = value;
        }

        /**
         * Scans values() in order and needs an exact, case-sensitive match: "synced" gives SYNCED,
         * while "Synced", an unknown string or null all give null, so callers must handle a null
         * State.
         */
        public static State fromValue(String value) {
            for (State state : values()) {
                if (state.mValue.equals(value)) {
                    return state;
                }
            }
            return null;
        }
    }

    private final String mLocalId;
    private final String mBackendId;
    private final State mState;
    private final ObjectNode mLocalJson;
    private final String mLocalTimestamp;
    private final ObjectNode mServerJson;
    private final String mServerTimestamp;

    public SyncObject(String localId, String backendId, State state, ObjectNode localJson, String localTimestamp,
            ObjectNode serverJson, String serverTimestamp) {
        mLocalId = localId;
        mBackendId = backendId;
        mState = state;
        mLocalJson = localJson;
        mLocalTimestamp = localTimestamp;
        mServerJson = serverJson;
        mServerTimestamp = serverTimestamp;
    }

    public String getLocalId() {
        return mLocalId;
    }

    public String getBackendId() {
        return mBackendId;
    }

    public State getState() {
        return mState;
    }

    public ObjectNode getLocalJson() {
        return mLocalJson;
    }

    public String getLocalTimestamp() {
        return mLocalTimestamp;
    }

    public ObjectNode getServerJson() {
        return mServerJson;
    }

    public String getServerTimestamp() {
        return mServerTimestamp;
    }
}
