/*
 * Buffers content reach interactions in memory, moves them into the sync engine's FIFO queue, and
 * later sends them to the server in aggregated form. track appends timestamped aspects to a list
 * guarded by this object's monitor; flush hands a snapshot to a new thread, while sync drains the
 * list on the caller's thread before the base sync runs. flushBlocking maps local object ids to
 * backend ids and queues one node per aspect under the aspect's name. handleQueue counts queued
 * nodes per object id and posts them through the community synchronization API, while the item,
 * create, update and delete methods throw and the server fetch and write overrides return empty or
 * error results.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.contentreach.ContentReachAspect;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records Content Reach interactions and syncs them to the server.
 */
public class ContentReachRepository extends Repository<IdObject> {

    @Override
    public IdObject newItem(Bundle data) {
        // Aspects enter this repository only through track, so the generic Repository item methods
        // here all throw UnsupportedOperationException.
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    @Override
    public BaseRequest<IdObject> create(IdObject idObject) {
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @Override
    public BaseRequest<IdObject> update(IdObject idObject) {
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @Override
    public BaseRequest<IdObject> delete(IdObject idObject) {
        throw new UnsupportedOperationException("delete() is not available for this repository");
    }

    /**
     * Guarded by this object's monitor; flush and sync replace its contents with an empty list
     * after taking a copy.
     */
    private final List<InternalContentReachAspect> mAspects = new ArrayList<>();

    protected ContentReachRepository(OAX oax) {
        super(oax, Type.CONTENT_REACH);
    }

    /**
     * Tracks the given aspect.
     *
     * @param aspect the aspect
     */
    public synchronized void track(InternalAspect aspect) {
        track(aspect, null, null);
    }

    /**
     * Tracks the given aspect.
     *
     * @param aspect the aspect
     * @param type   the additional type
     * @param id     the additional id
     */
    public synchronized void track(InternalAspect aspect, OoiType type, String id) {
        // The timestamp is taken when the interaction is tracked, not when it is queued or sent;
        // type and id may both be null.
        mAspects.add(new InternalContentReachAspect(aspect, type, id, TimestampUtils.iso8601Timestamp()));

        // The test is strictly greater, so the 201st tracked aspect triggers the flush and the
        // list restarts empty.
        if (mAspects.size() > MAX_COUNT_MEMORY_ASPECTS) {
            flush();
        }
    }

    /**
     * Writes the current memory aspects to the queue on a background thread.
     */
    public synchronized void flush() {
        // Copying and clearing under the lock gives the background thread a private list while new
        // track calls fill the emptied one.
        final List<InternalContentReachAspect> aspects = new ArrayList<>(mAspects);
        mAspects.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                flushBlocking(aspects);
            }
        }).start();
    }

    private boolean flushBlocking(List<InternalContentReachAspect> aspects) {
        List<FifoQueueObject> objects = new ArrayList<>();

        // Collects only the ids that can be resolved; the keys deduplicate repeated ids, so one
        // lookup covers every aspect that shares an object.
        Map<String, InternalContentReachAspect> objectIds = new LinkedHashMap<>();
        for (InternalContentReachAspect aspect : aspects) {
            if (aspect.getId() != null && aspect.getType() != null) {
                objectIds.put(aspect.getId(), aspect);
            }
        }

        final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        // One batched lookup turns local ids into backend ids; ids without a backend counterpart
        // are absent from the returned map.
        final Map<String, String> localToBackendIds = repositoryManager.mapLocalIdsToBackendIds(new ArrayList<>(objectIds.keySet()));

        for (final InternalContentReachAspect aspect : aspects) {
            final ObjectNode objectNode = ObjectMappers.getSharedValidatingMapper().createObjectNode();
            // Aspects lacking an id or a type skip this block and are queued with an empty node.
            if (aspect.getId() != null && aspect.getType() != null) {
                final String backendId = localToBackendIds.get(aspect.getId());
                if (backendId != null) {
                    objectNode.put("id", backendId);
                    objectNode.put("type", aspect.getType().mRawValue);
                    objectNode.put("timestamp", aspect.getTimestamp());
                } else {
                    // An object aspect whose local id has no backend id is dropped rather than
                    // queued with a local id.
                    continue;
                }
            }

            // The aspect's raw name, such as teaser or page, is used as the queue key.
            FifoQueueObject object = new FifoQueueObject(aspect.getName(),
                    SyncEngineQueueStore.Tag.AFTER,
                    objectNode);
            objects.add(object);
        }

        // An empty batch returns false without touching the sync engine.
        return !objects.isEmpty() && getSyncEngine().addObjectsToQueue(objects);
    }

    @Override
    public SyncError sync(SyncTrigger trigger, boolean forceFullSync) {
        final ArrayList<InternalContentReachAspect> aspects;
        // Same snapshot-and-clear as flush, but the queue is written on this thread so the entries
        // exist before super.sync runs.
        synchronized (this) {
            aspects = new ArrayList<>(mAspects);
            mAspects.clear();
        }
        flushBlocking(aspects);
        return super.sync(trigger, forceFullSync);
    }

    @Override
    protected boolean syncShouldStart(SyncTrigger trigger) {
        // Always start
        return true;
    }

    @Override
    protected boolean shouldCacheIdsInMemory() {
        return false;
    }

    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // No server-side ids exist for this type, so full sync finds nothing to fetch or
        // reconcile.
        return new SyncData<>(Collections.emptyList(), null);
    }

    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        return new SyncData<>(Collections.emptyList(), null);
    }

    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode payload) {
        // Server-side create, update and delete report an object error for every call; data
        // reaches the server only through handleQueue.
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    protected SyncData<ResultObject> createObjectOnServer(ObjectNode payload, String originalId) {
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String id,
                                                          ObjectNode payload,
                                                          List<SyncPatch> patchList,
                                                          String eTag) {
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String key, List<ObjectNode> objects) {
        // With a minimum of 1, only a null or empty batch is rejected here.
        if (objects == null || objects.size() < MIN_COUNT_ASPECTS_REQUEST) {
            return SyncError.QUEUE_FAILED_CONTINUE_SYNC;
        }

        Map<String, OoiType> ooiTypes = new HashMap<>();
        Map<String, Integer> ooiIds = new HashMap<>();
        Map<String, String> ooiTimestamps = new HashMap<>();

        for (ObjectNode object : objects) {
            // Nodes without an id fall under the empty-string key, so all anonymous events for
            // this key are counted together.
            final String objectId = object.path("id").asText("");

            Integer objectCount = ooiIds.get(objectId);
            if (objectCount == null) {
                objectCount = 0;
            }
            // Counts occurrences per id; for example nodes with ids a, a and none give a=2 and an
            // empty id with 1.
            ooiIds.put(objectId, objectCount + 1);

            String timestamp = object.path("timestamp").asText(null);
            if (timestamp != null && !timestamp.isEmpty()) {
                // When an id appears several times, the last non-empty timestamp seen wins.
                ooiTimestamps.put(objectId, timestamp);
            }

            String type = object.path("type").asText(null);
            if (type != null) {
                // Jackson converts the raw string back into the OoiType enum using its configured
                // mapping.
                final OoiType ooiType = ObjectMappers.getSharedMapper().convertValue(type, OoiType.class);
                if (ooiType != null) {
                    ooiTypes.put(objectId, ooiType);
                }
            }
        }

        List<ContentReachAspect> payloadObjects = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : ooiIds.entrySet()) {
            String ooiId = entry.getKey();
            OoiType ooiType = ooiTypes.get(ooiId);
            String timestamp = ooiTimestamps.get(ooiId);
            int count = entry.getValue();

            // Anonymous groups, or ids whose type could not be recovered, are sent without type
            // and id but keep their count and timestamp.
            if (!ooiId.isEmpty() && ooiType != null) {
                payloadObjects.add(new InternalContentReachAspect(key, count, ooiType, ooiId, timestamp));
            } else {
                payloadObjects.add(new InternalContentReachAspect(key, count, null, null, timestamp));
            }
        }

        if (payloadObjects.size() < MIN_COUNT_ASPECTS_REQUEST) {
            return SyncError.QUEUE_FAILED_CONTINUE_SYNC;
        }

        // The result is three-valued: null is treated as a network error, false as a rejected
        // batch whose queue key is cleared, true as success.
        Boolean success = getOA().communityX().synchronization().track(payloadObjects).sync();
        if (success == null) {
            return SyncError.NETWORK_ERROR;
        } else if (!success) {
            return SyncError.QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY;
        }
        // Returning null signals that the batch was delivered.
        return null;
    }

    /**
     * Upper bound on aspects held in memory before an automatic flush.
     */
    private static final int MAX_COUNT_MEMORY_ASPECTS = 200;
    /**
     * Smallest batch worth a request, checked both on the raw queue and after aggregation.
     */
    private static final int MIN_COUNT_ASPECTS_REQUEST = 1;

    public enum InternalAspect {
        /**
         * Each raw value becomes the aspect name sent to the server and the queue key for its
         * events.
         */
        TEASER("teaser"),
        PAGE("page"),
        APP_INSTALLED("appInstalled"),
        APP_UPDATED("appUpdated"),
        APP_STARTED("appStarted");

        public final String mRawValue;

        InternalAspect(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private static class InternalContentReachAspect extends ContentReachAspect {

        InternalContentReachAspect(InternalAspect aspect,
                                   OoiType type,
                                   String id,
                                   String timestamp) {
            // Individually tracked events carry a count of -1; real counts are set only when
            // handleQueue aggregates queued nodes.
            super(aspect.mRawValue, -1, type, id, timestamp);
        }

        InternalContentReachAspect(String aspect,
                                   int count,
                                   OoiType type,
                                   String id,
                                   String timestamp) {
            super(aspect, count, type, id, timestamp);
        }
    }

}
