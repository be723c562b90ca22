package com.zendelix.sdk.api.sync.store;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.sync.store.images.SyncMedia;
import com.zendelix.sdk.api.sync.store.keyvalue.SyncEngineKeyValueStore;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.api.sync.store.settings.SyncEngineSettingsStore;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The local store of one repository: objects with their local and last synced server copies,
 * media and blobs with their data files, the synced base timestamps, the job queue and settings.
 * Objects have a local id ("type:uuid") and a backend id (the local id until the server assigned one).
 */
public interface SyncEngineStore extends SyncEngineSettingsStore, SyncEngineKeyValueStore, SyncEngineQueueStore {

    /** Runs the runnable in one transaction. */
    boolean inBatch(Runnable runnable);

    boolean addObject(String backendId, String localId, String parentLocalId, ObjectNode json, ObjectNode snippetJson, String timestamp);

    /** Replaces the local copy of the object with this local (or backend) id; false if there is none. */
    boolean updateObject(String id, ObjectNode json, ObjectNode snippetJson, String timestamp);

    /** Stores the object as in sync with the server: local and server copy, state SYNCED. */
    boolean setSyncObject(String backendId, String localId, ObjectNode json, ObjectNode snippetJson, String timestamp,
            ObjectNode serverJson, String serverTimestamp);

    boolean updateSyncObjectBackendId(String localId, String backendId);

    boolean updateSyncObjectState(String localId, SyncObject.State state);

    /** Marks the objects DELETED and drops their media. */
    boolean deleteObjectsAndRelatedMediaByLocalIds(List<String> localIds);

    /** Removes the objects (deleted on the server) with their media and blobs. */
    boolean deleteObjectsAndRelatedMediaByBackendIds(List<String> backendIds);

    boolean restoreObjects(List<String> localIds);

    List<String> getLocalIds();

    List<String> getBackendIds();

    boolean hasBackendId(String backendId);

    /** Local ids of objects with changes the server has not seen yet. */
    List<String> getUnsyncedObjectIds();

    /** Backend ids with local timestamps of all objects not deleted locally. */
    List<ResultIdObject> getLocalSyncIds();

    /** Objects by backend (or local) id, keyed by the given id. */
    Map<String, SyncObject> getSyncObjects(List<String> ids);

    SyncObject getDeletedSyncObject(String backendId);

    /** A null id list means all objects. */
    List<SyncDatabaseObject> getObjectsByLocalIds(List<String> localIds, boolean includeDeleted);

    List<SyncDatabaseObject> getObjectsByBackendIds(List<String> backendIds, boolean includeDeleted);

    List<SyncDatabaseObject> getSnippetObjectsByLocalIds(List<String> localIds, boolean includeDeleted);

    List<SyncDatabaseObject> getSnippetObjectsByBackendIds(List<String> backendIds, boolean includeDeleted);

    /** local id to backend id */
    Map<String, String> getMappedBackendIds(List<String> localIds);

    /** backend id to local id */
    Map<String, String> getMappedLocalIds(List<String> backendIds);

    Map<String, String> getBackendLocalIdMapping(List<String> backendIds);

    IdListResponse queryLocalIds(SyncEngineObjectStoreQuery query);

    List<SyncEngineObjectStoreQueryResult> query(SyncEngineObjectStoreQuery query);

    boolean addMedia(SyncMedia.Type type, String backendId, String localId, String parentLocalId, ObjectNode json,
            InputStream data, String timestamp);

    /** A null backend id keeps the stored one. */
    boolean updateMedia(String localId, String backendId, ObjectNode json, SyncMedia.State state, String timestamp);

    SyncMedia getMedia(String localId);

    List<SyncMedia> getMediaByBackendId(String backendId);

    /** Deletes the media with this local id, or with this backend id when the local id is null. */
    boolean deleteMedia(String localId, String backendId);

    /** Deletes the media of a parent (local or backend id); only uploaded ones if onlySynced. */
    boolean deleteMediaByParentId(String parentId, boolean onlySynced);

    /** Type and parent may be null (any). */
    List<String> getMediaLocalIds(SyncMedia.Type type, String parentLocalId);

    List<String> getMediaBackendIds(SyncMedia.Type type);

    List<String> getUnsyncedMediaIds(SyncMedia.Type type);

    Set<String> getParentIdsOfUnsyncedMedia();

    boolean addBlob(String parentLocalId, String identifier, ObjectNode metadata, InputStream data, String timestamp);

    SyncBlob getBlob(String parentLocalId, String identifier);

    boolean deleteBlob(String parentLocalId, String identifier);

    /** Removes media and blobs whose parent object is gone. */
    void deleteUnusedMediaAndBlobs();

    void compactDb();

    /** Clears the store; a safe reset keeps objects with unsynced local changes. */
    boolean resetAll(boolean safe);
}
