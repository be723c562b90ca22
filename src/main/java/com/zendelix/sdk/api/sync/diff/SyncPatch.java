package com.zendelix.sdk.api.sync.diff;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * One change of a merge that the server does not have yet, as a JSON Patch operation: "add",
 * "replace" or "remove" at a JSON Pointer path, with the new value.
 */
public class SyncPatch {

    private final String mOp;
    private final String mPath;
    private final JsonNode mValue;

    public SyncPatch(String op, String path, JsonNode value) {
        mOp = op;
        mPath = path;
        mValue = value;
    }

    public String getOp() {
        return mOp;
    }

    public String getPath() {
        return mPath;
    }

    public JsonNode getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mOp + " " + mPath + (mValue != null ? " " + mValue : "");
    }
}
