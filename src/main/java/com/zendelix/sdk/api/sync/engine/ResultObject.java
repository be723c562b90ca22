package com.zendelix.sdk.api.sync.engine;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * An object as the server has it: backend id, full and snippet json, and its lastModifiedAt.
 */
public class ResultObject {

    private final String mId;
    private final ObjectNode mJson;
    private final ObjectNode mSnippetJson;
    private final String mTimestamp;

    public ResultObject(String id, ObjectNode json, ObjectNode snippetJson, String timestamp) {
        mId = id;
        mJson = json;
        mSnippetJson = snippetJson;
        mTimestamp = timestamp;
    }

    public String getId() {
        return mId;
    }

    public ObjectNode getJson() {
        return mJson;
    }

    public ObjectNode getSnippetJson() {
        return mSnippetJson;
    }

    public String getTimestamp() {
        return mTimestamp;
    }
}
