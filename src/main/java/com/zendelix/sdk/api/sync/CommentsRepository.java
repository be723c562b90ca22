/*
 * Keeps user comments, each attached to a related object by id, in step between a local
 * sync-engine store and the community backend. Local edits go through newItem, create and update,
 * which stamp ids and timestamps, hand full and snippet JSON to the sync engine, and then
 * broadcast the change. The engine calls back into the protected fetch, create, update and delete
 * methods; each runs a blocking community call and maps the result onto SyncData with either a
 * payload or a SyncError. Uploads first need the related object's id to resolve to a backend id.
 * Images and a primary image that are not yet on the backend are held out of the upload and merged
 * back into the stored result.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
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
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.Pair;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Repository for Type.COMMENTS; getSyncEngine, getDbJson, getOA and the broadcast and id-cache
 * helpers used below are not declared here, so they come from the Repository side.
 */
public class CommentsRepository extends Repository<Comment> {

    /**
     * Bundle keys read by newItem: the related type and the label are read as Serializable, the
     * assessment as a double and the experienced-at time as a long.
     */
    public static final String ARG_RELATED_OOI_ID = "relatedOoiId";
    public static final String ARG_RELATED_OOI_TITLE = "relatedOoiTitle";
    public static final String ARG_RELATED_OOI_TYPE = "relatedOoiType";
    public static final String ARG_ASSESSMENT = "assessment";
    public static final String ARG_TEXT = "text";
    public static final String ARG_EXPERIENCED_AT = "experiencedAt";
    public static final String ARG_LABEL = "label";

    public CommentsRepository(@NonNull OAX oa) {
        super(oa, Type.COMMENTS);
    }

    @Override
    @NonNull
    public Comment newItem(@Nullable Bundle arguments) {
        // Every read is guarded against a null bundle, so newItem(null) yields a comment with only
        // the generated ids and empty texts.
        String relatedOoiId = (arguments != null) ? arguments.getString(ARG_RELATED_OOI_ID) : null;
        String relatedOoiTitle = (arguments != null) ? arguments.getString(ARG_RELATED_OOI_TITLE) : null;
        OoiType relatedOoiType = (arguments != null) ? (OoiType) arguments.getSerializable(ARG_RELATED_OOI_TYPE) : null;

        // A RelatedOoi is built only when both id and type are present; the title may still be
        // null. Missing either one leaves the comment without a related object, and create and
        // update need one.
        RelatedOoi relatedOoi = (relatedOoiId != null && relatedOoiType != null) ?
                RelatedOoi.builder()
                          .title(relatedOoiTitle)
                          .type(relatedOoiType)
                          .id(relatedOoiId)
                          .build() : null;

        // NaN marks "no assessment" because a primitive double cannot be null. A bundle without
        // the key gives NaN and then assessment(null); a bundle holding 4.0 gives 4.0.
        double assessment = Double.NaN;
        if (arguments != null) {
            assessment = arguments.getDouble(ARG_ASSESSMENT, Double.NaN);
        }

        String text = (arguments != null) ? arguments.getString(ARG_TEXT) : null;
        // -1 marks "no experienced-at time", so a stored value of exactly -1 is also read as
        // absent and experiencedAt stays null.
        long timestamp = -1L;
        if (arguments != null) {
            timestamp = arguments.getLong(ARG_EXPERIENCED_AT, -1L);
        }

        Label label = (arguments != null) ? (Label) arguments.getSerializable(ARG_LABEL) : null;

        // The same generated id becomes both the id and the "localId" field, so the new comment
        // can be found locally before any backend id exists.
        String localId = getSyncEngine().generateId();
        // The comment's title is copied from the related object, and the text fills both the long
        // text and the teaser text.
        return Comment.builder()
                      .id(localId)
                      .set("localId", localId)
                      .title((relatedOoi != null) ? relatedOoi.getTitle() : null)
                      .forOoi(relatedOoi)
                      .assessment(Double.isNaN(assessment) ? null : assessment)
                      .addLabel(label)
                      .experiencedAt((timestamp != -1L) ? TimestampUtils.iso8601Timestamp(timestamp) : null)
                      .texts(Texts.builder()
                                  .longText(text)
                                  .build())
                      .teaserText(text)
                      .build();
    }

    /**
     * Returns null for a null or non-syncable item. Otherwise it returns the request that
     * getOA().util().block builds around the local create.
     */
    @Override
    @Nullable
    public BaseRequest<Comment> create(@Nullable Comment item) {
        if (item == null) {
            return null;
        }

        // A missing or empty local id is replaced by a fresh one. The item is rebuilt through its
        // builder, not changed field by field.
        if (SyncUtils.getLocalId(item) == null || SyncUtils.getLocalId(item).isEmpty()) {
            item = item.newBuilder()
                       .set("localId", getSyncEngine().generateId())
                       .build();
        }

        // item is reassigned above, so it is not effectively final; this final copy is what the
        // anonymous Block may capture.
        final Comment item2 = item;
        if (SyncUtils.isSyncable(item2)) {
            return getOA().util().block(new Block<Comment>() {
                @Nullable
                @Override
                public Comment get() {
                    // Reusing the existing meta and timestamp builders keeps their other fields;
                    // only createdAt and lastModifiedAt are overwritten below.
                    Meta.Builder metaBuilder = (item2.getMeta() != null) ? item2.getMeta().newBuilder() : Meta.builder();
                    Timestamp.Builder timeBuilder = (item2.getMeta() != null && item2.getMeta().getTimestamp() != null) ?
                            item2.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

                    String longtext = (item2.getTexts() != null) ? item2.getTexts().getLong() : null;
                    // One instant serves as createdAt, as lastModifiedAt and as the creation time
                    // passed to the sync engine, so all three agree.
                    String createdAt = TimestampUtils.iso8601Timestamp();
                    // The image list is replaced by what extractSyncableImages returns for these
                    // images and this comment's id.
                    List<Image> images = extractSyncableImages(item2.getImages(), item2.getId());
                    // The teaser text is reset to the long text, keeping the two in step even if
                    // the caller changed only one.
                    Comment newItem = item2.newBuilder()
                                           .meta(metaBuilder.timestamp(timeBuilder.createdAt(createdAt)
                                                                                  .lastModifiedAt(createdAt)
                                                                                  .build())
                                                            .build())
                                           .images(images)
                                           .teaserText(longtext)
                                           .build();

                    // The sync engine stores the full JSON and the snippet JSON under the related
                    // object's id. getFor() must be non-null here, which newItem only guarantees
                    // when id and type were given.
                    @Nullable ObjectNode createdNode = getSyncEngine().create(
                            newItem.getFor().getId(),
                            getDbJson().asJson(newItem),
                            getDbJson().asSnippetJson(newItem),
                            createdAt);

                    // A null node from the engine gives a null result, with no id refresh and no
                    // broadcast.
                    @Nullable Comment createdItem = createdNode != null ? getDbJson().fromJson(createdNode, Comment.class) : null;
                    if (createdItem != null) {
                        // Only on success is the cached id list refreshed, and only then is a
                        // create broadcast sent with the stored item's local and backend ids.
                        refreshCachedIds();
                        sendCreateBroadcast(SyncUtils.getLocalId(createdItem),
                                SyncUtils.getBackendId(createdItem));
                    }

                    return createdItem;
                }
            });
        }

        return null;
    }

    /**
     * Same flow as create, except that the item is not null-checked or given a local id, createdAt
     * is left as is, and the engine update is keyed by the local id.
     */
    @Nullable
    @Override
    public BaseRequest<Comment> update(Comment item) {
        if (SyncUtils.isSyncable(item)) {
            return getOA().util().block(new Block<Comment>() {
                @Nullable
                @Override
                public Comment get() {
                    // The existing meta and timestamp are carried over so createdAt survives; only
                    // lastModifiedAt is set to now.
                    Meta.Builder metaBuilder = (item.getMeta() != null) ? item.getMeta().newBuilder() : Meta.builder();
                    Timestamp.Builder timeBuilder = (item.getMeta() != null && item.getMeta().getTimestamp() != null) ?
                            item.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

                    List<Image> images = extractSyncableImages(item.getImages(), item.getId());
                    Comment newItem = item.newBuilder()
                                          .images(images)
                                          .meta(metaBuilder.timestamp(timeBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp(
                                                  )).build())
                                                           .build())
                                          .build();

                    // The update goes to the engine by local id, so the item must already hold the
                    // "localId" that create or newItem set.
                    @Nullable ObjectNode updatedNode = getSyncEngine().update(
                            SyncUtils.getLocalId(newItem),
                            getDbJson().asJson(newItem),
                            getDbJson().asSnippetJson(newItem));

                    // Unlike create, a successful update does not refresh the cached id list; it
                    // only sends an update broadcast.
                    @Nullable Comment updatedItem = updatedNode != null ? getDbJson().fromJson(updatedNode, Comment.class) : null;
                    if (updatedItem != null) {
                        sendUpdateBroadcast(SyncUtils.getLocalId(updatedItem),
                                SyncUtils.getBackendId(updatedItem));
                    }

                    return updatedItem;
                }
            });
        }

        return null;
    }

    /**
     * Loads comment snippets matching the given query.
     *
     * @param query The comment query
     * @return The result request
     */
    public PageableRequest<CommentSnippet> loadCommentSnippets(@NonNull final CommentsRepositoryQuery query) {
        // No caching options are passed on, so the overload below gets null for both of its
        // stages.
        return loadCommentSnippets(query, null);
    }

    /**
     * Loads comments matching the given query.
     *
     * @param query The comment query
     * @return The result request
     */
    public PageableRequest<Comment> loadComments(@NonNull final CommentsRepositoryQuery query) {
        // No caching options are passed on, so the overload below gets null for both of its
        // stages.
        return loadComments(query, null);
    }

    /**
     * Refer to the corresponding method for details.
     *
     * @see #loadCommentSnippets(CommentsRepositoryQuery)
     */
    public PageableRequest<CommentSnippet> loadCommentSnippets(@NonNull final CommentsRepositoryQuery query,
                                                               @Nullable final CachingOptions cachingOptions) {
        // Two-stage paging with query.mCount as the count: the IdProvider turns each offset/limit
        // window into a block query for loadIds, and the DataProvider loads snippets for the ids
        // of that page. Both stages share the same caching options.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                new Pager.DataProvider<CommentSnippet>() {
                    @Override
                    public BaseRequest<List<CommentSnippet>> provideRequest(List<String> ids) {
                        return getOA().contents().loadCommentSnippets(ids, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int offset,
                                                                      int limit) {
                        return loadIds(query.newBlockQuery(offset, limit), cachingOptions);
                    }
                });
    }

    /**
     * Refer to the corresponding method for details.
     *
     * @see #loadComments(CommentsRepositoryQuery)
     */
    public PageableRequest<Comment> loadComments(@NonNull final CommentsRepositoryQuery query,
                                                 @Nullable final CachingOptions cachingOptions) {
        // Same two-stage paging as loadCommentSnippets, but the data stage loads full Comment
        // objects for each page of ids.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                new Pager.DataProvider<Comment>() {
                    @Override
                    public BaseRequest<List<Comment>> provideRequest(List<String> ids) {
                        return getOA().contents().loadComments(ids, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int offset,
                                                                      int limit) {
                        return loadIds(query.newBlockQuery(offset, limit), cachingOptions);
                    }
                });
    }

    /**
     * Finds the backend id and assessment of a stored comment on the given object whose assessment
     * is above zero. For example, a stored comment on that object with assessment 3.5 and a
     * backend id gives the pair of that id and 3.5. A comment with assessment 0, or one without a
     * backend id, gives null. If several rows match, the first row returned is used.
     */
    @Nullable
    public Pair<String, Double> getAssessmentFor(@NonNull String localId) {
        System.currentTimeMillis();

        // The object id may still be local, so it is first mapped through RepositoryManager;
        // stored comments point at whichever id their json.for.id holds.
        Map<String, String> mappedLocalIds = RepositoryManager.instance(getOA().getContext())
                                                              .mapLocalIdsToBackendIds(CollectionUtils.wrap(localId));

        String mapped = mappedLocalIds != null ? mappedLocalIds.get(localId) : null;

        // If the id can't get resolved we use the original one and try our luck
        localId = (mapped != null) ? mapped : localId;

        // Only the assessment (as a double) and the backendId (as a string) are read from each
        // matching row.
        Set<String> selectedFields = new HashSet<>();
        selectedFields.add("json.assessment");

        // Rows must reference the resolved object id and have an assessment strictly above 0.0.
        Map<String, String> equals = new HashMap<>();
        equals.put("json.for.id", localId);

        Map<String, Double> greater = new HashMap<>();
        greater.put("json.assessment", 0.0);

        SyncEngineObjectStoreQuery query = SyncEngineObjectStoreQuery.builder()
                                                                     .selectedStringProperties(CollectionUtils.wrapInSet("backendId"))
                                                                     .selectedDoubleProperties(selectedFields)
                                                                     .equalStringProperties(equals)
                                                                     .greaterThanDoubleProperties(greater)
                                                                     .build();

        List<SyncEngineObjectStoreQueryResult> result = getSyncEngine().query(query);

        System.currentTimeMillis();

        // Both values come from the first row only; a null or empty result leaves both null, and
        // the return below then gives null.
        String backendId = (result != null && !result.isEmpty()) ? result.get(0).getString("backendId") : null;
        Double assessment = (result != null && !result.isEmpty()) ? result.get(0).getDouble("json.assessment") : null;

        // The > 0.0 check repeats the query's filter, so a row that somehow carries 0 or less
        // still yields null.
        return (backendId != null && assessment != null && assessment > 0.0) ? new Pair<>(backendId, assessment) : null;
    }

    // Repository overrides

    @NonNull
    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // Loads every comment id in one blocking call and pairs each id with its last-modified
        // time for the engine's change detection.
        CommunityResult<IdListAnswer> idListResult = getOA().communityX().synchronization()
                                                            .loadCommentIds().sync();

        // Result mapping: data present means success, a NOT_LOGGED_IN error maps to NOT_LOGGED_IN,
        // and anything else, including a null result or any other error code, maps to
        // NETWORK_ERROR.
        if (idListResult != null && idListResult.getData() != null) {
            IdListAnswer answer = idListResult.getData();
            List<ResultIdObject> resultObjects = new ArrayList<>();

            for (IdObject idObject : answer.getContents()) {
                // Ids without a last-modified time get the fixed "missing_timestamp" marker rather
                // than null, so every ResultIdObject carries a value.
                String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
                resultObjects.add(
                        new ResultIdObject(idObject.getId(),
                                (lastModifiedAt != null) ? lastModifiedAt : "missing_timestamp"));
            }

            Log.d(getType().mIdentifier, "fetchAllIds(): loaded " + resultObjects.size() + " ids");
            return new SyncData<>(resultObjects, null);
        }
        else if (idListResult != null && idListResult.getError() != null &&
                idListResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }
        else {
            Log.e(getType().mIdentifier, "fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(@Nullable List<String> ids) {
        // ids is passed through as given, null included. Each returned comment becomes a
        // ResultObject holding its id, full JSON, snippet JSON and meta last-modified time.
        CommunityResult<List<Comment>> objectsResult = getOA().communityX().synchronization()
                                                              .loadComments(ids).sync();

        // Same three-way result mapping as fetchAllIds.
        if (objectsResult != null && objectsResult.getData() != null) {
            List<Comment> comments = objectsResult.getData();
            List<ResultObject> resultObjects = new ArrayList<>();
            for (Comment comment : comments) {
                resultObjects.add(
                        new ResultObject(comment.getId(),
                                getDbJson().asJson(comment),
                                getDbJson().asSnippetJson(comment),
                                SyncUtils.getMetaLastModifiedAt(comment)));
            }

            Log.d(getType().mIdentifier, "fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids");
            return new SyncData<>(resultObjects, null);
        }
        else if (objectsResult != null && objectsResult.getError() != null &&
                objectsResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }
        else {
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String backendId,
                                                                @Nullable ObjectNode client) {
        // Deletes by backend id in one blocking call. Only a data value of Boolean true counts as
        // success.
        CommunityResult<Boolean> deleteResult = getOA().communityX().synchronization().deleteComment(backendId).sync();

        // A false or null data value with no NOT_LOGGED_IN error falls through to NETWORK_ERROR.
        if (deleteResult != null && deleteResult.getData() != null && deleteResult.getData()) {
            // When the client copy is given, the caches tied to its related object are dropped so
            // the deleted comment stops showing there.
            Comment oldObject = (client != null) ? getDbJson().fromJson(client, Comment.class) : null;
            if (oldObject != null) {
                invalidateCachedObjects(oldObject);
            }

            Log.d(getType().mIdentifier, "deleteObjectOnServer(): successfully deleted " + backendId);
            return new SyncData<>(new DeleteResultObject(backendId, null), null);
        }
        else if (deleteResult != null && deleteResult.getError() != null &&
                deleteResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "deleteObjectOnServer(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }
        else {
            Log.e(getType().mIdentifier, "deleteObjectOnServer(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode object,
                                                          @NonNull String snippet) {
        // Rejects a comment that does not parse or is not syncable with
        // CONTINUE_WITH_OBJECT_ERROR, before any network call.
        Comment objectToCreate = getDbJson().fromJson(object, Comment.class);
        if (objectToCreate == null || !SyncUtils.isSyncable(objectToCreate)) {
            Log.e(getType().mIdentifier, "createObjectOnServer(): comment is not valid: " + object.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // The related object's id must map to exactly one backend id. A comment on an object that
        // exists only locally is skipped with CONTINUE_WITH_OBJECT_ERROR until that object has a
        // backend id.
        List<String> checkedRelatedOoiIds = RepositoryManager.instance(getOA().getContext())
                                                             .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(objectToCreate.getFor().getId()));
        if (checkedRelatedOoiIds == null || checkedRelatedOoiIds.size() != 1) {
            Log.e(getType().mIdentifier, "createObjectOnServer(): related ooi is not synced yet - skipping comment upload");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Only the images that extractBackendImages returns are uploaded; oldImages keeps the
        // rest, matched by equals. If it returns [A] from [A, B], then oldImages is [B].
        List<Image> uploadedImages = extractBackendImages(
                objectToCreate.getImages());

        List<Image> oldImages = new ArrayList<>(objectToCreate.getImages());
        oldImages.removeAll(uploadedImages);

        // A primary image whose backend id is missing or still local is held back: it is sent as
        // null and restored on the stored result.
        boolean usePrimaryImage = false;
        IdObject primaryImage = objectToCreate.getPrimaryImage();
        if (primaryImage != null && (SyncUtils.getObjectBackendId(primaryImage) == null || SyncUtils.isLocalId(
                SyncUtils.getObjectBackendId(primaryImage)))) {
            usePrimaryImage = true;
        }
        // id and localId are cleared for the upload, the related id is replaced by its backend id,
        // and the local id goes into meta.externalInfo. The argument
        // SyncUtils.getLocalId(objectToCreate) is evaluated before build(), so it still reads the
        // local id from the unmodified object.
        objectToCreate = objectToCreate.newBuilder()
                                       .id(null)
                                       .set("localId", null)
                                       .images(uploadedImages)
                                       .primaryImage(usePrimaryImage ? null : primaryImage)
                                       .forOoi(objectToCreate.getFor()
                                                             .newBuilder()
                                                             .id(CollectionUtils.unwrap(checkedRelatedOoiIds))
                                                             .build())
                                       .meta(((objectToCreate.getMeta() != null) ?
                                               objectToCreate.getMeta().newBuilder() :
                                               Meta.builder()).externalInfo(IdObject.builder()
                                                                                    .id(SyncUtils.getLocalId(
                                                                                            objectToCreate))
                                                                                    .build())
                                               .build())
                                       .build();

        ObjectNode uploadObject = SyncUtils.asUploadJson(objectToCreate);
        CommunityResult<SyncAnswer<Comment>> result = getOA().communityX().synchronization()
                                                             .createComment(uploadObject)
                                                             .sync();

        // Success needs a returned object. The server's images come first and the held-back local
        // images are appended; the primary image is restored if it was held back.
        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            Log.d(getType().mIdentifier, "createObjectOnServer(): successfully created");

            Comment newValue = result.getData().getObject();
            List<Image> mergedImages = new ArrayList<>(newValue.getImages());
            mergedImages.addAll(oldImages);
            Comment mergedValue = newValue.newBuilder()
                                          .images(mergedImages)
                                          .primaryImage(usePrimaryImage ? primaryImage : newValue.getPrimaryImage())
                                          .build();

            // Caches are invalidated with the merged value, whose related id is the backend id
            // sent in the upload.
            invalidateCachedObjects(mergedValue);

            // The engine receives the server-assigned id together with the merged JSON, so the
            // local images stay in the stored copy.
            return new SyncData<>(new ResultObject(mergedValue.getId(),
                                                   getDbJson().asJson(mergedValue),
                                                   getDbJson().asSnippetJson(mergedValue),
                                                   SyncUtils.getMetaLastModifiedAt(mergedValue)),
                                  null);
        }
        else if (result != null && result.getError() != null) {
            // A result-level error is checked before the answer's own error list: NOT_LOGGED_IN
            // maps to NOT_LOGGED_IN and every other error code to UNKNOWN_ERROR.
            SyncError sessionError = (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;

            Log.e(getType().mIdentifier, "createObjectOnServer(): session error: " + sessionError.name());
            return new SyncData<>(null, sessionError);
        }
        else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            Log.e(getType().mIdentifier, "createObjectOnServer(): api error: " +
                    Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));

            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }
        else {
            // Also reached when the result is null, or when the answer has neither an object nor
            // an error list.
            Log.e(getType().mIdentifier, "createObjectOnServer(): network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<ResultObject> updateObjectOnServer(@NonNull String backendId,
                                                          @NonNull ObjectNode object,
                                                          @NonNull List<SyncPatch> patches,
                                                          @NonNull String snippet) {
        // Mirrors createObjectOnServer, except that the backend id is passed to updateComment
        // separately and the comment keeps its id.
        Comment objectToUpdate = getDbJson().fromJson(object, Comment.class);
        if (objectToUpdate == null || !SyncUtils.isSyncable(objectToUpdate)) {
            Log.e(getType().mIdentifier, "updateObjectOnServer(): comment is not valid: " + object.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // As in create, the related object must map to exactly one backend id, or the comment is
        // skipped with CONTINUE_WITH_OBJECT_ERROR.
        List<String> checkedRelatedOoiIds = RepositoryManager.instance(getOA().getContext())
                                                             .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(objectToUpdate.getFor().getId()));
        if (checkedRelatedOoiIds == null || checkedRelatedOoiIds.size() != 1) {
            Log.e(getType().mIdentifier, "updateObjectOnServer(): related ooi is not synced yet - skipping comment upload");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        List<Image> uploadedImages = extractBackendImages(
                objectToUpdate.getImages());
        List<Image> oldImages = new ArrayList<>(objectToUpdate.getImages());
        oldImages.removeAll(uploadedImages);

        // externalInfo is cleared rather than set, since an existing comment is addressed by
        // backendId and not by its local id.
        Meta metaCleanup = ((objectToUpdate.getMeta() != null) ? objectToUpdate.getMeta().newBuilder() : Meta.builder())
                                                                              .externalInfo(null)
                                                                              .build();

        boolean usePrimaryImage = false;
        IdObject primaryImage = objectToUpdate.getPrimaryImage();
        if (primaryImage != null && (SyncUtils.getObjectBackendId(primaryImage) == null || SyncUtils.isLocalId(
                SyncUtils.getObjectBackendId(primaryImage)))) {
            usePrimaryImage = true;
        }
        // localId is cleared but id is kept, unlike create. Images, primary image and related id
        // are handled the same way as in create.
        objectToUpdate = objectToUpdate.newBuilder()
                                       .set("localId", null)
                                       .images(uploadedImages)
                                       .primaryImage(usePrimaryImage ? null : primaryImage)
                                       .forOoi(objectToUpdate.getFor()
                                                             .newBuilder()
                                                             .id(CollectionUtils.unwrap(checkedRelatedOoiIds))
                                                             .build())
                                       .meta(metaCleanup)
                                       .build();

        ObjectNode uploadObject = SyncUtils.asUploadJson(objectToUpdate);
        CommunityResult<SyncAnswer<Comment>> result = getOA().communityX().synchronization()
                                                             .updateComment(backendId, uploadObject)
                                                             .sync();

        // Same merge as in create: server images first, held-back local images appended, and the
        // primary image restored if it was held back.
        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            Log.d(getType().mIdentifier, "updateObjectOnServer(): successfully created");

            Comment newValue = result.getData().getObject();
            List<Image> mergedImages = new ArrayList<>(newValue.getImages());
            mergedImages.addAll(oldImages);
            Comment mergedValue = newValue.newBuilder()
                                          .images(mergedImages)
                                          .primaryImage(usePrimaryImage ? primaryImage : newValue.getPrimaryImage())
                                          .build();

            invalidateCachedObjects(mergedValue);

            return new SyncData<>(new ResultObject(mergedValue.getId(),
                                                   getDbJson().asJson(mergedValue),
                                                   getDbJson().asSnippetJson(mergedValue),
                                                   SyncUtils.getMetaLastModifiedAt(mergedValue)),
                                  null);
        }
        else if (result != null && result.getError() != null) {
            // Same error order and mapping as createObjectOnServer: result error first, then API
            // errors, then NETWORK_ERROR.
            SyncError sessionError = (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;

            Log.e(getType().mIdentifier, "updateObjectOnServer(): session error: " + sessionError.name());
            return new SyncData<>(null, sessionError);
        }
        else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            Log.e(getType().mIdentifier, "updateObjectOnServer(): api error: " +
                    Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));

            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }
        else {
            Log.e(getType().mIdentifier, "updateObjectOnServer(): network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Nullable
    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, @Nullable String localId, List<ObjectNode> actions) {
        // Nothing to do here
        return null;
    }

    // Private stuff

    private void invalidateCachedObjects(Comment comment) {
        // Drops, by the comment's related object id, the cached object, the cached object with its
        // type, and three related-content id lists. The blocking calls run one after another, and
        // getFor() must be non-null.
        getOA().communityX().synchronization()
               .invalidateCachedOoi(comment.getFor().getId())
               .sync();

        getOA().communityX().synchronization()
               .invalidateCachedOoiWithType(comment.getFor().getId(), comment.getFor().getType())
               .sync();

        // The three related-content lists differ only in type (REVIEWS, QUESTIONS,
        // COMMUNITY_IMAGES). Each is cleared for the CREATED_AT sort only.
        getOA().communityX().synchronization()
               .invalidateCachedRelatedContentIds(comment.getFor().getId(),
                       RelatedQuery.builder()
                                   .id(comment.getFor().getId())
                                   .type(RelatedQuery.Type.REVIEWS)
                                   .sortBy(RelatedQuery.SortBy.CREATED_AT)
                                   .build())
               .sync();

        getOA().communityX().synchronization()
               .invalidateCachedRelatedContentIds(comment.getFor().getId(),
                       RelatedQuery.builder()
                                   .id(comment.getFor().getId())
                                   .type(RelatedQuery.Type.QUESTIONS)
                                   .sortBy(RelatedQuery.SortBy.CREATED_AT)
                                   .build())
               .sync();

        getOA().communityX().synchronization()
               .invalidateCachedRelatedContentIds(comment.getFor().getId(),
                       RelatedQuery.builder()
                                   .id(comment.getFor().getId())
                                   .type(RelatedQuery.Type.COMMUNITY_IMAGES)
                                   .sortBy(RelatedQuery.SortBy.CREATED_AT)
                                   .build())
               .sync();
    }
}
