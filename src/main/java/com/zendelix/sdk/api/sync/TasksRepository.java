/*
 * Keeps task objects in a local sync store and pushes them to, and pulls them from, the community
 * backend through the repository sync engine. Local edits go through newItem, create and update,
 * which stamp timestamps, filter images and write JSON and snippet JSON through getSyncEngine()
 * before broadcasting the change. During a sync the engine calls fetchAllIds,
 * fetchObjectsFromServer, createObjectOnServer, updateObjectOnServer and deleteObjectOnServer, and
 * each of these maps the community result to SyncData holding either a payload or a SyncError.
 * Uploads need the related ooi to have a backend id first, and only images known to the backend
 * are sent; images that exist only locally are merged back into the stored result. Paged reads
 * chain an id query with a content load.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.resources.AppResources;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@link Repository} for {@link Task task objects}.
 */
public class TasksRepository extends Repository<Task> {

    /**
     * Bundle key read by newItem for the text that becomes both the long text and the teaser text
     * of a new task.
     */
    public static final String ARG_TEXT = "text";

    public static final String ARG_DATE_OF_INSPECTION = "dateOfInspection";

    /**
     * Bundle key read by newItem with getBoolean; a missing key counts as true, so new tasks are
     * open unless the caller passes false.
     */
    public static final String ARG_IS_OPEN = "is_open";

    /**
     * Bundle key for the related ooi id; newItem only builds a related ooi when this id and
     * ARG_RELATED_OOI_TYPE are both present.
     */
    public static final String ARG_RELATED_OOI_ID = "relatedOoiId";

    public static final String ARG_RELATED_OOI_TITLE = "relatedOoiTitle";

    /**
     * Bundle key whose value is read with getSerializable and cast to OoiType, so the caller must
     * store an OoiType under it.
     */
    public static final String ARG_RELATED_OOI_TYPE = "relatedOoiType";

    /**
     * Registers this repository under Type.TASKS; fetchAllIds and the other sync methods also use
     * getType().mIdentifier as the log tag.
     */
    public TasksRepository(OAX oa) {
        super(oa, Type.TASKS);
    }

    /**
     * Builds an unsaved task from optional bundle arguments; a null bundle gives an open task with
     * no related ooi, no text, no date and no title.
     */
    @Override
    public Task newItem(Bundle arguments) {
        boolean isOpen = arguments == null || arguments.getBoolean(ARG_IS_OPEN, true);
        String relatedOoiId = arguments != null ? arguments.getString(ARG_RELATED_OOI_ID) : null;
        String relatedOoiTitle = arguments != null ? arguments.getString(ARG_RELATED_OOI_TITLE) : null;
        OoiType relatedOoiType = arguments != null ? (OoiType) arguments.getSerializable(ARG_RELATED_OOI_TYPE) : null;

        // The related ooi is only set when both its id and its type are given
        RelatedOoi forOoi = relatedOoiId != null && relatedOoiType != null
                ? RelatedOoi.builder()
                .title(relatedOoiTitle)
                .type(relatedOoiType)
                .id(relatedOoiId)
                .build()
                : null;

        String text = arguments != null ? arguments.getString(ARG_TEXT) : null;
        String dateOfInspection = arguments != null ? arguments.getString(ARG_DATE_OF_INSPECTION) : null;

        // One generated id is used both as the task id and as its "localId" field, so a new task
        // can be found by local id before it has a backend id.
        String localId = getSyncEngine().generateId();

        // The title is copied from the related ooi, so a task made without ooi arguments has a
        // null title.
        return Task.builder()
                .id(localId)
                .set("localId", localId)
                .title(forOoi != null ? forOoi.getTitle() : null)
                .isOpen(isOpen)
                .forOoi(forOoi)
                .dateOfInspection(dateOfInspection)
                .texts(Texts.builder()
                        .longText(text)
                        .build())
                .teaserText(text)
                .build();
    }

    /**
     * Persists a task locally and returns a blocking request for the stored copy; null input, or a
     * task that fails SyncUtils.isSyncable, gives a null request instead of a failing one.
     */
    @Override
    public BaseRequest<Task> create(Task item) {
        if (item == null) {
            return null;
        }

        // A task with a null or empty local id gets a freshly generated one here, before the
        // syncable check, because the sync engine keys stored rows by that id.
        if (SyncUtils.getLocalId(item) == null || SyncUtils.getLocalId(item).isEmpty()) {
            item = item.newBuilder()
                    .set("localId", getSyncEngine().generateId())
                    .build();
        }

        if (!SyncUtils.isSyncable(item)) {
            return null;
        }

        // The reassigned parameter is copied into a final local so the anonymous Block can capture
        // it.
        final Task finalItem = item;
        return getOA().util().block(new Block<Task>() {
            @Override
            public Task get() {
                // Existing meta and timestamp builders are reused so other meta fields survive;
                // missing ones start from empty builders.
                Meta.Builder metaBuilder = finalItem.getMeta() != null ? finalItem.getMeta().newBuilder() : Meta.builder();
                Timestamp.Builder metaTimestampBuilder = finalItem.getMeta() != null && finalItem.getMeta().getTimestamp() != null
                        ? finalItem.getMeta().getTimestamp().newBuilder()
                        : Timestamp.builder();

                // The teaser is rebuilt from the long text, so on create any teaserText already on
                // the task is overwritten by texts.long.
                String teaserText = finalItem.getTexts() != null ? finalItem.getTexts().getLong() : null;

                // A single timestamp string is taken once and used for createdAt, lastModifiedAt
                // and the sync engine call, so all three carry the same value.
                String timestamp = TimestampUtils.iso8601Timestamp();
                // Images are passed through extractSyncableImages together with the task id before
                // the task is written.
                List<Image> extractedImages = extractSyncableImages(finalItem.getImages(), finalItem.getId());
                Task itemToWrite = finalItem.newBuilder()
                        .meta(metaBuilder
                                .timestamp(metaTimestampBuilder
                                        .createdAt(timestamp)
                                        .lastModifiedAt(timestamp)
                                        .build())
                                .build())
                        .images(extractedImages)
                        .teaserText(teaserText)
                        .build();

                Task dbResult = null;
                // Creates the row under the related ooi id from getFor(), storing both the full
                // JSON and the snippet JSON; a null return leaves dbResult null and no broadcast
                // is sent.
                ObjectNode dbJson = getSyncEngine().create(itemToWrite.getFor().getId(), getDbJson().asJson(itemToWrite), getDbJson().asSnippetJson(itemToWrite), timestamp);
                if (dbJson != null) {
                    dbResult = getDbJson().fromJson(dbJson, Task.class);
                }

                if (dbResult != null) {
                    // Cached ids are refreshed before the create broadcast, so listeners that
                    // react to it read an id list that includes the new task.
                    refreshCachedIds();
                    sendCreateBroadcast(SyncUtils.getLocalId(dbResult), SyncUtils.getBackendId(dbResult));
                }

                return dbResult;
            }
        });
    }

    /**
     * Writes a changed task to the local store; unlike create it does not check for null or assign
     * a missing local id, so it returns null for any task that isSyncable rejects.
     */
    @Override
    public BaseRequest<Task> update(Task item) {
        if (!SyncUtils.isSyncable(item)) {
            return null;
        }

        final Task finalItem = item;
        return getOA().util().block(new Block<Task>() {
            @Override
            public Task get() {
                Meta.Builder metaBuilder = finalItem.getMeta() != null ? finalItem.getMeta().newBuilder() : Meta.builder();
                Timestamp.Builder metaTimestampBuilder = finalItem.getMeta() != null && finalItem.getMeta().getTimestamp() != null
                        ? finalItem.getMeta().getTimestamp().newBuilder()
                        : Timestamp.builder();

                // Only lastModifiedAt is set here; createdAt and teaserText stay as they were on
                // the task given in.
                List<Image> extractedImages = extractSyncableImages(finalItem.getImages(), finalItem.getId());
                Task itemToWrite = finalItem.newBuilder()
                        .images(extractedImages)
                        .meta(metaBuilder
                                .timestamp(metaTimestampBuilder
                                        .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                                        .build())
                                .build())
                        .build();

                Task dbResult = null;
                // The row is found by local id, so updating a task that has no local id cannot
                // match a stored row.
                ObjectNode dbJson = getSyncEngine().update(SyncUtils.getLocalId(itemToWrite), getDbJson().asJson(itemToWrite), getDbJson().asSnippetJson(itemToWrite));
                if (dbJson != null) {
                    dbResult = getDbJson().fromJson(dbJson, Task.class);
                }
                if (dbResult != null) {
                    sendUpdateBroadcast(SyncUtils.getLocalId(dbResult), SyncUtils.getBackendId(dbResult));
                }
                return dbResult;
            }
        });
    }

    /**
     * Creates a chained pager request that loads task snippets for the ids matching the query.
     *
     * @param query the query with the parameters
     * @return a request
     */
    public PageableRequest<TaskSnippet> loadTaskSnippets(final TasksRepositoryQuery query) {
        // Same as the two-argument overload with null caching options.
        return loadTaskSnippets(query, null);
    }

    /**
     * Creates a chained pager request that loads tasks for the ids matching the query.
     *
     * @param query the query with the parameters
     * @return a request
     */
    public PageableRequest<Task> loadTasks(final TasksRepositoryQuery query) {
        // Same as the two-argument overload with null caching options.
        return loadTasks(query, null);
    }

    /**
     * Creates a chained pager request that loads task snippets for the ids matching the query.
     *
     * @param query the query with the parameters
     * @return a request
     */
    public PageableRequest<TaskSnippet> loadTaskSnippets(final TasksRepositoryQuery query, final CachingOptions cachingOptions) {
        // The pager first asks the id provider for a block of matching ids by offset and count,
        // then gives each page of ids to the data provider to load snippets; query.mCount is
        // passed as the count argument of the chained request.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                new Pager.DataProvider<TaskSnippet>() {
                    @Override
                    public BaseRequest<List<TaskSnippet>> provideRequest(List<String> pageIds) {
                        return getOA().contents().loadTaskSnippets(pageIds, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int offset, int count) {
                        // Each id page derives a new block query from the original query, so the
                        // query object itself is never changed across pages.
                        return loadIds(query.newBlockQuery(offset, count), cachingOptions);
                    }
                });
    }

    /**
     * Creates a chained pager request that loads tasks for the ids matching the query.
     *
     * @param query the query with the parameters
     * @return a request
     */
    public PageableRequest<Task> loadTasks(final TasksRepositoryQuery query, final CachingOptions cachingOptions) {
        // Works like loadTaskSnippets but the data provider loads full tasks for each page of ids.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                new Pager.DataProvider<Task>() {
                    @Override
                    public BaseRequest<List<Task>> provideRequest(List<String> pageIds) {
                        return getOA().contents().loadTasks(pageIds, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int offset, int count) {
                        return loadIds(query.newBlockQuery(offset, count), cachingOptions);
                    }
                });
    }

    /**
     * The app resource flag is checked first, so when task sync is disabled the superclass
     * conditions are not evaluated at all.
     */
    @Override
    protected boolean syncShouldStart(SyncTrigger trigger) {
        return getOA().getContext().getResources().getBoolean(AppResources.BoolResources.SYNC_TASKS_ENABLED) &&
                super.syncShouldStart(trigger);
    }

    /**
     * Loads every task id from the backend together with its last modified time, for the sync
     * engine to compare with local rows.
     */
    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        CommunityResult<IdListAnswer> idsResult = getOA().cms().communityAddon().loadTaskIds().sync();
        if (idsResult != null && idsResult.getData() != null) {
            IdListAnswer loadedData = idsResult.getData();
            List<ResultIdObject> resultIds = new ArrayList<>();
            for (IdObject idObject : loadedData.getContents()) {
                String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
                // Ids without a timestamp get a fixed placeholder, so every ResultIdObject carries
                // a non-null value that never equals a real timestamp.
                if (lastModifiedAt == null) {
                    lastModifiedAt = "missing_timestamp";
                }
                resultIds.add(new ResultIdObject(idObject.getId(), lastModifiedAt));
            }
            Log.d(getType().mIdentifier, "fetchAllIds(): loaded " + resultIds.size() + " ids");
            return new SyncData<>(resultIds, null);
        } else if (idsResult != null && idsResult.getError() != null && idsResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    /**
     * Loads full tasks for the given backend ids and turns each into a ResultObject with its id,
     * full JSON, snippet JSON and meta lastModifiedAt.
     */
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> itemIdsToLoad) {
        CommunityResult<List<Task>> loadResult = getOA().cms().communityAddon().loadTasks(itemIdsToLoad).sync();

        if (loadResult != null && loadResult.getData() != null) {
            List<ResultObject> resultObjects = new ArrayList<>();
            for (Task task : loadResult.getData()) {
                resultObjects.add(new ResultObject(task.getId(), getDbJson().asJson(task), getDbJson().asSnippetJson(task), SyncUtils.getMetaLastModifiedAt(task)));
            }
            Log.d(getType().mIdentifier, "fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids");
            return new SyncData<>(resultObjects, null);
        } else if (loadResult != null && loadResult.getError() != null && loadResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    /**
     * Deletes a task on the backend by its backend id; success needs the result data to be
     * Boolean.TRUE, so a false answer is reported as NETWORK_ERROR.
     */
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String backendId, ObjectNode jsonToDelete) {
        CommunityResult<Boolean> deleteResult = getOA().cms().communityAddon().deleteTask(backendId).sync();

        if (deleteResult != null && deleteResult.getData() != null && deleteResult.getData()) {
            // The local JSON of the deleted task, when given, is parsed only to find its related
            // ooi, whose cached data is then invalidated.
            if (jsonToDelete != null) {
                Task deletedTask = getDbJson().fromJson(jsonToDelete, Task.class);
                if (deletedTask != null) {
                    invalidateCachedObjects(deletedTask);
                }
            }
            Log.d(getType().mIdentifier, "deleteObjectOnServer(): successfully deleted " + backendId);
            return new SyncData<>(new DeleteResultObject(backendId, null), null);
        } else if (deleteResult != null && deleteResult.getError() != null && deleteResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "deleteObjectOnServer(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "deleteObjectOnServer(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    /**
     * Uploads a locally created task and returns the server copy to store; tasks that cannot be
     * parsed or are not syncable give CONTINUE_WITH_OBJECT_ERROR without any network call.
     */
    @Override
    protected SyncData<ResultObject> createObjectOnServer(ObjectNode jsonToCreate, String backendIdToDelete) {
        Task item = getDbJson().fromJson(jsonToCreate, Task.class);

        if (item == null || !SyncUtils.isSyncable(item)) {
            Log.e(getType().mIdentifier, "createObjectOnServer(): " + "task is not valid: " + jsonToCreate.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        final String relatedOoiLocalId = item.getFor().getId();
        final List<String> ooiLocalIds = CollectionUtils.wrap(relatedOoiLocalId);
        final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());

        // Check if the 'for' object is already synced
        final List<String> ooiBackendIds = repositoryManager.mapLocalIdsToBackendIdsOrFail(ooiLocalIds);
        if (ooiBackendIds == null || ooiBackendIds.size() != 1) {
            Log.e(getType().mIdentifier, "createObjectOnServer(): related ooi is not synced yet - skipping task upload");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Images are split into those the backend already knows and the rest; removeAll compares
        // with equals, so for example three images with two known leave one image in
        // localOnlyImages.
        List<Image> backendOnlyImages = extractBackendImages(item.getImages());
        List<Image> localOnlyImages = new ArrayList<>(item.getImages());
        localOnlyImages.removeAll(backendOnlyImages);

        // A primary image without a backend id is not uploaded and is restored locally afterwards
        IdObject primaryImage = item.getPrimaryImage();
        boolean primaryMovedToIsPartOf = false;
        // A primary image whose backend id is null or still has the local id form counts as not
        // uploaded.
        if (primaryImage != null && (SyncUtils.getObjectBackendId(primaryImage) == null || SyncUtils.isLocalId(SyncUtils.getObjectBackendId(primaryImage)))) {
            primaryMovedToIsPartOf = true;
        }

        Meta.Builder metaBuilder = item.getMeta() != null ? item.getMeta().newBuilder() : Meta.builder();
        // The task's local id is put into meta externalInfo of the uploaded object.
        metaBuilder.externalInfo(IdObject.builder()
                .id(SyncUtils.getLocalId(item))
                .build());
        Meta finalMeta = metaBuilder.build();

        // Local id and id are cleared so the upload is a new object, only backend images are sent,
        // and the related ooi id is swapped for its backend id.
        Task objectToUpload = item.newBuilder()
                .set("localId", null)
                .id(null)
                .images(backendOnlyImages)
                .primaryImage(primaryMovedToIsPartOf ? null : primaryImage)
                .meta(finalMeta)
                .forOoi(item.getFor().newBuilder()
                        .id(CollectionUtils.unwrap(ooiBackendIds))
                        .build())
                .build();

        ObjectNode jsonToUpload = SyncUtils.asUploadJson(objectToUpload);
        CommunityResult<SyncAnswer<Task>> createResult = getOA().cms().communityAddon().createTask(jsonToUpload).sync();

        if (createResult != null && createResult.getData() != null && createResult.getData().getObject() != null) {
            Log.d(getType().mIdentifier, "createObjectOnServer(): successfully created");
            Task createdTask = createResult.getData().getObject();

            // The server images come first and local-only images are appended after them, so
            // images not yet uploaded stay on the stored task.
            List<Image> finalImages = new ArrayList<>(createdTask.getImages());
            finalImages.addAll(localOnlyImages);

            Task finalItem = createdTask.newBuilder()
                    .images(finalImages)
                    .primaryImage(primaryMovedToIsPartOf ? primaryImage : createdTask.getPrimaryImage())
                    .build();
            // Caches of the related ooi are invalidated so its related task list is reloaded to
            // include the new task.
            invalidateCachedObjects(finalItem);
            return new SyncData<>(new ResultObject(finalItem.getId(), getDbJson().asJson(finalItem), getDbJson().asSnippetJson(finalItem), SyncUtils.getMetaLastModifiedAt(finalItem)), null);
        } else if (createResult != null && createResult.getError() != null) {
            SyncError errorType = createResult.getError() == CommunityResult.Error.NOT_LOGGED_IN
                    ? SyncError.NOT_LOGGED_IN
                    : SyncError.UNKNOWN_ERROR;
            Log.e(getType().mIdentifier, "createObjectOnServer(): session error: " + errorType.name());
            return new SyncData<>(null, errorType);
        } else if (createResult != null && createResult.getData() != null && createResult.getData().getErrors() != null) {
            Log.e(getType().mIdentifier, "createObjectOnServer(): api error: " + Arrays.toString(createResult.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        } else {
            Log.e(getType().mIdentifier, "createObjectOnServer(): network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    /**
     * Uploads local changes to an existing backend task and returns the server copy to store;
     * parsing, the related ooi check and the image split match createObjectOnServer.
     */
    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String backendIdToUpdate, ObjectNode jsonToUpdate, List<SyncPatch> syncPatches, String backendIdToDelete) {
        Task item = getDbJson().fromJson(jsonToUpdate, Task.class);

        if (item == null || !SyncUtils.isSyncable(item)) {
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + backendIdToUpdate + "): " + "task is not valid: " + jsonToUpdate.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        final String relatedOoiLocalId = item.getFor().getId();
        final List<String> ooiLocalIds = CollectionUtils.wrap(relatedOoiLocalId);
        final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());

        // Check if the 'for' object is already synced
        final List<String> ooiBackendIds = repositoryManager.mapLocalIdsToBackendIdsOrFail(ooiLocalIds);
        if (ooiBackendIds == null || ooiBackendIds.size() != 1) {
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + backendIdToUpdate + "): related ooi is not synced yet - skipping task upload");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        List<Image> backendOnlyImages = extractBackendImages(item.getImages());
        List<Image> localOnlyImages = new ArrayList<>(item.getImages());
        localOnlyImages.removeAll(backendOnlyImages);

        // A primary image without a backend id is not uploaded and is restored locally afterwards
        IdObject primaryImage = item.getPrimaryImage();
        boolean primaryMovedToIsPartOf = false;
        if (primaryImage != null && (SyncUtils.getObjectBackendId(primaryImage) == null || SyncUtils.isLocalId(SyncUtils.getObjectBackendId(primaryImage)))) {
            primaryMovedToIsPartOf = true;
        }

        Meta.Builder metaBuilder = item.getMeta() != null ? item.getMeta().newBuilder() : Meta.builder();
        // Unlike create, externalInfo is cleared in the uploaded meta, and the task id is kept so
        // the server updates the existing object.
        Meta finalMeta = metaBuilder.externalInfo(null).build();

        Task objectToUpload = item.newBuilder()
                .set("localId", null)
                .images(backendOnlyImages)
                .primaryImage(primaryMovedToIsPartOf ? null : primaryImage)
                .meta(finalMeta)
                .forOoi(item.getFor().newBuilder()
                        .id(CollectionUtils.unwrap(ooiBackendIds))
                        .build())
                .build();
        ObjectNode jsonToUpload = SyncUtils.asUploadJson(objectToUpload);
        // The backend task is addressed by backendIdToUpdate, not by the id inside the uploaded
        // JSON.
        CommunityResult<SyncAnswer<Task>> updateResult = getOA().cms().communityAddon().updateTask(backendIdToUpdate, jsonToUpload).sync();

        if (updateResult != null && updateResult.getData() != null && updateResult.getData().getObject() != null) {
            Log.d(getType().mIdentifier, "updateObjectOnServer(id=" + backendIdToUpdate + "): successfully created");
            Task updatedTask = updateResult.getData().getObject();

            // As in create, local-only images are appended to the server images and a held-back
            // primary image is restored before the result is stored.
            List<Image> finalImages = new ArrayList<>(updatedTask.getImages());
            finalImages.addAll(localOnlyImages);

            Task finalItem = updatedTask.newBuilder()
                    .images(finalImages)
                    .primaryImage(primaryMovedToIsPartOf ? primaryImage : updatedTask.getPrimaryImage())
                    .build();
            invalidateCachedObjects(finalItem);
            ResultObject resultObject = new ResultObject(
                    finalItem.getId(),
                    getDbJson().asJson(finalItem),
                    getDbJson().asSnippetJson(finalItem),
                    SyncUtils.getMetaLastModifiedAt(finalItem));
            return new SyncData<>(resultObject, null);
        } else if (updateResult != null && updateResult.getError() != null) {
            // Error handling follows the same order as createObjectOnServer: session error, then
            // API errors, then network error.
            SyncError errorType = updateResult.getError() == CommunityResult.Error.NOT_LOGGED_IN
                    ? SyncError.NOT_LOGGED_IN
                    : SyncError.UNKNOWN_ERROR;
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + backendIdToUpdate + "): session error: " + errorType.name());
            return new SyncData<>(null, errorType);
        } else if (updateResult != null && updateResult.getData() != null && updateResult.getData().getErrors() != null) {
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + backendIdToUpdate + "): api error: " + Arrays.toString(updateResult.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        } else {
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + backendIdToUpdate + "): network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    /**
     * Invalidates the cached related ooi and its cached related task ids.
     */
    private void invalidateCachedObjects(Task item) {
        getOA().communityX().synchronization().invalidateCachedOoi(item.getFor().getId()).sync();
        getOA().communityX().synchronization().invalidateCachedOoiWithType(item.getFor().getId(), item.getFor().getType()).sync();
        getOA().communityX().synchronization().invalidateCachedRelatedContentIds(
                item.getFor().getId(),
                RelatedQuery.builder()
                        .id(item.getFor().getId())
                        .type(RelatedQuery.Type.TASKS)
                        .sortBy(RelatedQuery.SortBy.CREATED_AT)
                        .build()
        ).sync();
    }

    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String tagId, List<ObjectNode> items) {
        return null;
    }
}
