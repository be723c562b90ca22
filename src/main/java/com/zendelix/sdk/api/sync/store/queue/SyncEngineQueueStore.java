package com.zendelix.sdk.api.sync.store.queue;

import java.util.List;

/**
 * First-in-first-out store of jobs for the next sync.
 */
public interface SyncEngineQueueStore {

    /**
     * When a queued job runs: before or after the objects are synced.
     */
    enum Tag {
        BEFORE,
        AFTER
    }

    boolean addObjectsToQueue(List<FifoQueueObject> queueObjects);

    /**
     * Returns the queued jobs of the tag in the order they were added; never null.
     */
    List<FifoQueueObject> getObjectsFromQueue(Tag tag);

    boolean removeObjectsFromQueue(String key, Tag tag);
}
