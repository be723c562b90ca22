/*
 * Keeps conditions both offline and online: new and edited conditions are written to a local sync
 * engine, and the sync hooks later move them to and from the backend. newItem builds a draft with
 * a generated local id. create and update stamp timestamps and filter images before handing full
 * and snippet JSON to the sync engine. The load methods page through server results by fetching a
 * page of ids and then the objects for those ids. The protected fetch, create, update and delete
 * hooks call the community synchronization API, map each outcome onto SyncData carrying either a
 * result or a SyncError, and invalidate parent caches after successful writes, while images and
 * primary images that only have local ids are kept out of uploads and merged back into the
 * server's answer.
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
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Repository for conditions, usable in offline and online mode.
 * <p>
 * Objects created via the SDK carry a generated {@code "localId"},
 * objects from the backend carry the backend id.
 * Build new objects, for example with the {@link #newItem(Bundle coreArguments)} method.
 *
 * @see SyncUtils
 */
public class ConditionsRepository extends Repository<Condition> {

    /**
     * Bundle keys read by newItem; a missing key leaves the matching field null. ARG_PARENT_ID
     * holds a single id string, which newItem wraps into a one-element oois list.
     */
    @NonNull
    public static final String ARG_TITLE = "title";

    @NonNull
    public static final String ARG_TEXT = "text";

    @NonNull
    public static final String ARG_RISK_DESCRIPTION = "riskDescription";

    @NonNull
    public static final String ARG_WEATHER_DESCRIPTION = "weatherDescription";

    @NonNull
    public static final String ARG_DAY_OF_INSPECTION = "dayOfInspection";

    /**
     * Read through BundleUtils.getApiLocation rather than as a string, and stored as the
     * condition's point.
     */
    @NonNull
    public static final String ARG_LOCATION = "location";

    @NonNull
    public static final String ARG_PARENT_ID = "parentIds";

    /**
     * Category ids for conditions; newItem assigns DEFAULT_CATEGORY_ID_CURRENT_CONDITION to every
     * draft, whatever the bundle holds.
     */
    @NonNull
    public static final String DEFAULT_CATEGORY_ID_CLOSURE = "8501";

    @NonNull
    public static final String DEFAULT_CATEGORY_ID_CURRENT_CONDITION = "8502";

    @NonNull
    public static final String DEFAULT_CATEGORY_ID_NOTICE = "8504";

    /**
     * Registers as Type.CONDITIONS; that type's mIdentifier is the log tag used by every sync hook
     * below.
     */
    public ConditionsRepository(@NonNull final OAX oa) {
        super(oa, Type.CONDITIONS);
    }

    /**
     * Creates a new condition with the given content and generates a {@code localId}.
     *
     * @param coreArguments the content of the new {@link Condition}
     */
    @Nullable
    @Override
    public Condition newItem(@Nullable final Bundle coreArguments) {
        // Each read guards against a null bundle, so newItem(null) still returns a condition with
        // id, localId and the default category, while its text fields, point and oois are null.
        final String title = coreArguments != null
                ? coreArguments.getString(ARG_TITLE)
                : null;
        final String text = coreArguments != null
                ? coreArguments.getString(ARG_TEXT)
                : null;
        final String riskDescription = coreArguments != null
                ? coreArguments.getString(ARG_RISK_DESCRIPTION)
                : null;
        final String weatherDescription = coreArguments != null
                ? coreArguments.getString(ARG_WEATHER_DESCRIPTION)
                : null;
        final String dayOfInspection = coreArguments != null
                ? coreArguments.getString(ARG_DAY_OF_INSPECTION)
                : null;
        final ApiLocation location = coreArguments != null
                ? BundleUtils.getApiLocation(coreArguments, ARG_LOCATION)
                : null;
        final String parentId = coreArguments != null
                ? coreArguments.getString(ARG_PARENT_ID)
                : null;
        // One generated id fills both id and the localId property, so a draft is addressed by the
        // same value until it gets a backend id.
        final String localId = getSyncEngine().generateId();

        // The text value goes to both teaserText and texts.longText; the category gets an empty
        // title and the CONDITION ooi type.
        return Condition.builder()
                .id(localId)
                .set("localId", localId)
                .title(title)
                .category(
                        Category.builder()
                                .id(DEFAULT_CATEGORY_ID_CURRENT_CONDITION)
                                .title("")
                                .ooiType(OoiType.CONDITION)
                                .build()
                )
                .teaserText(text)
                .texts(
                        Texts.builder()
                                .longText(text)
                                .riskDescription(riskDescription)
                                .weatherDescription(weatherDescription)
                                .build()
                )
                .dayOfInspection(dayOfInspection)
                .point(location)
                .oois(parentId != null ? Collections.singletonList(IdObject.builder().id(parentId).build()) : null)
                .build();
    }

    /**
     * Creates a new condition within the SDK.
     *
     * @param item the {@link Condition} to create.
     * @return the created {@link Condition}
     */
    @Nullable
    @Override
    public BaseRequest<Condition> create(@Nullable final Condition item) {
        // A null item yields no request at all, not a request that fails later.
        if (item == null) {
            return null;
        }

        // Generate a localId if it does not exist
        final Condition localItem;
        // Items from newItem already carry a localId and are used as they are; items with a null
        // or empty localId get a freshly generated one through newBuilder.
        if (SyncUtils.getLocalId(item) == null || SyncUtils.getLocalId(item).isEmpty()) {
            localItem = item.newBuilder()
                    .set("localId", getSyncEngine().generateId())
                    .build();
        }
        else {
            localItem = item;
        }

        // Items that fail SyncUtils.isSyncable also yield null instead of a request.
        if (SyncUtils.isSyncable(localItem)) {
            // The work inside get() is wrapped into the BaseRequest returned here.
            return getOA().util().block(new Block<Condition>() {
                @Override
                public Condition get() {
                    // Existing meta and timestamp are copied into builders so their other fields
                    // survive; a missing meta or timestamp starts from an empty builder.
                    final Meta.Builder metaBuilder = localItem.getMeta() != null
                        ? localItem.getMeta().newBuilder()
                        : Meta.builder();
                    final Timestamp.Builder timestampBuilder = localItem.getMeta() != null && localItem.getMeta().getTimestamp() != null
                            ? localItem.getMeta().getTimestamp().newBuilder()
                            : Timestamp.builder();

                    // teaserText is replaced by texts.long; when texts is null, teaserText becomes
                    // null even if the item had one set.
                    String teaserText = null;
                    if (localItem.getTexts() != null) {
                        teaserText = localItem.getTexts().getLong();
                    }

                    // One timestamp string is used for createdAt, lastModifiedAt and the sync
                    // engine's create call, so all three match exactly.
                    String now = TimestampUtils.iso8601Timestamp();
                    List<Image> images = extractSyncableImages(localItem.getImages(), localItem.getId());
                    // The prepared copy replaces only images, meta and teaserText; every other
                    // field comes from localItem.
                    final Condition preparedItem = localItem.newBuilder()
                            .images(images)
                            .meta(
                                    metaBuilder
                                            .timestamp(
                                                    timestampBuilder
                                                            .createdAt(now)
                                                            .lastModifiedAt(now)
                                                            .build()
                                            )
                                            .build()
                            )
                            .teaserText(teaserText)
                            .build();

                    // Hand the new condition over to the sync engine, attached to its first parent ooi
                    IdObject firstOoi = preparedItem.getOois() != null && !preparedItem.getOois().isEmpty()
                            ? preparedItem.getOois().get(0)
                            : null;
                    // Only the first parent ooi id is passed as the parent; with no oois the
                    // parent is null. The engine receives both the full JSON and the snippet JSON
                    // of the prepared item.
                    ObjectNode data = getSyncEngine().create(firstOoi != null ? firstOoi.getId() : null, getDbJson().asJson(preparedItem), getDbJson().asSnippetJson(preparedItem), now);
                    // A null engine result means nothing was stored, and skips the cache refresh
                    // and the broadcast.
                    Condition result = data != null ? getDbJson().fromJson(data, Condition.class) : null;
                    // refreshCachedIds runs here but not in update; the broadcast carries both the
                    // local and the backend id read from the stored result.
                    if (result != null) {
                        // Invalidate caches
                        refreshCachedIds();

                        // Send broadcast
                        sendCreateBroadcast(SyncUtils.getLocalId(result), SyncUtils.getBackendId(result));
                    }
                    return result;
                }
            });
        }
        else {
            return null;
        }
    }

    /**
     * Updates a existing condition with the id of the given {@link Condition}.
     *
     * @param item the condition to update.
     * @return the updated {@link Condition}
     */
    @Nullable
    @Override
    public BaseRequest<Condition> update(@Nullable final Condition item) {
        // Unlike create, no localId is generated here; the sync engine update is keyed by
        // SyncUtils.getLocalId of the prepared item. Items that fail isSyncable yield null.
        if (SyncUtils.isSyncable(item)) {
            return getOA().util().block(new Block<Condition>() {
                @Override
                public Condition get() {
                    final Meta.Builder metaBuilder = item.getMeta() != null
                        ? item.getMeta().newBuilder()
                        : Meta.builder();
                    // Only lastModifiedAt is refreshed; createdAt and any other timestamp fields
                    // come from the item's existing meta.
                    final Timestamp.Builder timestampBuilder = item.getMeta() != null && item.getMeta().getTimestamp() != null
                            ? item.getMeta().getTimestamp().newBuilder()
                            : Timestamp.builder();
                    List<Image> images = extractSyncableImages(item.getImages(), item.getId());
                    // Only images and meta change; the rest, including teaserText, is sent as
                    // given.
                    final Condition preparedItem = item.newBuilder()
                            .images(images)
                            .meta(
                                    metaBuilder
                                            .timestamp(
                                                    timestampBuilder
                                                            .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                                                            .build()
                                            )
                                            .build()
                            )
                            .build();

                    // Hand the updated condition over to the sync engine
                    ObjectNode data = getSyncEngine().update(SyncUtils.getLocalId(preparedItem), getDbJson().asJson(preparedItem), getDbJson().asSnippetJson(preparedItem));
                    // A null engine result skips the update broadcast and is returned as the
                    // request's value.
                    Condition result = data != null ? getDbJson().fromJson(data, Condition.class) : null;
                    if (result != null) {
                        // Send broadcast
                        sendUpdateBroadcast(SyncUtils.getLocalId(result), SyncUtils.getBackendId(result));
                    }
                    return result;
                }
            });
        }
        else {
            return null;
        }
    }

    /**
     * Page-through the results using {@link Pager}.
     *
     * @param query the query for conditions
     */
    @NonNull
    public PageableRequest<ConditionSnippet> loadConditionSnippets(@NonNull final ConditionsRepositoryQuery query) {
        // Delegates with no caching options.
        return loadConditionSnippets(query, (CachingOptions) null);
    }

    /**
     * Page-through the results using {@link Pager}.
     *
     * @param query the query for conditions
     */
    @NonNull
    public PageableRequest<Condition> loadConditions(@NonNull final ConditionsRepositoryQuery query) {
        return loadConditions(query, (CachingOptions) null);
    }

    /**
     * Page-through the results using {@link Pager}.
     *
     * @param query the query for conditions
     * @param cachingOptions event cachingOptions, can be {@code null}
     */
    @NonNull
    public PageableRequest<ConditionSnippet> loadConditionSnippets(@NonNull final ConditionsRepositoryQuery query, @Nullable final CachingOptions cachingOptions) {
        // Paging runs in two stages: the IdProvider loads one window of ids (start, rows) through
        // loadIds, then the DataProvider loads snippets for exactly those ids. query.mCount is
        // handed to the chained pager request, and the same cachingOptions apply to both stages.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                new Pager.DataProvider<ConditionSnippet>() {
                    @NonNull
                    @Override
                    public BaseRequest<List<ConditionSnippet>> provideRequest(@NonNull List<String> ids) {
                        return getOA().contents().loadConditionSnippets(ids, cachingOptions);
                    }
                }, new Pager.IdProvider<IdListResponse>() {
                    @NonNull
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int start, int rows) {
                        return loadIds(query.newBlockQuery(start, rows), cachingOptions);
                    }
                });
    }

    /**
     * Page-through the results using {@link Pager}.
     *
     * @param query the query for conditions
     * @param cachingOptions event cachingOptions, can be {@code null}
     */
    @NonNull
    public PageableRequest<Condition> loadConditions(@NonNull final ConditionsRepositoryQuery query, @Nullable final CachingOptions cachingOptions) {
        // Same two-stage paging as loadConditionSnippets, but the DataProvider loads full
        // Condition objects for each page of ids.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                new Pager.DataProvider<Condition>() {
                    @NonNull
                    @Override
                    public BaseRequest<List<Condition>> provideRequest(@NonNull List<String> ids) {
                        return getOA().contents().loadConditions(ids, cachingOptions);
                    }
                }, new Pager.IdProvider<IdListResponse>() {
                    @NonNull
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int start, int rows) {
                        return loadIds(query.newBlockQuery(start, rows), cachingOptions);
                    }
                });
    }

    @NonNull
    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // Data present means success. Otherwise NOT_LOGGED_IN is reported only for that exact
        // error, and every other outcome, including a null result, counts as NETWORK_ERROR.
        CommunityResult<IdListAnswer> result = getOA().communityX().synchronization().loadConditionIds().sync();
        if (result != null && result.getData() != null) {
            // Success
            final IdListAnswer answer = result.getData();
            final List<ResultIdObject> idObjects = new ArrayList<>();
            for (IdObject idObject : answer.getContents()) {
                // Each id is paired with its last-modified time; when that is null the fixed text
                // missing_timestamp is stored instead, so every ResultIdObject gets a non-null
                // timestamp.
                String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
                idObjects.add(new ResultIdObject(
                        idObject.getId(),
                        lastModifiedAt != null ? lastModifiedAt : "missing_timestamp"
                ));
            }

            Log.d(getType().mIdentifier, "fetchAllIds(): loaded " + idObjects.size() + " ids");
            // Success carries the list with a null error; the failure branches below carry a null
            // list with an error.
            return new SyncData<>(idObjects, null);
        }
        else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            // Network call has failed, session isn't valid
            Log.e(getType().mIdentifier, "fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }
        else {
            // Network call has failed with another error, e.g. no network connection
            Log.e(getType().mIdentifier, "fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        // Same three-way handling as fetchAllIds: data means success, NOT_LOGGED_IN is passed
        // through, anything else becomes NETWORK_ERROR.
        CommunityResult<List<Condition>> result = getOA().communityX().synchronization().loadConditions(ids).sync();
        if (result != null && result.getData() != null) {
            // Success
            final List<ResultObject> resultObjects = new ArrayList<>();
            for (Condition condition : result.getData()) {
                // Each returned condition becomes a ResultObject keyed by its backend id, with
                // full JSON, snippet JSON and the meta last-modified time.
                resultObjects.add(new ResultObject(
                        condition.getId(),
                        getDbJson().asJson(condition),
                        getDbJson().asSnippetJson(condition),
                        SyncUtils.getMetaLastModifiedAt(condition)
                ));
            }

            Log.d(getType().mIdentifier, "fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids");
            return new SyncData<>(resultObjects, null);
        }
        else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            // Network call has failed, session isn't valid
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }
        else {
            // Network call has failed with another error, e.g. no network connection
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @Nullable ObjectNode storeObject) {
        // Success requires data equal to true. A result with data false and no error falls through
        // to the NETWORK_ERROR branch.
        CommunityResult<Boolean> result = getOA().communityX().synchronization().deleteCondition(id).sync();
        if (result != null && result.getData() != null && result.getData()) {
            // Success
            if (storeObject != null) {
                // The stored copy is read only to find the parents whose caches are invalidated;
                // without a stored object the delete still reports success, just without
                // invalidation.
                final Condition condition = getDbJson().fromJson(storeObject, Condition.class);
                if (condition != null) {
                    invalidateCachedObjects(condition);
                }
            }

            Log.d(getType().mIdentifier, "deleteObjectOnServer(): successfully deleted " + id);
            // DeleteResultObject gets the deleted id and null as its second argument.
            return new SyncData<>(new DeleteResultObject(id, null), null);
        }
        else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            // Network call has failed, session isn't valid
            Log.e(getType().mIdentifier, "deleteObjectOnServer(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }
        else {
            // Network call has failed with another error, e.g. no network connection
            Log.e(getType().mIdentifier, "deleteObjectOnServer(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode storeObject, @Nullable String existingId) {
        // The store JSON is parsed back into a Condition; if parsing yields null or the condition
        // is not syncable, the object is skipped with CONTINUE_WITH_OBJECT_ERROR.
        final Condition condition = getDbJson().fromJson(storeObject, Condition.class);
        if (condition != null && SyncUtils.isSyncable(condition)) {
            // Map all local ids to backend ids
            final List<String> syncableOoiIds = RepositoryManager.instance(getOA().getContext())
                    .mapLocalIdsToBackendIdsOrFail(CollectionUtils.asIdList(condition.getOois()));
            // A null list means mapping the parent ooi ids to backend ids failed, so this
            // condition is skipped with CONTINUE_WITH_OBJECT_ERROR instead of being uploaded.
            if (syncableOoiIds == null) {
                // Skip this one, ids are missing
                return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
            }

            // Handle and add the images
            final List<Image> backendImages = extractBackendImages(condition.getImages());
            // localImages holds whatever extractBackendImages left out, found by removing the
            // backend images from a copy of all images. Example: with images [A, B] and
            // extractBackendImages returning [A], only A is uploaded and localImages is [B].
            final List<Image> localImages = new ArrayList<>(condition.getImages());
            localImages.removeAll(backendImages);
            IdObject primaryImage = condition.getPrimaryImage();
            // A primary image counts as local when it has no backend id or its backend id is
            // itself a local id; such a primary image is left out of the upload and put back on
            // the server's answer.
            boolean hasLocalPrimaryImageId = primaryImage != null &&
                    (SyncUtils.getObjectBackendId(primaryImage) == null ||
                            SyncUtils.isLocalId(SyncUtils.getObjectBackendId(primaryImage)));

            final Meta.Builder metaBuilder = condition.getMeta() != null
                    ? condition.getMeta().newBuilder()
                    : Meta.builder();
            // The condition's local id is sent in meta.externalInfo, while id and localId are
            // cleared below, so the upload carries the local id only there.
            final Meta preparedMeta = metaBuilder
                    .externalInfo(
                            IdObject.builder()
                                    .id(SyncUtils.getLocalId(condition))
                                    .build()
                    ).build();

            // Parent oois are replaced with their mapped backend ids, and only backend images are
            // uploaded.
            final Condition.Builder builder = condition.newBuilder()
                    .id(null)
                    .set("localId", null)
                    .images(backendImages)
                    .primaryImage(hasLocalPrimaryImageId ? null : primaryImage)
                    .oois(CollectionUtils.asIdObjectList(syncableOoiIds))
                    .meta(preparedMeta);

            // Prepare item to convert it to a JSON object
            final ObjectNode jsonObject = SyncUtils.asUploadJson(builder.build());

            // Try to upload the cached conditions
            final CommunityResult<SyncAnswer<Condition>> result = getOA().communityX()
                    .synchronization()
                    .createCondition(jsonObject)
                    .sync();
            // Branch order matters: a returned object wins, then a request error, then API errors
            // inside the answer; a null result, or an answer with neither object nor errors, ends
            // as NETWORK_ERROR.
            if (result != null && result.getData() != null && result.getData().getObject() != null) {
                // Success
                Log.d(getType().mIdentifier, "createObjectOnServer(): successfully created");

                // Additionally append the not uploadable images from the old cache in the new one
                final Condition oldSyncedItem = result.getData().getObject();
                // The server's images come first, followed by the local-only images held back from
                // the upload. Continuing the example, a returned [A'] becomes [A', B].
                List<Image> allImages = new ArrayList<>(oldSyncedItem.getImages());
                allImages.addAll(localImages);
                // A local primary image is restored; otherwise the server's primary image is kept.
                final Condition syncedItem = oldSyncedItem.newBuilder()
                        .images(allImages)
                        .primaryImage(hasLocalPrimaryImageId ? primaryImage : oldSyncedItem.getPrimaryImage())
                        .build();

                // Invalidate caches
                invalidateCachedObjects(syncedItem);

                // The ResultObject is built from the merged item, so the local store keeps the
                // local-only images and primary image next to the backend id.
                return new SyncData<>(new com.zendelix.sdk.api.sync.engine.ResultObject(
                        syncedItem.getId(),
                        getDbJson().asJson(syncedItem),
                        getDbJson().asSnippetJson(syncedItem),
                        SyncUtils.getMetaLastModifiedAt(syncedItem)
                ), null);
            }
            else if (result != null && result.getError() != null) {
                // Session or other request error
                final SyncError error = result.getError() == CommunityResult.Error.NOT_LOGGED_IN
                        ? SyncError.NOT_LOGGED_IN
                        : SyncError.UNKNOWN_ERROR;
                // Any request error other than NOT_LOGGED_IN is reported as UNKNOWN_ERROR, not
                // NETWORK_ERROR.
                Log.e(getType().mIdentifier, "createObjectOnServer(): session error: " + error.name());
                return new SyncData<>(null, error);
            }
            else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
                // API error
                Log.e(getType().mIdentifier, "createObjectOnServer(): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
                // API errors listed in the answer are logged and mapped to
                // CREATE_OR_UPDATE_ON_SERVER_FAILED.
                return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
            }
            else {
                // Network error
                Log.e(getType().mIdentifier, "createObjectOnServer(): network error: NETWORK_ERROR");
                return new SyncData<>(null, SyncError.NETWORK_ERROR);
            }
        }
        else {
            // The object isn't valid
            Log.e(getType().mIdentifier, "createObjectOnServer(): condition is not valid: " + storeObject.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }
    }

    @Nullable
    @Override
    protected SyncData<ResultObject> updateObjectOnServer(@NonNull String objectId, @NonNull ObjectNode storeObject, @NonNull List<SyncPatch> thirdPatchList, String localModifiedObjectTimestamp) {
        // Follows the createObjectOnServer flow, except that the target is addressed by objectId,
        // the item keeps its id, and meta.externalInfo is cleared. thirdPatchList and
        // localModifiedObjectTimestamp are not read here.
        final Condition condition = getDbJson().fromJson(storeObject, Condition.class);
        if (condition != null && SyncUtils.isSyncable(condition)) {
            // Map all local ids to backend ids
            final List<String> syncableOoiIds = RepositoryManager.instance(getOA().getContext())
                    .mapLocalIdsToBackendIdsOrFail(CollectionUtils.asIdList(condition.getOois()));
            if (syncableOoiIds == null) {
                // Skip this one, ids are missing
                return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
            }

            final Meta.Builder metaBuilder = condition.getMeta() != null
                    ? condition.getMeta().newBuilder()
                    : Meta.builder();
            // externalInfo is set to null in the upload, unlike createObjectOnServer, where it
            // holds the local id.
            final Meta preparedMeta = metaBuilder
                    .externalInfo(null)
                    .build();

            // Handle and add the images
            final List<Image> backendImages = extractBackendImages(condition.getImages());
            final List<Image> localImages = new ArrayList<>(condition.getImages());
            localImages.removeAll(backendImages);
            IdObject primaryImage = condition.getPrimaryImage();
            boolean hasLocalPrimaryImageId = primaryImage != null &&
                    (SyncUtils.getObjectBackendId(primaryImage) == null ||
                            SyncUtils.isLocalId(SyncUtils.getObjectBackendId(primaryImage)));

            // id stays as it is here; only localId is cleared before upload.
            final Condition.Builder builder = condition.newBuilder()
                    .images(backendImages)
                    .primaryImage(hasLocalPrimaryImageId ? null : primaryImage)
                    .set("localId", null)
                    .oois(CollectionUtils.asIdObjectList(syncableOoiIds))
                    .meta(preparedMeta);

            // Prepare item to convert it to a JSON object
            final ObjectNode jsonObject = SyncUtils.asUploadJson(builder.build());

            // Try to upload the cached object
            final CommunityResult<SyncAnswer<Condition>> result = getOA().communityX()
                    .synchronization()
                    .updateCondition(objectId, jsonObject)
                    .sync();
            // Same outcome order as createObjectOnServer; on success the server object is merged
            // with the local-only images and primary image.
            if (result != null && result.getData() != null && result.getData().getObject() != null) {
                // Success
                Log.d(getType().mIdentifier, "updateObjectOnServer(id=" + objectId + "): successfully updated");

                // Additionally append the not uploadable images from the old cache in the new one
                final Condition oldSyncedItem = result.getData().getObject();
                List<Image> allImages = new ArrayList<>(oldSyncedItem.getImages());
                allImages.addAll(localImages);
                final Condition syncedItem = oldSyncedItem.newBuilder()
                        .images(allImages)
                        .primaryImage(hasLocalPrimaryImageId ? primaryImage : oldSyncedItem.getPrimaryImage())
                        .build();

                // Invalidate caches
                invalidateCachedObjects(syncedItem);

                return new SyncData<>(new com.zendelix.sdk.api.sync.engine.ResultObject(syncedItem.getId(), getDbJson().asJson(syncedItem),
                        getDbJson().asSnippetJson(syncedItem),
                        SyncUtils.getMetaLastModifiedAt(syncedItem)),
                        null);
            }
            else if (result != null && result.getError() != null) {
                // Session or other request error
                final SyncError error = result.getError() == CommunityResult.Error.NOT_LOGGED_IN ?
                        SyncError.NOT_LOGGED_IN :
                        SyncError.UNKNOWN_ERROR;
                // NOT_LOGGED_IN passes through; other request errors become UNKNOWN_ERROR.
                Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + objectId + "): session error: " + error.name());
                return new SyncData<>(null, error);
            }
            else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
                // API error
                Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + objectId + "): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
                return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
            }
            else {
                // Network error
                Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + objectId + "): network error: NETWORK_ERROR");
                return new SyncData<>(null, SyncError.NETWORK_ERROR);
            }

        }
        else {
            // The object isn't valid
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + objectId + "): condition is not valid: " + storeObject.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }
    }

    /**
     * Returns no error and leaves the queued operations untouched, whatever the tag.
     */
    @Nullable
    @Override
    protected SyncError handleQueue(@Nullable SyncEngineQueueStore.Tag operationTag, @NonNull final String objectId, @NonNull final List<ObjectNode> allQueuedOperations) {
        // Do nothing
        return null;
    }

    /**
     * For each distinct parent id, drops the cached parent ooi and its cached related-condition
     * ids; duplicates in oois are handled once, and an empty oois list invalidates nothing.
     */
    private void invalidateCachedObjects(Condition condition) {
        final Set<String> parentOoiIds = CollectionUtils.asIdSet(condition.getOois());
        for (String parentOoiId : parentOoiIds) {
            getOA().communityX()
                    .synchronization()
                    .invalidateCachedOoi(parentOoiId)
                    .sync();
            // The RelatedQuery names which cached id list is invalidated: the parent's related
            // conditions, sorted by creation date.
            getOA().communityX()
                    .synchronization()
                    .invalidateCachedRelatedContentIds(parentOoiId,
                            RelatedQuery.builder()
                                    .id(parentOoiId)
                                    .type(RelatedQuery.Type.CONDITIONS)
                                    .sortBy(RelatedQuery.SortBy.CREATED_AT)
                                    .build())
                    .sync();
        }
    }
}
