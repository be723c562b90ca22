/*
 * One version of an object's json with its timestamp, as taken by each input of the three-way
 * merge.
 */
package com.zendelix.sdk.api.sync.diff;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * An object's json with the timestamp of that version.
 */
public class JsonWithTimestamp {

    private final ObjectNode mJson;
    /**
     * The merge parses this as ISO 8601, and a null or unparsable value counts as zero millis.
     */
    private final String mTimestamp;

    public JsonWithTimestamp(ObjectNode json, String timestamp) {
        mJson = json;
        mTimestamp = timestamp;
    }

    public ObjectNode getJson() {
        return mJson;
    }

    public String getTimestamp() {
        return mTimestamp;
    }
}
