package com.zendelix.sdk.api.sync.engine;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * An uploaded image or document: its backend id and the server's json of it.
 */
public class MediaResultObject {

    private final String mId;
    private final ObjectNode mJson;

    public MediaResultObject(String id, ObjectNode json) {
        mId = id;
        mJson = json;
    }

    public String getId() {
        return mId;
    }

    public ObjectNode getJson() {
        return mJson;
    }
}
