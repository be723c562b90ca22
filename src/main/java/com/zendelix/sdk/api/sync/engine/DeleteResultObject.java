package com.zendelix.sdk.api.sync.engine;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The answer to a delete on the server: the id that was deleted and, if any, the server's json.
 */
public class DeleteResultObject {

    private final String mId;
    private final ObjectNode mJson;

    public DeleteResultObject(String id, ObjectNode json) {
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
