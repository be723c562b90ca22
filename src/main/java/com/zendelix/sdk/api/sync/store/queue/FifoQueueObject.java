package com.zendelix.sdk.api.sync.store.queue;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A job queued for the next sync, handled by its repository before or after the objects sync.
 */
public class FifoQueueObject {

    private final String mKey;
    private final SyncEngineQueueStore.Tag mTag;
    private final ObjectNode mJson;

    public FifoQueueObject(String key, SyncEngineQueueStore.Tag tag, ObjectNode json) {
        mKey = key;
        mTag = tag;
        mJson = json;
    }

    public String getKey() {
        return mKey;
    }

    public SyncEngineQueueStore.Tag getTag() {
        return mTag;
    }

    public ObjectNode getJson() {
        return mJson;
    }
}
