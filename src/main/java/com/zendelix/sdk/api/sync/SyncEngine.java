/*
 * Keeps one repository's objects, media and blobs in a CouchbaseStore and reconciles them with the
 * server through the repository's callbacks. Local edits go through create, update and the media
 * and blob methods, which write to the store and may notify an optional ObjectListener. sync()
 * runs a pass in a fixed order: the BEFORE queue, object reconciliation, optional image and
 * document uploads with a possible second object pass, the AFTER queue, and finally the last-sync
 * timestamp. Object reconciliation compares three id-to-timestamp maps (the stored base, the local
 * listing and the server listing) to split ids into remote-only, local-only, conflicting and
 * deleted sets. A shared AtomicBoolean lets cancelSync() stop a running pass at its next check.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.search.SearchIdListAnswer;
import com.zendelix.sdk.api.sync.diff.JsonDiffTool;
import com.zendelix.sdk.api.sync.diff.JsonWithTimestamp;
import com.zendelix.sdk.api.sync.diff.MergeResult;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.MediaResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.CouchbaseStore;
import com.zendelix.sdk.api.sync.store.SyncEngineStore;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.sync.store.images.SyncMedia;
import com.zendelix.sdk.api.sync.store.keyvalue.KeyValuePair;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each instance serves one repository, and every store call goes to the store opened for that
 * repository's type identifier.
 */
public class SyncEngine {

    /**
     * Used to read media bytes from their data URIs and to reach the RepositoryManager during
     * media uploads.
     */
    private final Context mContext;
    private final Repository<?> mRepository;
    /**
     * Opened once in the constructor and shared by every method; it holds objects, media, blobs,
     * the base timestamps, the FIFO queue and the recently-updated ids.
     */
    private final SyncEngineStore mSyncEngineStore;

    /**
     * cancelSync() sets this flag and sync() clears it on entry, so only a cancel issued during a
     * pass has any effect. The sync steps read it between batches and between objects, and return
     * SYNC_CANCELLED when it is set.
     */
    private AtomicBoolean mSyncCancelled;
    /**
     * May be null. When set, it is called only after the store reports success for create, update
     * and state changes. Media, blob and delete operations never notify it.
     */
    private ObjectListener mObjectListener;

    /**
     * Keys for plain string settings handled by getString and putString; mKey is the actual key
     * string written to the store.
     */
    enum SyncSettingsKey {
        LOCAL_IDS("local_ids");

        private final String mKey;

        SyncSettingsKey(String key) {
            mKey = key;
        }
    }

    /**
     * LAST_SYNC_WITH_SERVER holds the start time of the last pass that ended without error. On the
     * very first pass it holds that pass's start time, which is written before any work is done.
     */
    public enum SyncTimestamp {
        LAST_SYNC_WITH_SERVER("last_sync_with_server");

        private final String mKey;

        SyncTimestamp(final String key) {
            mKey = key;
        }
    }

    public SyncEngine(@NonNull final Context context,
            @NonNull final Repository<?> repository) {

        mContext = context;
        mRepository = repository;
        // The store is keyed by the repository type's identifier, so two engines for the same type
        // share stored data.
        mSyncEngineStore = new CouchbaseStore(mContext, mRepository.getType().mIdentifier);

        // Starts uncancelled; sync() resets it anyway before each pass.
        mSyncCancelled = new AtomicBoolean(false);
    }

    @NonNull
    public final Context getContext() {
        return mContext;
    }

    public void setObjectListener(@Nullable final ObjectListener objectListener) {
        mObjectListener = objectListener;
    }

    @NonNull
    public static String generateId(@NonNull final Repository.Type type, @NonNull final String uuid) {
        return type.mIdentifier.concat(":").concat(uuid);
    }

    @NonNull
    public String generateId() {
        // A new random UUID is drawn on each call, so repeated calls return different ids for the
        // same repository type.
        return generateId(mRepository.getType(), UUID.randomUUID().toString());
    }

    @Nullable
    public String getTimestamp(@NonNull final SyncTimestamp syncTimestamp) {
        return mSyncEngineStore.getTimestamp(syncTimestamp.mKey);
    }

    public boolean putTimestamp(@NonNull final SyncTimestamp syncTimestamp,
            @NonNull final String timestamp) {

        return mSyncEngineStore.putTimestamp(syncTimestamp.mKey, timestamp);
    }

    @Nullable
    private String getString(@NonNull final SyncSettingsKey syncSettingsKey) {
        return mSyncEngineStore.getString(syncSettingsKey.mKey);
    }

    private boolean putString(@NonNull final SyncSettingsKey syncSettingsKey,
            @Nullable final String value) {

        return mSyncEngineStore.putString(syncSettingsKey.mKey, value);
    }

    @Nullable
    protected List<String> loadUnsyncedObjectIds() {
        // Delegates to the store; which ids count as unsynced is decided there.
        return mSyncEngineStore.getUnsyncedObjectIds();
    }

    @Nullable
    public List<String> loadBackendIds() {
        return mSyncEngineStore.getBackendIds();
    }

    @Nullable
    public List<String> loadLocalIds() {
        return mSyncEngineStore.getLocalIds();
    }

    /**
     * Accepts either kind of id. A backend id is first mapped to its local id, an unmapped backend
     * id gives false, and the local id is then looked up in the full list of local ids.
     */
    boolean doesObjectExist(@NonNull String id) {
        if (!SyncUtils.isLocalId(id)) {
            id = mapBackendIdToLocalId(id);
        }
        if (id == null) {
            return false;
        }
        List<String> localIds = loadLocalIds();
        // A linear search through every local id held by the store.
        return localIds.contains(id);
    }

    @Nullable
    public IdListResponse queryLocalIds(@Nullable final RepositoryQuery repositoryQuery) {
        // The RepositoryQuery is converted to a store query, and the store's answer is returned as
        // is unless suggestions were requested and produced.
        IdListResponse answer = queryLocalIds(QueryConverter.asObjectStoreQuery(repositoryQuery));
        if (answer != null &&
                answer.getIds() != null) {
            if (repositoryQuery != null &&
                    repositoryQuery.mGenerateSuggestions) {
                List<FilterSuggestion> filterSuggestions = mRepository.generateSuggestions(answer, repositoryQuery);
                if (filterSuggestions != null &&
                        !filterSuggestions.isEmpty()) {
                    // Active suggestions sort first. The rest sort by descending count, with
                    // counts parsed as integers. The comparator checks both suggestions for
                    // activity.
                    Collections.sort(filterSuggestions, new Comparator<FilterSuggestion>() {
                        @Override
                        public int compare(final FilterSuggestion o1,
                                final FilterSuggestion o2) {

                            if (o1.isActive()) {
                                return o2.isActive() ? 0 : -1;
                            }
                            if (o2.isActive()) {
                                return 1;
                            }

                            // Counts must be decimal integer strings, because parseInt throws
                            // NumberFormatException on anything else, which aborts the sort.
                            // Comparing numbers rather than strings puts "10" before "3".
                            int num1 = Integer.parseInt(o1.getCount());
                            int num2 = Integer.parseInt(o2.getCount());

                            // Negating the result reverses the order. With counts 10 and 3,
                            // Integer.compare gives 1, which becomes -1, so the suggestion with 10
                            // sorts first.
                            return -Integer.compare(num1, num2);
                        }
                    });
                    // Convert the answer to a SearchIdListAnswer to attach filter suggestions
                    answer = SearchIdListAnswer.builder()
                        .contents(CollectionUtils.asIdObjectList(answer.getIds()))
                        .numFound(answer.getTotalCount())
                        .startIndex(answer.getStartIndex())
                        .filterSuggestions(filterSuggestions)
                        .build();
                }
            }
        }
        // Either the store's own answer, or the rebuilt SearchIdListAnswer carrying the same ids,
        // total count and start index plus the sorted suggestions.
        return answer;
    }

    @Nullable
    private IdListResponse queryLocalIds(@Nullable SyncEngineObjectStoreQuery syncEngineObjectStoreQuery) {
        return mSyncEngineStore.queryLocalIds(syncEngineObjectStoreQuery);
    }

    @Nullable
    public List<SyncEngineObjectStoreQueryResult> query(@Nullable SyncEngineObjectStoreQuery syncEngineObjectStoreQuery) {
        return mSyncEngineStore.query(syncEngineObjectStoreQuery);
    }

    @Nullable
    public List<SyncDatabaseObject> loadJsonsByBackendIds(@Nullable final List<String> backendIds,
            final boolean insertMissing) {

        // insertMissing is passed straight through to the store, which decides what happens for
        // ids that have no stored object.
        return mSyncEngineStore.getObjectsByBackendIds(backendIds, insertMissing);
    }

    @Nullable
    public List<SyncDatabaseObject> loadJsonsByLocalIds(@Nullable final List<String> localIds,
            final boolean insertMissing) {

        return mSyncEngineStore.getObjectsByLocalIds(localIds, insertMissing);
    }

    @Nullable
    public List<SyncDatabaseObject> loadSnippetsJsonsByBackendIds(@Nullable final List<String> backendIds,
            final boolean insertMissing) {

        return mSyncEngineStore.getSnippetObjectsByBackendIds(backendIds, insertMissing);
    }

    @Nullable
    public List<SyncDatabaseObject> loadSnippetsJsonsByLocalIds(@Nullable final List<String> localIds,
            final boolean insertMissing) {

        return mSyncEngineStore.getSnippetObjectsByLocalIds(localIds, insertMissing);
    }

    /**
     * Writes the final id and localId into json, and only localId into snippetJson, before storing
     * them. It returns that same json instance, or null without notifying the listener when the
     * store rejects the add.
     */
    @Nullable
    public ObjectNode create(@Nullable final String parentLocalId,
            @NonNull ObjectNode json,
            @NonNull ObjectNode snippetJson,
            @NonNull final String timestamp) {

        // path() yields a missing node for an absent field, and textValue() returns null for
        // missing and non-text nodes, so a numeric localId counts as not preset.
        String preSetLocalId = json.path("localId").textValue();
        String localId;
        if (preSetLocalId == null) {
            Log.d("SyncEngine", "No localId preset found");
            localId = generateId();
        } else {
            Log.d("SyncEngine", "localId preset found: " + preSetLocalId);
            localId = preSetLocalId;
        }
        String preSetBackendId = json.path("id").textValue();
        String backendId;
        if (preSetBackendId == null) {
            Log.d("SyncEngine", "No id preset found");
            // With no preset id, the backend id equals the local id. For example, a fresh object
            // gets one generated "<identifier>:<uuid>" value stored as both id and localId.
            backendId = localId;
        } else {
            Log.d("SyncEngine", "id preset found: " + preSetBackendId);
            backendId = preSetBackendId;
        }

        json.put("id", backendId);
        json.put("localId", localId); // replace or add in case it already exists
        // The snippet gets localId but not id.
        snippetJson.put("localId", localId);

        // Unlike update and createMedia, the timestamp here comes from the caller.
        if (!mSyncEngineStore.addObject(backendId, localId, parentLocalId, json, snippetJson, timestamp)) {
            return null;
        }

        if (mObjectListener != null) {
            mObjectListener.onCreateObject(mRepository.getType(), json);
        }

        return json;
    }

    @Nullable
    public ObjectNode update(@NonNull final String backendId,
            @NonNull final ObjectNode json,
            @NonNull final ObjectNode snippetJson) {

        // Both JSON trees must already carry a textual localId, or a RuntimeException is thrown
        // before anything is stored. The backendId argument is not compared with the "id" field in
        // json.
        if (json.path("localId").textValue() == null ||
                snippetJson.path("localId").textValue() == null) {

            throw new RuntimeException("localId must not be null");
        }

        // The stored timestamp is always the current time as an ISO-8601 string.
        if (!mSyncEngineStore.updateObject(backendId, json, snippetJson, TimestampUtils.iso8601Timestamp())) {
            return null;
        }

        if (mObjectListener != null) {
            mObjectListener.onUpdateObject(mRepository.getType(), json);
        }

        return json;
    }

    @Nullable
    public ObjectNode createMedia(final SyncMedia.Type type,
            @NonNull final String parentLocalId,
            @NonNull ObjectNode json,
            @NonNull final InputStream dataStream) {

        // Id selection follows the same rules as create: a preset localId is kept or a new one is
        // generated, and the backend id falls back to the local id.
        String preSetLocalId = json.path("localId").textValue();
        String localId;
        if (preSetLocalId == null) {
            localId = generateId();
        } else {
            localId = preSetLocalId;
        }
        String preSetBackendId = json.path("id").textValue();
        String backendId;
        if (preSetBackendId == null) {
            backendId = localId;
        } else {
            backendId = preSetBackendId;
        }

        json.put("id", backendId);
        json.put("localId", localId); // replace or add in case it already exists

        // No snippet is stored for media and the listener is not called; the store reads the bytes
        // from dataStream.
        if (!mSyncEngineStore.addMedia(type, backendId, localId, parentLocalId, json, dataStream, TimestampUtils.iso8601Timestamp())) {
            return null;
        }

        return json;
    }

    @Nullable
    public ObjectNode updateMedia(@NonNull final String localId,
            @NonNull final ObjectNode json) {

        // A null backend id and state NEW put the media back into the only state that syncImages
        // and syncDocuments upload, so an edited item is sent again on the next pass.
        if (!mSyncEngineStore.updateMedia(localId, null, json, SyncMedia.State.NEW, TimestampUtils.iso8601Timestamp())) {
            return null;
        }

        return json;
    }

    @Nullable
    public SyncMedia getMedia(@Nullable final String mediaId) {
        return mSyncEngineStore.getMedia(mediaId);
    }

    @Nullable
    public List<SyncMedia> getMediaByBackendId(@Nullable final String backendId) {
        return mSyncEngineStore.getMediaByBackendId(backendId);
    }

    public boolean deleteObjectsAndRelatedMedia(@NonNull final List<String> localIds) {
        // Takes local ids. The sync pass deletes by backend ids through a separate store method.
        return mSyncEngineStore.deleteObjectsAndRelatedMediaByLocalIds(localIds);
    }

    public boolean deleteMedia(@Nullable final String mediaId,
            @Nullable final String backendId) {
        return mSyncEngineStore.deleteMedia(mediaId, backendId);
    }

    public void compactDb() {
        mSyncEngineStore.compactDb();
    }

    public boolean restoreObjects(@NonNull final List<String> localIds) {
        return mSyncEngineStore.restoreObjects(localIds);
    }

    @Nullable
    public List<String> loadMediaLocalIds(@Nullable final SyncMedia.Type type,
            @Nullable final String parentLocalId) {

        return mSyncEngineStore.getMediaLocalIds(type, parentLocalId);
    }

    @Nullable
    public List<String> loadMediaBackendIds(@NonNull final SyncMedia.Type type) {
        return mSyncEngineStore.getMediaBackendIds(type);
    }

    @Nullable
    public SyncBlob getBlob(@NonNull final String type,
            @NonNull final String id) {

        return mSyncEngineStore.getBlob(type, id);
    }

    public boolean createBlob(@NonNull final String type,
            @NonNull final String id,
            @NonNull final ObjectNode json,
            @NonNull final InputStream objectData) {

        // The blob is stamped with the current time; the caller's stream supplies its content.
        return mSyncEngineStore.addBlob(type, id, json, objectData, TimestampUtils.iso8601Timestamp());
    }

    public boolean deleteBlob(@NonNull final String type,
            @NonNull final String id) {

        return mSyncEngineStore.deleteBlob(type, id);
    }

    public void deleteUnusedMediaAndBlobs() {
        mSyncEngineStore.deleteUnusedMediaAndBlobs();
    }

    public boolean containsBackendId(@NonNull final String backendId) {
        return mSyncEngineStore.hasBackendId(backendId);
    }

    public boolean updateSyncObjectId(@NonNull final String localId,
            @NonNull final String newBackendId) {

        return mSyncEngineStore.updateSyncObjectBackendId(localId, newBackendId);
    }

    public boolean updateSyncObjectState(@NonNull final String localId,
            @NonNull final SyncObject.State newState) {

        // The listener hears about a state change only when the store reports success.
        boolean result = mSyncEngineStore.updateSyncObjectState(localId, newState);

        if (result && mObjectListener != null) {
            mObjectListener.onUpdateObjectState(mRepository.getType(), newState);
        }

        return result;
    }

    @Nullable
    protected String mapLocalIdToBackendId(@NonNull final String localId) {
        // Wraps the single id in a list and looks it up in the returned map, so an id with no
        // mapping gives null.
        Map<String, String> localIdsToBackendIds = mapLocalIdsToBackendIds(CollectionUtils.wrap(localId));
        return localIdsToBackendIds.get(localId);
    }

    @NonNull
    protected Map<String, String> mapLocalIdsToBackendIds(@NonNull final List<String> localIds) {
        return mSyncEngineStore.getMappedBackendIds(localIds);
    }

    @Nullable
    protected String mapBackendIdToLocalId(@NonNull final String backendId) {
        // Same single-id lookup in the other direction; an unknown backend id gives null.
        Map<String, String> backendIdsToLocalIds = mapBackendIdsToLocalIds(CollectionUtils.wrap(backendId));
        return backendIdsToLocalIds.get(backendId);
    }

    @NonNull
    protected Map<String, String> mapBackendIdsToLocalIds(@NonNull final List<String> backendIds) {
        return mSyncEngineStore.getMappedLocalIds(backendIds);
    }

    public boolean safeReset() {
        // The only difference from reset() is the flag passed to resetAll; what it keeps is
        // decided by the store.
        boolean safeReset = true;
        return mSyncEngineStore.resetAll(safeReset);
    }

    public boolean reset() {
        boolean safeReset = false;
        return mSyncEngineStore.resetAll(safeReset);
    }

    protected void cancelSync() {
        // Takes effect only while sync() runs, because sync() sets the flag back to false when it
        // starts.
        mSyncCancelled.set(true);
    }

    public boolean addObjectsToQueue(List<FifoQueueObject> queueObjects) {
        return mSyncEngineStore.addObjectsToQueue(queueObjects);
    }

    @Nullable
    public SyncError sync(@NonNull final SyncTrigger trigger,
            final boolean withBlob) {

        // A cancel requested before this point is discarded here.
        mSyncCancelled.set(false);

        // Check synchronize interface
        if (!mRepository.syncShouldStart(trigger)) {
            Log.d(SyncEngine.class.getName(), mRepository.getType() + ": Sync start aborted");
            // Returned before syncDidStart, so the repository gets no syncDidFinish call for an
            // aborted start.
            return SyncError.START_ABORTED;
        }

        Log.d(SyncEngine.class.getName(), mRepository.getType() + ": Sync started");

        // Captured before any throttling sleep. This is the value stored as the last-sync time.
        long newSyncStart = System.currentTimeMillis();
        int pid = android.os.Process.myPid();

        mRepository.syncDidStart(pid, trigger);

        String lastSyncTimestampNullable = getTimestamp(SyncTimestamp.LAST_SYNC_WITH_SERVER);
        // On the first run the start time is stored at once, before any work, so a failing first
        // pass still leaves a timestamp.
        if (lastSyncTimestampNullable == null) {
            putTimestamp(SyncTimestamp.LAST_SYNC_WITH_SERVER, TimestampUtils.iso8601Timestamp(newSyncStart));
        } else {
            long lastSyncStart = TimestampUtils.millisFromIso8601Timestamp(lastSyncTimestampNullable);
            // The gap between passes is reduced by one second. If the previous start was 2000 ms
            // ago, syncStart is 1000 and the thread sleeps 4000 ms, so the real gap becomes 6
            // seconds.
            long syncStart = newSyncStart - lastSyncStart - 1000L; // subtract 1 second as a safety margin

            if (syncStart < 5 * 1000L) { // ensure that at least 5 seconds have passed between syncs
                try {
                    Thread.sleep(5 * 1000L - syncStart);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag swallowed by catching InterruptedException; the
                    // pass then continues without the full wait.
                    Thread.currentThread().interrupt();
                }
            }
        }

        // The BEFORE queue is handled first; any error it returns ends the pass before objects are
        // touched.
        SyncError beforeSyncFifoError = handleSyncQueue(SyncEngineQueueStore.Tag.BEFORE);
        if (beforeSyncFifoError != null) {
            mRepository.syncDidFinish(pid, trigger, beforeSyncFifoError);

            return beforeSyncFifoError;
        }

        // Objects are reconciled before media, so media uploads run only after the object pass has
        // finished without error.
        SyncError syncObjectsError = syncObjects();
        if (syncObjectsError != null) {
            mRepository.syncDidFinish(pid, trigger, syncObjectsError);

            return syncObjectsError;
        }

        if (withBlob) {
            // NEEDS_RESYNC from either media step is collected rather than returned, and documents
            // are still uploaded after images.
            boolean needsResync = false;

            SyncError syncImagesError = syncImages();
            if (syncImagesError != null) {
                if (syncImagesError == SyncError.NEEDS_RESYNC) {
                    needsResync = true;
                } else {
                    mRepository.syncDidFinish(pid, trigger, syncImagesError);

                    return syncImagesError;
                }
            }

            SyncError syncDocumentsError = syncDocuments();
            if (syncDocumentsError != null) {
                if (syncDocumentsError == SyncError.NEEDS_RESYNC) {
                    needsResync = true;
                } else {
                    mRepository.syncDidFinish(pid, trigger, syncDocumentsError);

                    return syncDocumentsError;
                }
            }

            if (needsResync) {
                try {
                    // A fixed 5 second pause, then a second object pass. Any other error from the
                    // media steps has already ended sync().
                    Thread.sleep(5 * 1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                SyncError resyncObjectsError = syncObjects();
                if (resyncObjectsError != null) {
                    mRepository.syncDidFinish(pid, trigger, resyncObjectsError);

                    return resyncObjectsError;
                }
            }
        }

        // The AFTER queue runs only after every object and media step has succeeded.
        SyncError afterSyncFifoError = handleSyncQueue(SyncEngineQueueStore.Tag.AFTER);
        if (afterSyncFifoError != null) {
            mRepository.syncDidFinish(pid, trigger, afterSyncFifoError);
            return afterSyncFifoError;
        }

        // Only a pass that reaches this point advances the last-sync time. A failed pass leaves
        // the previous value, so the next throttling check measures from the last successful
        // start.
        putTimestamp(SyncTimestamp.LAST_SYNC_WITH_SERVER, TimestampUtils.iso8601Timestamp(newSyncStart));

        mRepository.syncDidFinish(pid, trigger, null);

        return null;
    }

    /**
     * Hands queued entries with the given tag to the repository, one call per key, and clears each
     * key's entries once handled. Returns null when the queue is empty or every key was handled or
     * skipped.
     */
    private SyncError handleSyncQueue(SyncEngineQueueStore.Tag tag) {
        List<FifoQueueObject> queueObjectsBefore = mSyncEngineStore.getObjectsFromQueue(tag);
        // An empty queue returns before the cancel check.
        if (queueObjectsBefore.isEmpty()) {
            return null;
        }

        if (mSyncCancelled.get()) {
            return SyncError.SYNC_CANCELLED;
        }

        // A LinkedHashMap keeps keys in order of first appearance. For entries (k1,a), (k2,b),
        // (k1,c), k1 receives [a,c] first and k2 receives [b] second.
        Map<String, List<ObjectNode>> byKey = new LinkedHashMap<>();

        for (FifoQueueObject fifoQueueObject : queueObjectsBefore) {
            List<ObjectNode> list = byKey.get(fifoQueueObject.getKey());
            if (list == null) {
                list = new ArrayList<>();
            }

            // A missing JSON is replaced by an empty ObjectNode, so the lists handed to the
            // repository contain no null entries.
            list.add(fifoQueueObject.getJson() != null ? fifoQueueObject.getJson() : ObjectMappers.getSharedMapper().createObjectNode());

            byKey.put(fifoQueueObject.getKey(), list);
        }

        for (Map.Entry<String, List<ObjectNode>> entry : byKey.entrySet()) {
            // The repository gets every entry for one key in a single call, in queue order.
            SyncError syncError = mRepository.handleQueue(tag, entry.getKey(), entry.getValue());

            // On QUEUE_FAILED_CONTINUE_SYNC we continue without clearing the affected key,
            // on QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY we continue and clear it.
            // All other errors will make the sync stop and return with the SyncError from above
            if (syncError != null &&
                    (syncError == SyncError.QUEUE_FAILED_CONTINUE_SYNC)) {
                // Skips both the cancel check and the removal, so this key's entries stay queued
                // for the next pass.
                continue;
            } else if (syncError != null &&
                    syncError == SyncError.QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY) {
                // fall through and clear the key
            } else if (syncError != null) {
                return syncError;
            }

            // A cancel seen here returns before removal, so the key just handled stays queued and
            // is handed over again next time.
            if (mSyncCancelled.get()) {
                return SyncError.SYNC_CANCELLED;
            }

            // Removal happens per key, right after that key is handled, so keys finished before a
            // later failure are not repeated.
            mSyncEngineStore.removeObjectsFromQueue(entry.getKey(), tag);
        }

        return null;
    }

    /**
     * Returns null, or the first error that is not CONTINUE_WITH_OBJECT_ERROR. Remote-only
     * updates, local-only updates, merged conflicts and deletions are processed in that order.
     */
    @Nullable
    private SyncError syncObjects() {
        // Get server ids from the repository
        SyncData<List<ResultIdObject>> syncDataServerIds = mRepository.fetchAllIds();

        if (syncDataServerIds.getError() != null) {
            // An error from the id listing ends the pass before anything is compared or changed.
            return syncDataServerIds.getError();
        }

        if (syncDataServerIds.getData() == null) {
            return SyncError.UNKNOWN_ERROR;
        }

        if (mSyncCancelled.get()) {
            return SyncError.SYNC_CANCELLED;
        }

        // From here on, the base map is the store's key-value pairs, which this class writes as id
        // to server timestamp after every successful exchange and removes on delete.
        Log.d(getClass().getName(), "syncDataServerIds size: " + syncDataServerIds.getData().size());

        // Get the offline idTimestamp pairs
        List<KeyValuePair> offlineIdsTimestamp = mSyncEngineStore.getKeyValuePairs();
        // Get the local ids and their timestamps
        List<ResultIdObject> localSyncIds = mSyncEngineStore.getLocalSyncIds();
        // Get the local ids of updates or new objects from the server
        List<ResultIdObject> serverSyncIds = syncDataServerIds.getData();

        // Combine the id lists to idTimestamp maps for easier processing
        // Offline map has the format <id, timestamp>
        Map<String, String> baseMap = keyValuePairsAsMap(offlineIdsTimestamp);
        // Local map has the format <id, timestamp>
        Map<String, String> localMap = idWithTimestampListAsMap(localSyncIds);
        // Server map has the format <id, timestamp>
        Map<String, String> serverMap = idWithTimestampListAsMap(serverSyncIds);

        Log.d(getClass().getName(), "baseIds size: " + baseMap.size());
        Log.d(getClass().getName(), "localIds size: " + localMap.size());
        Log.d(getClass().getName(), "serverIds size: " + serverMap.size());

        // Extract server-side added/deleted objects
        Pair<Set<String>, Set<String>> pair1 = extractSyncIdsFromIdTimestampList(serverMap, baseMap);
        // Compares the server listing with the base. Ids that are new, or whose timestamp differs
        // from the base, count as added; ids missing from the server count as removed.
        Set<String> serverIdsAdded = pair1.first;
        Set<String> serverIdsRemoved = pair1.second;

        // Extract local-side added/deleted objects
        Pair<Set<String>, Set<String>> pair2 = extractSyncIdsFromIdTimestampList(localMap, baseMap);
        // The same comparison for the local listing: ids that are locally new or changed since the
        // base, and ids that are locally gone.
        Set<String> localIdsAdded = pair2.first;
        Set<String> localIdsRemoved = pair2.second;

        // Now:
        // <serverIdsAdded> = Ids that are added or updated on the remote side
        // <serverIdsRemoved> = Ids that are deleted on the remote side
        // <localIdsAdded> = Ids that are added or updated on the local side
        // <localIdsRemoved> = Ids that are deleted on the local side
        // <metaIdsAdded> = Ids that are updated on both sides (conflict)

        if (mRepository.prioritizeLocalDeletesOverRemoteUpdates()) {
            // The local delete wins: a server-side change to a locally deleted id is neither
            // downloaded nor merged, and the id is deleted on the server.
            serverIdsAdded.removeAll(localIdsRemoved);
        } else {
            // The server change wins: the local delete is dropped, and because the id is still in
            // serverIdsAdded but not in localIdsAdded it is downloaded again as a remote-only
            // update.
            localIdsRemoved.removeAll(serverIdsAdded);
        }

        // [PRE-UPLOAD-CHECK]
        // The algorithm will screw up when an entry is going to be deleted just when an entry is uploaded.
        // This causes the entry to be re-added on the server-side since the entry is currently on the server
        // and isn't contained in any local list -> resurrection.
        // To avoid this we look for recently updated IDs (= updated in the last 5 minutes) and
        // exclude them from serverIdsRemoved.

        mSyncEngineStore.removeRecentlyUpdatedIds(TimeUnit.MINUTES.toMillis(5));
        // Copied into a new set so the removeAll below does not change the collection the store
        // returned. The store is first given a 5 minute window in milliseconds.
        Set<String> recentlyUpdatedIds = new HashSet<>(mSyncEngineStore.recentlyUpdatedIds());

        // Remove objects that are going to be deleted
        recentlyUpdatedIds.removeAll(localIdsRemoved);

        // recentlyUpdatedIds now contains only objects that are going to be re-added to the server.
        // All objects that maybe haven't been seen by the server (since the server returns objects in batches
        // and the recent edit could have happend during the list fetching process) need to be excluded from serverIdsRemoved.
        final Set<String> unintendedDeletes = CollectionUtils.intersection(serverIdsRemoved, recentlyUpdatedIds);
        // A recently uploaded id that the server listing lacks is not treated as a server-side
        // delete, so the local copy is kept.
        serverIdsRemoved.removeAll(unintendedDeletes);

        // Same reason as above: When an edit is made while sync is running now we should not consider a
        // local object as being deleted. So if we have any unsynced upload with a parent entity that
        // was seen before we have edited an object concurrently.
        Set<String> unsyncedMediaParentIds = mSyncEngineStore.getParentIdsOfUnsyncedMedia();
        unsyncedMediaParentIds.retainAll(serverIdsRemoved);

        // Also removed from the local additions, so ids in unintendedDeletes are neither deleted
        // locally nor uploaded again in this pass.
        localIdsAdded.removeAll(unintendedDeletes);

        // Ids changed on both sides since the base. These go to the three-way merge.
        final Set<String> metaIdsAdded = CollectionUtils.intersection(localIdsAdded, serverIdsAdded);

        Log.d(getClass().getName(), mRepository.getType() + ": " +
                serverIdsAdded.size() + " serverIdsAdded, " +
                serverIdsRemoved.size() + " serverIdsRemoved, " +
                localIdsAdded.size() + " localIdsAdded, " +
                localIdsRemoved.size() + " localIdsRemoved, " +
                metaIdsAdded.size() + " updatesWithConflicts, " +
                unintendedDeletes.size() + " possiblyFalseDeletes");

        // Handle remote-only object additions/updates
        Set<String> newOrRemotelyModifiedIds = CollectionUtils.subtraction(serverIdsAdded, localIdsAdded);

        // Every id the server listed, including unchanged ones. This is a live key view of
        // serverMap, not a copy.
        Set<String> serverIds = serverMap.keySet();

        SyncError error;

        // Example: base {a,b,c}, server {a changed, b, d new}, local {a changed, b changed, c, e
        // new}. That gives serverIdsAdded {a,d}, localIdsAdded {a,b,e} and metaIdsAdded {a}, so
        // only d is fetched here.
        error = processRemoteOnlyUpdates(newOrRemotelyModifiedIds, serverMap);
        // A labeled block that acts as a filter: null or CONTINUE_WITH_OBJECT_ERROR leaves the
        // block and goes on to the next step, and any other error ends syncObjects.
        noError:
        {
            if (error == null) {
                break noError;
            }
            if (error == SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                break noError;
            }
            return error;
        }

        // Handle locally added objects (= objects to be created remotely)
        Set<String> locallyAddedIds = CollectionUtils.subtraction(localIdsAdded, serverIds);

        // Handle the updates for locally existing objects
        Set<String> localUpdates = CollectionUtils.intersection(localIdsAdded, serverIds);
        // Continuing the example, locallyAddedIds is {a,b,e} minus {a,b,d}, which is {e}, to be
        // created remotely. localUpdates is {a,b} and locallyModifiedIds is {a,b} minus {a,d},
        // which is {b}. Id a is left to the merge step.
        Set<String> locallyModifiedIds = CollectionUtils.subtraction(localUpdates, serverIdsAdded);

        // Per-object failures reported as CONTINUE_WITH_OBJECT_ERROR do not stop the later steps.
        error = processLocalOnlyUpdates(locallyAddedIds, locallyModifiedIds);
        noError:
        {
            if (error == null) {
                break noError;
            }
            if (error == SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                break noError;
            }
            return error;
        }

        // Try to merge local and remote updates
        error = processRemoteAndLocalUpdates(metaIdsAdded, serverMap);
        noError:
        {
            if (error == null) {
                break noError;
            }
            if (error == SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                break noError;
            }
            return error;
        }

        // After all updates have been processed, apply the deletions of both sides
        Set<String> toBeDeletedOnServer = CollectionUtils.subtraction(serverIdsRemoved, localIdsRemoved);
        // In the example, serverIdsRemoved is {c} and localIdsRemoved is empty, so c goes into
        // toBeDeletedOnServer and is removed locally, while toBeReAddedOnServer is empty. An id
        // removed on both sides lands in neither set.
        Set<String> toBeReAddedOnServer = CollectionUtils.subtraction(localIdsRemoved, serverIdsRemoved);

        // Any error ends the pass here, because processDeletedObjects already absorbs
        // CONTINUE_WITH_OBJECT_ERROR itself.
        error = processDeletedObjects(toBeDeletedOnServer, toBeReAddedOnServer);
        if (error != null) {
            return error;
        }

        return null;
    }

    /**
     * Process remote-only updates and store them locally, also saving the lastUpdated timestamp
     * associated with the result object.
     * Note that here we completely skip the whole "merge" procedure and do not fetch any local
     * copies of the objects because we know that the content hasn't been touched.
     */
    @Nullable
    private SyncError processRemoteOnlyUpdates(@NonNull final Set<String> newOrRemotelyModifiedIds,
            @NonNull final Map<String, String> serverMap) {

        // Nothing is fetched for an empty set.
        if (newOrRemotelyModifiedIds.isEmpty()) {
            Log.d(getClass().getName(), "processRemoteOnlyUpdates(): " + mRepository.getType() + ": No remote-only created or updated objects");
            return null;
        }

        Log.d(getClass().getName(), "processRemoteOnlyUpdates(): " + mRepository.getType() + ": Fetching " + newOrRemotelyModifiedIds.size() + " new objects from server");
        // Works in batches of objectsBatchSize ids: one fetch, then one batched store write per
        // batch, with a cancel check after each batch.
        for (final List<String> newOrModifiedIds : CollectionUtils.splitBy(newOrRemotelyModifiedIds, mRepository.objectsBatchSize())) {
            long timeStart = System.currentTimeMillis();
            // Each object's timestamp is replaced by the one from fetchAllIds. The base entry
            // written below then equals the next listing's timestamp, so an unchanged object is
            // not reported as modified on the next pass.
            final SyncData<List<ResultObject>> syncDataResultObjects = harmonizeTimestamps(mRepository.fetchObjectsFromServer(newOrModifiedIds), serverMap);
            long timeEnd = System.currentTimeMillis();
            Log.d("TIMING", "processRemoteOnlyUpdates(): DOWNLOAD OF NEW OBJECTS[fetchObjectsFromServer] took " + (timeEnd - timeStart));

            if (syncDataResultObjects.getError() != null) {
                Log.d(getClass().getName(), "processRemoteOnlyUpdates(): " + mRepository.getType() +
                        ": Fetch from server aborted, error: " + syncDataResultObjects.getError().name());
                return syncDataResultObjects.getError();
            }
            if (syncDataResultObjects.getData() == null) {
                Log.d(getClass().getName(), "processRemoteOnlyUpdates(): " + mRepository.getType() + ": Fetch from server aborted, resultObjects were null");
                return SyncError.UNKNOWN_ERROR;
            }
            if (mSyncCancelled.get()) {
                return SyncError.SYNC_CANCELLED;
            }

            // Read once per batch, before the write, and used to keep the existing local id of
            // objects already stored.
            final Map<String, String> localIdMapping = mSyncEngineStore.getBackendLocalIdMapping(newOrModifiedIds);

            timeStart = System.currentTimeMillis();
            mSyncEngineStore.inBatch(new Runnable() {
                @Override
                public void run() {
                    final List<KeyValuePair> updateTimestampsKeyValuePairs = new ArrayList<>();

                    for (final ResultObject result : syncDataResultObjects.getData()) {
                        String localId = localIdMapping.get(result.getId());
                        // No stored object has this backend id, so it is new locally and needs a
                        // local id.
                        if (localId == null) {
                            // If the ID is a localID AND originates from this repo, it cannot already exist on the server.
                            // Thus we can continue using this ID.
                            if (SyncUtils.isLocalId(result.getId()) && Repository.Type.fromId(result.getId()) == mRepository.getType()) {
                                localId = result.getId();
                            } else {
                                localId = generateId();
                            }
                        }

                        result.getJson().put("localId", localId); // replace or add in case it already exists
                        result.getSnippetJson().put("localId", localId); // replace or add in case it already exists

                        // The same JSON and timestamp are stored as both the local and the server
                        // copy. The stored server copy is what processRemoteAndLocalUpdates later
                        // passes to the merge as the common base.
                        mSyncEngineStore.setSyncObject(result.getId(), localId, result.getJson(), result.getSnippetJson(), result.getTimestamp(), result.getJson(), result.getTimestamp());

                        // Records the server timestamp as the new base for this id.
                        updateTimestampsKeyValuePairs.add(new KeyValuePair(result.getId(), result.getTimestamp()));

                        if (mSyncCancelled.get()) {
                            // Leaves only the Runnable. The base timestamps for the whole batch
                            // are then not written, and the check after inBatch turns the cancel
                            // into SYNC_CANCELLED.
                            return;
                        }
                    }
                    // All base timestamps of the batch are written in one call inside the same
                    // batch.
                    mSyncEngineStore.setKeyValuePairs(updateTimestampsKeyValuePairs);
                }
            });
            timeEnd = System.currentTimeMillis();
            Log.d("TIMING", "processRemoteOnlyUpdates(): STORING OF NEW OBJECTS took " + (timeEnd - timeStart));

            if (mSyncCancelled.get()) {
                return SyncError.SYNC_CANCELLED;
            }
        }

        return null;
    }

    /**
     * Process local-only updates and store them locally if the upstream request was successful.
     * Will update the local timestamps and the objects.
     */
    @Nullable
    private SyncError processLocalOnlyUpdates(@NonNull final Set<String> localOnlyNewIds,
            @NonNull final Set<String> localOnlyModifiedIds) {

        if (localOnlyNewIds.isEmpty() && localOnlyModifiedIds.isEmpty()) {
            Log.d(getClass().getName(), "processLocalOnlyUpdates(): " + mRepository.getType() + ": no local-only created or updated objects");
            return null;
        }

        Log.d(getClass().getName(), "processLocalOnlyUpdates(): " + mRepository.getType() + ": uploading " + Arrays.toString(localOnlyNewIds.toArray()) + ", updating " + Arrays.toString(localOnlyModifiedIds.toArray()));

        // Ids found in both sets are handled as modifications, because the choice below tests
        // membership in localOnlyModifiedIds.
        final Collection<String> locallyCreatedAndModifiedIds = CollectionUtils.union(localOnlyNewIds, localOnlyModifiedIds);
        for (final List<String> localOnlyModifiedIdsBatch : CollectionUtils.splitBy(locallyCreatedAndModifiedIds, mRepository.objectsBatchSize())) {
            long timeStart = System.currentTimeMillis();
            // The store returns a map keyed by the ids passed in. Ids it cannot find are missing
            // from the map.
            final Map<String, SyncObject> syncObjectMap = mSyncEngineStore.getSyncObjects(localOnlyModifiedIdsBatch);

            long timeEnd = System.currentTimeMillis();
            Log.d("TIMING", "processLocalOnlyUpdates(): getSyncObjects took " + (timeEnd - timeStart));

            final List<ResultObject> finalUpdateObjects = new ArrayList<>();

            timeStart = System.currentTimeMillis();
            for (final String localOnlyModId : localOnlyModifiedIdsBatch) {
                SyncObject objData = syncObjectMap.get(localOnlyModId);

                // Objects with no stored local JSON are skipped and logged, and are neither
                // uploaded nor given a base timestamp.
                if (objData == null || objData.getLocalJson() == null) {
                    Log.e("ERROR", "processLocalOnlyUpdates(): ObjectData not found for id: " + localOnlyModId);
                    continue;
                }

                String localId = objData.getLocalId();

                // Create a JsonWithTimestamp of the local database
                JsonWithTimestamp objectToUpdate = new JsonWithTimestamp(objData.getLocalJson(), objData.getLocalTimestamp());

                // The server receives the id being synced and the local id inside the uploaded
                // JSON.
                objectToUpdate.getJson().put("id", localOnlyModId);
                objectToUpdate.getJson().put("localId", localId);

                SyncData<ResultObject> syncDataResultObject;
                if (localOnlyModifiedIds.contains(localOnlyModId)) {
                    // Recorded in the store before the request, so if the server applies the
                    // update but the response is lost, the next pass's pre-upload check still sees
                    // the id as recently updated.
                    mSyncEngineStore.addUpdatedId(localOnlyModId);
                    // A local-only change has nothing to merge, so an empty patch list is sent
                    // with the full JSON.
                    syncDataResultObject = mRepository.updateObjectOnServer(localOnlyModId, objectToUpdate.getJson(), new ArrayList<>(), objectToUpdate.getTimestamp());
                } else {
                    // Creations go out with the stored local timestamp and are not added to the
                    // recently-updated ids.
                    syncDataResultObject = mRepository.createObjectOnServer(objectToUpdate.getJson(), objectToUpdate.getTimestamp());
                }

                final ResultObject resultObject = syncDataResultObject.getData();

                if (syncDataResultObject.getError() != null) {
                    // This object is skipped; its stored state and base timestamp stay as they
                    // were.
                    if (syncDataResultObject.getError() == SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                        continue;
                    }

                    // Any other error returns at once. Results gathered earlier in this batch are
                    // not written to the store.
                    return syncDataResultObject.getError();
                }
                if (resultObject == null
                        || resultObject.getJson() == null || resultObject.getSnippetJson() == null || resultObject.getTimestamp() == null) {

                    // A result without JSON, snippet or timestamp ends the whole method with
                    // CREATE_OR_UPDATE_ON_SERVER_FAILED.
                    return SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED;
                }

                if (mSyncCancelled.get()) {
                    return SyncError.SYNC_CANCELLED;
                }

                // Replace existing localId with the new one (in case it was already there it gets replace just fine)
                resultObject.getJson().put("localId", localId);
                // The server result may lack localId, so both trees get the stored local id before
                // they are saved.
                resultObject.getSnippetJson().put("localId", localId);

                finalUpdateObjects.add(resultObject);
            }
            timeEnd = System.currentTimeMillis();
            Log.d("TIMING", "processLocalOnlyUpdates(): Uploading objects took " + (timeEnd - timeStart));

            timeStart = System.currentTimeMillis();
            mSyncEngineStore.inBatch(new Runnable() {
                @Override
                public void run() {
                    final List<KeyValuePair> updateTimestampsKeyValuePairs = new ArrayList<>();
                    for (final ResultObject resultObject : finalUpdateObjects) {
                        // Reads back the localId that was just written into the result JSON.
                        String localId = resultObject.getJson().path("localId").asText();

                        // The result's id becomes the stored backend id, and the server's answer
                        // is stored as both the local and the server copy.
                        mSyncEngineStore.setSyncObject(resultObject.getId(), localId, resultObject.getJson(), resultObject.getSnippetJson(), resultObject.getTimestamp(), resultObject.getJson(), resultObject.getTimestamp());

                        // Runs right after the object is stored, for the id returned by the
                        // server.
                        mSyncEngineStore.deleteMediaByParentId(resultObject.getId(), true); // make sure resolve so we don't have the "weird" case where an object is already synced but there's still an unsynced image uoploadMedia

                        updateTimestampsKeyValuePairs.add(new KeyValuePair(resultObject.getId(), resultObject.getTimestamp()));

                        if (mSyncCancelled.get()) {
                            return;
                        }
                    }

                    // Base timestamps come from the server results, so the next listing can be
                    // compared with them.
                    mSyncEngineStore.setKeyValuePairs(updateTimestampsKeyValuePairs);
                }
            });
            timeEnd = System.currentTimeMillis();
            Log.d("TIMING", "processLocalOnlyUpdates(): storing final objects and updating kv+images took " + (timeEnd - timeStart));

            if (mSyncCancelled.get()) {
                return SyncError.SYNC_CANCELLED;
            }
        }

        return null;
    }

    /**
     * Process local and remote modifications on the same objects.
     * Merges the local and remote changes and uploads the result to the remote server.
     */
    @Nullable
    private SyncError processRemoteAndLocalUpdates(@NonNull final Set<String> localAndRemoteModifiedIds,
            @NonNull final Map<String, String> serverMap) {

        // An empty conflict set needs no fetch.
        if (localAndRemoteModifiedIds.isEmpty()) {
            Log.d(getClass().getName(), "processRemoteAndLocalUpdates(): " + mRepository.getType() + ": no local-and-remote created or updated objects");
            return null;
        }

        for (final List<String> localAndRemoteModifiedIdsBatch : CollectionUtils.splitBy(localAndRemoteModifiedIds, mRepository.objectsBatchSize())) {
            long timeStart = System.currentTimeMillis();
            // Local data is loaded before the server fetch for the same batch of ids.
            final Map<String, SyncObject> syncObjectMap = mSyncEngineStore.getSyncObjects(localAndRemoteModifiedIdsBatch);

            long timeEnd = System.currentTimeMillis();
            Log.d("TIMING", "processRemoteAndLocalUpdates(): getSyncObjects took " + (timeEnd - timeStart));

            Log.d(getClass().getName(), "processRemoteAndLocalUpdates(): " + mRepository.getType() + ": loaded SyncObjects: " + Arrays.toString(syncObjectMap.keySet().toArray()) + " for IDS " + Arrays.toString(localAndRemoteModifiedIdsBatch.toArray()));

            Log.d(getClass().getName(), "processRemoteAndLocalUpdates(): " + mRepository.getType() + ": Fetching " + localAndRemoteModifiedIdsBatch.size() + " updated objects from server");
            timeStart = System.currentTimeMillis();
            // Timestamps are harmonized with the listing for the same reason as in
            // processRemoteOnlyUpdates.
            final SyncData<List<ResultObject>> syncDataResultObjects = harmonizeTimestamps(mRepository.fetchObjectsFromServer(localAndRemoteModifiedIdsBatch), serverMap);
            timeEnd = System.currentTimeMillis();
            Log.d("TIMING", "processRemoteAndLocalUpdates(): DOWNLOAD OF NEW/Updated OBJECTS[fetchObjectsFromServer] took " + (timeEnd - timeStart));

            if (syncDataResultObjects.getError() != null) {
                Log.d(getClass().getName(), "processRemoteAndLocalUpdates(): " + mRepository.getType() +
                        ": Fetch from server aborted, error: " + syncDataResultObjects.getError().name());
                return syncDataResultObjects.getError();
            }
            if (syncDataResultObjects.getData() == null) {
                Log.d(getClass().getName(), "processRemoteAndLocalUpdates(): " + mRepository.getType() + ": Fetch from server aborted, resultObjects were null");
                return SyncError.UNKNOWN_ERROR;
            }

            // Indexes the fetched objects by id. If the server returns an id twice, the later
            // object wins.
            final Map<String, ResultObject> serverObjectMap = new HashMap<>();
            for (ResultObject result : syncDataResultObjects.getData()) {
                serverObjectMap.put(result.getId(), result);
            }

            final List<ResultObject> finalUpdateObjects = new ArrayList<>();

            for (final String localAndRemoteModId : localAndRemoteModifiedIdsBatch) {
                ResultObject serverObject = serverObjectMap.get(localAndRemoteModId);
                // Ids the server did not return in this fetch are skipped; their local data and
                // base are left unchanged.
                if (serverObject == null) {
                    Log.d(getClass().getName(), "processRemoteAndLocalUpdates(): " + mRepository.getType() + ": serverObject missing, id vanished -> ignoring " + localAndRemoteModId);
                    continue;
                }

                JsonWithTimestamp serverJson = null;
                // A server object without JSON, snippet or timestamp reaches the merge as a null
                // server side.
                if (serverObject.getJson() != null && serverObject.getSnippetJson() != null && serverObject.getTimestamp() != null) {
                    serverJson = new JsonWithTimestamp(serverObject.getJson(), serverObject.getTimestamp());
                }

                SyncObject objData = syncObjectMap.get(localAndRemoteModId);
                // Ids without a stored sync object are skipped.
                if (objData == null) {
                    Log.e("ERROR", "processRemoteAndLocalUpdates(): ObjectData not found for id: " + localAndRemoteModId);
                    continue;
                }
                String localId = objData.getLocalId();

                // The local side of the merge is the current local JSON and timestamp.
                JsonWithTimestamp localJson = new JsonWithTimestamp(objData.getLocalJson(), objData.getLocalTimestamp());
                JsonWithTimestamp syncJson = null;
                // The stored server copy from the last exchange serves as the common base. It is
                // null when none is stored.
                if (objData.getServerJson() != null) {
                    syncJson = new JsonWithTimestamp(objData.getServerJson(), objData.getServerTimestamp());
                }

                timeStart = System.currentTimeMillis();
                // Keys listed by blacklistedKeysForDiff are handed to the merge, which returns the
                // merged JSON, its patches and a timestamp.
                MergeResult resolvedResult = JsonDiffTool.threeWayMerge(localJson, syncJson, serverJson, mRepository.blacklistedKeysForDiff());
                timeEnd = System.currentTimeMillis();
                Log.d("TIMING", "processRemoteAndLocalUpdates(): " + mRepository.getType() + "threeWayMerge took " + (timeEnd - timeStart));

                // The merge result gets the backend id and local id written into it, whatever the
                // merged fields contain.
                resolvedResult.getJson().put("id", localAndRemoteModId); // make sure the backendId is set
                resolvedResult.getJson().put("localId", localId);

                // Mark the id as recently updated before the server-side operation
                mSyncEngineStore.addUpdatedId(localAndRemoteModId);
                // Unlike local-only updates, the merge patches are sent along with the merged JSON
                // and timestamp.
                SyncData<ResultObject> syncDataResultObject = mRepository.updateObjectOnServer(localAndRemoteModId, resolvedResult.getJson(), resolvedResult.getPatches(), resolvedResult.getTimestamp());

                final ResultObject resultObject = syncDataResultObject.getData();

                if (syncDataResultObject.getError() != null) {
                    if (syncDataResultObject.getError() == SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                        continue;
                    }

                    return syncDataResultObject.getError();
                }

                // The cancel check runs only after a complete result; an incomplete one ends the
                // method with CREATE_OR_UPDATE_ON_SERVER_FAILED.
                if (resultObject != null && resultObject.getJson() != null && resultObject.getSnippetJson() != null && resultObject.getTimestamp() != null) {
                    if (mSyncCancelled.get()) {
                        return SyncError.SYNC_CANCELLED;
                    }

                    // Replace existing localId with the new one (in case it was already there it gets replace just fine)
                    resultObject.getJson().put("localId", localId);
                    resultObject.getSnippetJson().put("localId", localId);

                    finalUpdateObjects.add(resultObject);
                } else {
                    return SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED;
                }
            }

            timeStart = System.currentTimeMillis();
            // Stores the results the same way as processLocalOnlyUpdates: the server answer
            // becomes both the local and the server copy, related media are cleared and base
            // timestamps are updated.
            mSyncEngineStore.inBatch(new Runnable() {
                @Override
                public void run() {
                    List<KeyValuePair> updateTimestampsKeyValuePairs = new ArrayList<>();
                    for (ResultObject resultObject : finalUpdateObjects) {
                        String localId = resultObject.getJson().path("localId").asText();

                        mSyncEngineStore.setSyncObject(resultObject.getId(), localId, resultObject.getJson(), resultObject.getSnippetJson(), resultObject.getTimestamp(), resultObject.getJson(), resultObject.getTimestamp());

                        mSyncEngineStore.deleteMediaByParentId(resultObject.getId(), true); // make sure resolve so we don't have the "weird" case where an object is already synced but there's still an unsynced image uoploadMedia

                        updateTimestampsKeyValuePairs.add(new KeyValuePair(resultObject.getId(), resultObject.getTimestamp()));

                        if (mSyncCancelled.get()) {
                            return;
                        }
                    }

                    mSyncEngineStore.setKeyValuePairs(updateTimestampsKeyValuePairs);
                }
            });
            timeEnd = System.currentTimeMillis();
            Log.d("TIMING", "processRemoteAndLocalUpdates(): storing final objects and updating kv+images took " + (timeEnd - timeStart));

            if (mSyncCancelled.get()) {
                return SyncError.SYNC_CANCELLED;
            }
        }

        return null;
    }

    /**
     * Delete objects that got deleted on one side no matter if the deletion is a remote or local one.
     * Also deletes the objects from the local store together with their media
     * and the entries in the key-value store.
     */
    @Nullable
    private SyncError processDeletedObjects(@NonNull final Set<String> toBeDeletedOnServer,
            @NonNull final Set<String> toBeReAddedOnServer) {

        // Returns null at once when neither side has deletions to apply.
        if (toBeDeletedOnServer.isEmpty() && toBeReAddedOnServer.isEmpty()) {
            return null;
        }

        Log.d(getClass().getName(), mRepository.getType() + ": Deleting " + toBeReAddedOnServer.size() + " objects on the server");

        // Delete entries from local database
        if (!toBeDeletedOnServer.isEmpty()) {
            final List<String> toBeDeletedOnServerList = new ArrayList<>(toBeDeletedOnServer);
            // Local objects and their media are deleted only if removing their base entries
            // succeeds. The delete result itself is not checked.
            if (mSyncEngineStore.removeValuesForKeys(toBeDeletedOnServerList)) {
                mSyncEngineStore.deleteObjectsAndRelatedMediaByBackendIds(toBeDeletedOnServerList);
            }
        }

        // Delete objects on the server
        for (String toBeReAddedOnServerId : toBeReAddedOnServer) {
            // The repository receives the last local JSON of the deleted object, or null when the
            // store has none.
            SyncObject syncObject = mSyncEngineStore.getDeletedSyncObject(toBeReAddedOnServerId);
            ObjectNode json = null;
            if (syncObject != null) {
                json = syncObject.getLocalJson();
            }

            SyncData<DeleteResultObject> syncData = mRepository.deleteObjectOnServer(toBeReAddedOnServerId, json);

            if (syncData.getError() != null) {
                // With CONTINUE_WITH_OBJECT_ERROR the base entry is kept. The id then still
                // appears in the base but not locally, so the next pass lists it as locally
                // removed and tries the server delete again.
                if (syncData.getError() != SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                    return syncData.getError();
                }
            } else {
                if (syncData.getData() != null) {
                    // When the repository returns a result, its id is the one whose base entry
                    // gets removed.
                    toBeReAddedOnServerId = syncData.getData().getId();
                }

                mSyncEngineStore.removeValuesForKeys(CollectionUtils.wrap(toBeReAddedOnServerId));
            }

            if (mSyncCancelled.get()) {
                // The cancel check runs after every id, including ids skipped because of
                // CONTINUE_WITH_OBJECT_ERROR.
                return SyncError.SYNC_CANCELLED;
            }
        }

        return null;
    }

    @Nullable
    private SyncError syncImages() {
        // The store lists the ids to try; each one is loaded again and checked for type and state
        // below.
        final List<String> mediaIds = mSyncEngineStore.getUnsyncedMediaIds(SyncMedia.Type.IMAGE);
        Log.d(getClass().getName(), mRepository.getType() + ": " + mediaIds.size() + " image ids to sync");

        // An empty list returns null, so sync() neither pauses nor runs a second object pass for
        // images.
        if (mediaIds.isEmpty()) {
            return null;
        }

        for (String mediaId : mediaIds) {
            SyncMedia media = mSyncEngineStore.getMedia(mediaId);
            // Ids whose media is gone or is not an image are skipped.
            if (media == null || media.getType() != SyncMedia.Type.IMAGE) {
                continue;
            }

            switch (media.getState()) {
                case NEW: {
                    // The break leaves only the switch. The media stays NEW and is tried again on
                    // the next pass.
                    if (media.getJson() == null || media.getJson().size() == 0 || media.getTimestamp() == null) {
                        Log.e(getClass().getName(), mRepository.getType() + ": found broken image with state NEW: json and/or timestamp missing -> skip");
                        break;
                    }

                    // The whole file is read into memory; a null result skips this image and
                    // leaves it NEW.
                    byte[] dataBytes = StreamUtils.getBytesFromUri(mContext, Uri.parse(media.getDataUri()));

                    if (dataBytes == null) {
                        Log.e(getClass().getName(), mRepository.getType() + ": failed to read image-data for image with state NEW: -> skip");
                        break;
                    }

                    // The parent is marked as recently updated only when exactly one backend id
                    // comes back for its local id.
                    List<String> backendIdList = RepositoryManager.instance(mContext).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(media.getParentId()));
                    if (backendIdList != null && backendIdList.size() == 1) {
                        // It's urgent to store that this parent was changed since it could be possible that
                        // the next upload operation fails but succeeded on the backend...
                        // Also another possibility is that the next operation fails but after successful retry.
                        // If it's retried after a restart of the client, we can't rely on any state that was non-persisted.
                        mSyncEngineStore.addUpdatedId(backendIdList.get(0));
                    }

                    SyncData<MediaResultObject> syncDataResultObject = mRepository.createImageOnServer(media.getParentId(), media.getJson(), dataBytes, media.getTimestamp());

                    MediaResultObject resultObject = syncDataResultObject.getData();

                    if (syncDataResultObject.getError() != null) {
                        if (syncDataResultObject.getError() == SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                            // The image stays NEW and is retried next pass.
                            break;
                        } else if (syncDataResultObject.getError() == SyncError.CONTINUE_BUT_REMOVE_OBJECT) {
                            Log.e(SyncEngine.class.getName(), "Upload for image " + mediaId + " failed with an unrecoverable error, removing it");
                            // This media entry is removed, so it is never uploaded.
                            mSyncEngineStore.deleteMedia(mediaId, null);
                            break;
                        }
                        // Any other error ends the image step and, through sync(), the whole pass.
                        return syncDataResultObject.getError();
                    }

                    if (resultObject != null) {
                        // On success the media gets the server id and JSON and becomes SYNCED. A
                        // null result leaves it NEW.
                        mSyncEngineStore.updateMedia(media.getLocalId(), resultObject.getId(), resultObject.getJson(), SyncMedia.State.SYNCED, TimestampUtils.iso8601Timestamp());
                    }

                    if (mSyncCancelled.get()) {
                        return SyncError.SYNC_CANCELLED;
                    }
                }
                // Ends the NEW case after an upload attempt that was not cancelled.
                break;

                case SYNCED: {
                    // SYNCED items are only logged; nothing is uploaded or changed.
                    Log.e(getClass().getName(), mRepository.getType() + ": Error: this should not happen: trying to sync image with state SYNCED");
                    break;
                }
            }
        }

        // NEEDS_RESYNC is returned whenever the list had any ids, even if every item was skipped,
        // so sync() then pauses and reconciles objects again.
        return SyncError.NEEDS_RESYNC;
    }

    @Nullable
    private SyncError syncDocuments() {
        // Same flow as syncImages, but for DOCUMENT media and through createDocumentOnServer.
        final List<String> mediaIds = mSyncEngineStore.getUnsyncedMediaIds(SyncMedia.Type.DOCUMENT);
        Log.d(getClass().getName(), mRepository.getType() + ": " + mediaIds.size() + " document ids to sync");

        // An empty list returns null, so documents alone cause no second object pass.
        if (mediaIds.isEmpty()) {
            return null;
        }

        for (String mediaId : mediaIds) {
            SyncMedia media = mSyncEngineStore.getMedia(mediaId);
            if (media == null || media.getType() != SyncMedia.Type.DOCUMENT) {
                continue;
            }

            switch (media.getState()) {
                case NEW: {
                    // The break leaves only the switch; the document stays NEW for the next pass.
                    if (media.getJson() == null || media.getJson().size() == 0 || media.getTimestamp() == null) {
                        Log.e(getClass().getName(), mRepository.getType() + ": found broken document with state NEW: json and/or timestamp missing -> skip");
                        break;
                    }

                    byte[] dataBytes = StreamUtils.getBytesFromUri(mContext, Uri.parse(media.getDataUri()));

                    if (dataBytes == null) {
                        Log.e(getClass().getName(), mRepository.getType() + ": failed to read document-data for document with state NEW: -> skip");
                        break;
                    }

                    // As with images, the parent's backend id is marked as recently updated before
                    // the upload, provided exactly one is found.
                    List<String> backendIdList = RepositoryManager.instance(mContext).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(media.getParentId()));
                    if (backendIdList != null && backendIdList.size() == 1) {
                        // It's urgent to store that this parent was changed since it could be possible that
                        // the next upload operation fails but succeeded on the backend...
                        // Also another possibility is that the next operation fails but after successful retry.
                        // If it's retried after a restart of the client, we can't rely on any state that was non-persisted.
                        mSyncEngineStore.addUpdatedId(backendIdList.get(0));
                    }

                    SyncData<MediaResultObject> syncDataResultObject = mRepository.createDocumentOnServer(media.getParentId(), media.getJson(), dataBytes, media.getTimestamp());

                    MediaResultObject resultObject = syncDataResultObject.getData();

                    // There is no CONTINUE_BUT_REMOVE_OBJECT branch here, so that error, like any
                    // error other than CONTINUE_WITH_OBJECT_ERROR, ends the step and the pass.
                    if (syncDataResultObject.getError() != null) {
                        if (syncDataResultObject.getError() == SyncError.CONTINUE_WITH_OBJECT_ERROR) {
                            break;
                        }
                        return syncDataResultObject.getError();
                    }

                    if (resultObject != null) {
                        // A null result leaves the document NEW; otherwise it becomes SYNCED with
                        // the server id and JSON.
                        mSyncEngineStore.updateMedia(media.getLocalId(), resultObject.getId(), resultObject.getJson(), SyncMedia.State.SYNCED, TimestampUtils.iso8601Timestamp());
                    }

                    if (mSyncCancelled.get()) {
                        return SyncError.SYNC_CANCELLED;
                    }
                }
                break;

                case SYNCED: {
                    Log.e(getClass().getName(), mRepository.getType() + ": Error: this should not happen: trying to sync image with state SYNCED");
                    break;
                }
            }
        }

        // Returned whenever the list had any ids, as in syncImages.
        return SyncError.NEEDS_RESYNC;
    }

    @NonNull
    protected static Map<String, String> keyValuePairsAsMap(@NonNull List<KeyValuePair> keyValuePairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (KeyValuePair keyValuePair : keyValuePairs) {
            map.put(keyValuePair.getKey(), keyValuePair.getValue());
        }

        return map;
    }

    @NonNull
    private static Map<String, String> idWithTimestampListAsMap(@NonNull List<ResultIdObject> resultIdObjects) {
        Log.d(SyncEngine.class.getName(), "Mapping " + resultIdObjects.size() + " resultIdObjects to idTimestamp pairs...");

        Map<String, String> map = new LinkedHashMap<>();

        int counter = 1;
        for (ResultIdObject resultIdObject : resultIdObjects) {
            // Logs one debug line per entry, so the log volume grows with the size of the listing.
            Log.d(SyncEngine.class.getName(), "Mapping " + counter + "/" + resultIdObjects.size() + " resultIdObjects to idTimestamp pairs... put (" + resultIdObject.getId() + "," + resultIdObject.getTimestamp() + ")");
            map.put(resultIdObject.getId(), resultIdObject.getTimestamp());
            counter++;
        }

        return map;
    }

    @NonNull
    private static Pair<Set<String>, Set<String>> extractSyncIdsFromIdTimestampList(@NonNull Map<String, String> idTimestampMap1,
            @NonNull Map<String, String> idTimestampMap2) {

        Set<String> newOrModifiedIds = new LinkedHashSet<>();
        Set<String> removedIds = new LinkedHashSet<>();

        // A current timestamp equal to the epoch is never reported as added or modified, but an id
        // that still has such an entry is also not reported as removed.
        String epochString = TimestampUtils.iso8601Timestamp(0L);
        for (Map.Entry<String, String> entry : idTimestampMap2.entrySet()) {
            String otherTimestamp = idTimestampMap1.get(entry.getKey());
            if (otherTimestamp != null) {
                // Only a differing, non-epoch timestamp marks an id as modified. Order or format
                // differences in the string count as different.
                if (!otherTimestamp.equals(entry.getValue()) && !otherTimestamp.equals(epochString)) {
                    newOrModifiedIds.add(entry.getKey());
                }
            } else {
                // Present in the base but absent from the current map means deleted on that side.
                removedIds.add(entry.getKey());
            }
        }

        for (Map.Entry<String, String> entry : idTimestampMap1.entrySet()) {
            String id = entry.getKey();
            String timestamp = entry.getValue();
            // New on this side unless its timestamp is the epoch string.
            if (!idTimestampMap2.containsKey(id) && !timestamp.equals(epochString)) {
                newOrModifiedIds.add(id);
            }
        }

        return Pair.create(newOrModifiedIds, removedIds);
    }

    @Nullable
    private static SyncData<List<ResultObject>> harmonizeTimestamps(@Nullable final SyncData<List<ResultObject>> fetchObjectsSyncData,
            @Nullable final Map<String, String> serverTimestampMapping) {

        List<ResultObject> resultObjects = null;
        if (fetchObjectsSyncData != null) {
            resultObjects = fetchObjectsSyncData.getData();
        }
        if (resultObjects == null || resultObjects.isEmpty()) {
            // A null input is returned as null, and null or empty data returns the original
            // SyncData with its error.
            return fetchObjectsSyncData;
        }

        final List<ResultObject> replacedResultObjects = new ArrayList<>();
        for (final ResultObject resultObject : resultObjects) {
            String correctTimestamp = null;
            if (serverTimestampMapping != null) {
                correctTimestamp = serverTimestampMapping.get(resultObject.getId());
            }
            if (correctTimestamp != null) {
                replacedResultObjects.add(new ResultObject(resultObject.getId(),
                        resultObject.getJson(),
                        resultObject.getSnippetJson(),
                        correctTimestamp));
            } else {
                replacedResultObjects.add(resultObject);
            }
        }

        // Returns a new list of results, with the original error carried over unchanged.
        return new SyncData<>(replacedResultObjects, fetchObjectsSyncData.getError());
    }

    /**
     * Receives the repository type with each created or updated JSON and each new object state,
     * called only after a successful store write.
     */
    interface ObjectListener {
        void onCreateObject(@NonNull final Repository.Type type, @NonNull final ObjectNode json);

        void onUpdateObject(@NonNull final Repository.Type type, @NonNull final ObjectNode json);

        void onUpdateObjectState(@NonNull final Repository.Type type, @NonNull final SyncObject.State state);
    }
}
