/*
 * Manages tours for the sync engine. newItem builds an empty local tour, while create and update
 * stamp timestamps, filter images and hand full and snippet JSON to the SyncEngine. The protected
 * fetch, create, update and delete hooks convert between stored JSON and calls to the community
 * synchronization endpoints, mapping each failure to a SyncError. Query methods fetch tour ids a
 * block at a time through loadIds, then load full tours or snippets for each slice of ids. Imports
 * turn a stored track or a GPX file into a new tour saved through create, and export maps a local
 * id to its backend id before writing downloaded GPX data to a file.
 */
package com.zendelix.sdk.api.sync;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.gpx.GPXData;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.geojson.GeoJsonFeature;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.geojson.edit.TourPathSummary;
import com.zendelix.sdk.objects.ooi.Duration;
import com.zendelix.sdk.objects.ooi.Elevation;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.TourClientEdit;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.GeoJsonSimplification;
import com.zendelix.sdk.utils.TimestampUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Repository to load, save and sync Tours to/from the Community API.
 */
public class ToursRepository extends Repository<Tour> {

    /**
     * Bundle keys read by newItem; each one is optional, and a missing key falls back to the
     * defaults chosen there.
     */
    public static final String ARG_TITLE = "title";
    public static final String ARG_CATEGORY_ID = "category_id";
    public static final String ARG_CATEGORY_TITLE = "category_title";
    public static final String ARG_IS_PLAN = "is_plan";
    /**
     * Applied only when the bundle contains it, so a tour built without this key keeps whatever
     * sync flag the builder has by default.
     */
    public static final String ARG_IS_ALLOWED_TO_SYNC = "allowed_to_sync";

    /**
     * Category id used by newItem when no category argument is given, and by every GPX import.
     */
    public static final String DEFAULT_CATEGORY_ID = "5143";

    /**
     * Value reported through objectsBatchSize.
     */
    private static final int BATCH_SIZE = 25;

    public ToursRepository(@NonNull OAX oax) {
        super(oax, Type.TOURS);
    }

    /**
     * Builds an unsaved tour whose id and "localId" are the same freshly generated id, so create
     * keeps that id instead of generating another. The workflow state is NEW and the category
     * carries OoiType.TOUR. A null bundle gives a tour with a null title, the default category id,
     * an empty category title and no labels.
     */
    @Override
    public Tour newItem(@Nullable Bundle arguments) {
        final String title = arguments != null ? arguments.getString(ARG_TITLE) : null;
        final String categoryId = arguments != null ? arguments.getString(ARG_CATEGORY_ID, DEFAULT_CATEGORY_ID) : DEFAULT_CATEGORY_ID;
        final String categoryTitle = arguments != null ? arguments.getString(ARG_CATEGORY_TITLE, "") : "";
        // A true flag sets a one-element set holding Label.PLAN; otherwise the labels stay null
        // rather than an empty set.
        final boolean isPlan = arguments != null && arguments.getBoolean(ARG_IS_PLAN, false);

        final String localId = getSyncEngine().generateId();

        final Tour.Builder builder = Tour.builder()
                .id(localId)
                .set("localId", localId)
                .title(title)
                .category(Category.builder()
                        .id(categoryId)
                        .title(categoryTitle)
                        .ooiType(OoiType.TOUR)
                        .build())
                .meta(Meta.builder()
                        .workflow(Meta.WorkflowState.NEW)
                        .build())
                .labels(isPlan ? CollectionUtils.wrapInSet(Label.PLAN) : null);

        // containsKey is checked first because getBoolean's default of true would otherwise mark
        // every tour built without the key as allowed to sync.
        if (arguments != null && arguments.containsKey(ARG_IS_ALLOWED_TO_SYNC)) {
            SyncUtils.setIsAllowedToSync(builder, arguments.getBoolean(ARG_IS_ALLOWED_TO_SYNC, true));
        }

        return builder.build();
    }

    /**
     * Returns null instead of a request when the tour is null or SyncUtils.isSyncable rejects it,
     * so callers must check before executing it, as importTrack and importGPXTrack do. Otherwise
     * the returned block stamps createdAt and lastModifiedAt with one shared timestamp, keeps only
     * the images that extractSyncableImages returns and passes full and snippet JSON to
     * SyncEngine.create. A saved tour refreshes cached ids and sends a create broadcast with its
     * local and backend ids; a null patch result makes the request yield null.
     */
    @Override
    public BaseRequest<Tour> create(@Nullable Tour item) {
        if (item == null) {
            return null;
        }

        // If there is no localId generate one and add it to the object
        Tour tour = item;
        // A missing or empty localId is replaced on a new copy built from the tour, so the
        // instance the caller passed is left as it was, and the syncability check below sees the
        // new id.
        if (SyncUtils.getLocalId(tour) == null || SyncUtils.getLocalId(tour).isEmpty()) {
            tour = tour.newBuilder().set("localId", getSyncEngine().generateId()).build();
        }

        if (!SyncUtils.isSyncable(tour)) {
            return null;
        }

        // A separate final variable is needed because the lambda below cannot capture tour, which
        // may have been reassigned above.
        final Tour tourToCreate = tour;
        return getOA().util().block(() -> {

            // Existing meta and timestamp are extended rather than replaced, so any other fields
            // already set in them are carried over.
            final Meta.Builder metaBuilder = tourToCreate.getMeta() != null
                    ? tourToCreate.getMeta().newBuilder()
                    : Meta.builder();

            final Timestamp.Builder timestampBuilder = tourToCreate.getMeta() != null && tourToCreate.getMeta().getTimestamp() != null
                    ? tourToCreate.getMeta().getTimestamp().newBuilder()
                    : Timestamp.builder();

            // createdAt and lastModifiedAt get the same value, and that value is also passed to
            // SyncEngine.create as its last argument.
            final String timestamp = TimestampUtils.iso8601Timestamp();
            timestampBuilder
                    .createdAt(timestamp)
                    .lastModifiedAt(timestamp);

            final List<Image> images = extractSyncableImages(tourToCreate.getImages(), tourToCreate.getId());

            final Tour tourToCreateWithTimestamp = tourToCreate.newBuilder()
                    .meta(metaBuilder
                            .timestamp(timestampBuilder.build())
                            .build())
                    .images(images)
                    .build();

            final SyncEngine syncEngine = getSyncEngine();
            // The first argument is null on create, while update passes the tour's local id in
            // that position.
            final ObjectNode patchedObjectNode = syncEngine.create(
                    null,
                    getDbJson().asJson(tourToCreateWithTimestamp),
                    getDbJson().asSnippetJson(tourToCreateWithTimestamp),
                    timestamp);

            Tour syncedItem = null;
            if (patchedObjectNode != null) {
                syncedItem = getDbJson().fromJson(patchedObjectNode, Tour.class);
            }

            // refreshCachedIds runs only after a create, since a new tour adds an id; update sends
            // its broadcast without refreshing.
            if (syncedItem != null) {
                refreshCachedIds();
                sendCreateBroadcast(SyncUtils.getLocalId(syncedItem), SyncUtils.getBackendId(syncedItem));
            }

            return syncedItem;
        });
    }

    /**
     * A tour whose localId is null but whose id this repository already knows is given the local
     * id that the sync engine maps from that backend id, and update is then called again with the
     * new copy. The block keeps createdAt, sets lastModifiedAt to the current time, filters images
     * as create does and passes the local id with full and snippet JSON to SyncEngine.update. An
     * update broadcast is sent only when a patched object comes back; otherwise the request yields
     * null.
     */
    @Override
    public BaseRequest<Tour> update(@Nullable Tour item) {
        // A tour loaded by its backend id (a synced tour's page) comes without its local id: the one stored under that id
        if (item != null && SyncUtils.getLocalId(item) == null && hasId(item.getId())) {
            return update(item.newBuilder().set("localId", getSyncEngine().mapBackendIdToLocalId(item.getId())).build());
        }
        if (!SyncUtils.isSyncable(item)) {
            return null;
        }

        return getOA().util().block(() -> {

            final Meta.Builder metaBuilder = item.getMeta() != null
                    ? item.getMeta().newBuilder()
                    : Meta.builder();

            final Timestamp.Builder timestampBuilder = item.getMeta() != null && item.getMeta().getTimestamp() != null
                    ? item.getMeta().getTimestamp().newBuilder()
                    : Timestamp.builder();

            // Only lastModifiedAt changes here; createdAt from the existing timestamp builder is
            // kept.
            timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp());

            final List<Image> images = extractSyncableImages(item.getImages(), item.getId());

            final Tour itemWithTimestamp = item.newBuilder()
                    .meta(metaBuilder
                            .timestamp(timestampBuilder.build())
                            .build())
                    .images(images)
                    .build();

            final SyncEngine syncEngine = getSyncEngine();
            final ObjectNode patchedObjectNode = syncEngine.update(
                    SyncUtils.getLocalId(itemWithTimestamp),
                    getDbJson().asJson(itemWithTimestamp),
                    getDbJson().asSnippetJson(itemWithTimestamp));

            Tour syncedItem = null;
            if (patchedObjectNode != null) {
                syncedItem = getDbJson().fromJson(patchedObjectNode, Tour.class);
            }

            if (syncedItem != null) {
                sendUpdateBroadcast(SyncUtils.getLocalId(syncedItem), SyncUtils.getBackendId(syncedItem));
            }

            return syncedItem;
        });
    }

    /**
     * Loads tour snippets matching the specified query.
     *
     * @param query the tours snippets repository query
     *
     * @return a TourSnippets answer
     */
    @NonNull
    public PageableRequest<TourSnippet> loadTourSnippets(@NonNull ToursRepositoryQuery query) {
        // Delegates with null caching options.
        return loadTourSnippets(query, null);
    }

    /**
     * Loads tours matching the specified query.
     *
     * @param query the tours repository query
     *
     * @return a Tours answer
     */
    @NonNull
    public PageableRequest<Tour> loadTours(@NonNull ToursRepositoryQuery query) {
        // Delegates with null caching options.
        return loadTours(query, null);
    }

    /**
     * Loads tour snippets matching the specified query passing the specified caching options so that
     * a cached response is used if available.
     *
     * @param query         the tours snippets repository query
     * @param cachingOptions the caching options
     *
     * @return a TourSnippets answer
     */
    @NonNull
    public PageableRequest<TourSnippet> loadTourSnippets(@NonNull ToursRepositoryQuery query, @Nullable CachingOptions cachingOptions) {
        // Each page is built in two steps: the second lambda asks loadIds for the ids of one
        // block, using a query narrowed to that limit and offset, and the first then loads the
        // snippets for that slice of ids. For example, limit 25 and offset 50 produce a block
        // query covering the ids from position 50 onward, and only those snippets are loaded. The
        // same caching options apply to both steps.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                idsSlice -> getOA().contents().loadTourSnippets(idsSlice, cachingOptions),
                (limit, offset) -> loadIds(query.newBlockQuery(limit, offset), cachingOptions)
        );
    }

    /**
     * Loads tours matching the specified query passing the specified caching options so that
     * a cached response is used if available.
     *
     * @param query         the tours repository query
     * @param cachingOptions the caching options
     *
     * @return a Tours answer
     */
    @NonNull
    public PageableRequest<Tour> loadTours(@NonNull ToursRepositoryQuery query, @Nullable CachingOptions cachingOptions) {
        // Same two-step paging as loadTourSnippets, except that each slice of ids is loaded as
        // full tours.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                idsSlice -> getOA().contents().loadTours(idsSlice, cachingOptions),
                (limit, offset) -> loadIds(query.newBlockQuery(limit, offset), cachingOptions)
        );
    }

    /**
     * Loads tour ids matching the specified query and returns the count of matches.
     *
     * @param query the tours repository query
     *
     * @return a Tours count answer
     */
    @NonNull
    public BaseRequest<Integer> loadTourCount(@NonNull final ToursRepositoryQuery query, @Nullable CachingOptions cachingOptions) {
        // Counts by loading the whole id list for the query and taking its size; a null response
        // or a null id list gives 0, the same as a query with no matches.
        BaseRequest<IdListResponse> countRequest = loadIds(query, cachingOptions);
        return new TransformRequest<IdListResponse, Integer>(countRequest) {
            @Override
            public Integer to(IdListResponse result) {
                return result == null || result.getIds() == null
                        ? 0
                        : result.getIds().size();
            }
        };
    }


    /**
     * Loads every tour id with its last-modified time, running the request synchronously through
     * sync(). An id without a timestamp gets the literal "missing_timestamp", so every entry
     * carries a non-null value. A NOT_LOGGED_IN error is reported as such, and every other
     * failure, including a null result, becomes NETWORK_ERROR.
     */
    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {

        CommunityResult<IdListAnswer> idsResult = getOA().communityX().synchronization().loadTourIds().sync();

        if (idsResult != null && idsResult.getData() != null) {
            IdListAnswer data = idsResult.getData();
            List<ResultIdObject> resultList = new ArrayList<>();
            for (IdObject r : data.getContents()) {
                String lastModifiedAt = SyncUtils.getLastModifiedAt(r);
                if (lastModifiedAt == null) {
                    lastModifiedAt = "missing_timestamp";
                }
                resultList.add(new ResultIdObject(r.getId(), lastModifiedAt));
            }
            Log.d(getType().mIdentifier, "fetchAllIds(): loaded " + resultList.size() + " ids");

            return new SyncData<>(resultList, null);

        } else if (idsResult != null && idsResult.getError() != null && idsResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "fetchAllIds(): error NETWORK_ERROR");
        }

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Tours need to be converted as json twice, once the full object and once for just the snippet fields
     */
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {

        // Both JSON forms are built because each ResultObject holds the full object and its
        // snippet fields; the two conversions are timed separately in the log.
        CommunityResult<List<Tour>> result = getOA().communityX().synchronization().loadTours(ids).sync();
        if (result != null && result.getData() != null) {

            List<ResultObject> resultList = new ArrayList<>();

            long t1 = System.currentTimeMillis();
            List<ObjectNode> objectsJson = getDbJson().asJsons(result.getData());
            Log.d("TIMING", "Converting objects back to json took " + (System.currentTimeMillis() - t1));

            long t2 = System.currentTimeMillis();
            List<ObjectNode> snippetsJson = getDbJson().asSnippetJson(result.getData());
            Log.d("TIMING", "Converting objects to snippet-json took " + (System.currentTimeMillis() - t2));

            // The ith entries of objectsJson and snippetsJson are paired with the ith tour, so
            // both conversions must return lists in the same order and of the same length as
            // result.getData().
            for (int i = 0; i < result.getData().size(); i++) {
                Tour tour = result.getData().get(i);
                resultList.add(new ResultObject(
                        tour.getId(),
                        objectsJson.get(i),
                        snippetsJson.get(i),
                        SyncUtils.getMetaLastModifiedAt(tour)
                ));
            }

            Log.d(getType().mIdentifier, "fetchObjectsFromServer(): loaded " + resultList.size() + " ids");

            return new SyncData<>(resultList, null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NETWORK_ERROR");
        }

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }


    /**
     * Succeeds only when the result's data is true, returning the backend id with no error. A
     * false or null answer without a NOT_LOGGED_IN error is reported as NETWORK_ERROR.
     */
    @NonNull
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String backendId, ObjectNode localObject) {

        CommunityResult<Boolean> result = getOA().communityX().synchronization().deleteTour(backendId).sync();

        if (result != null && result.getData() != null && result.getData()) {
            Log.d(getType().mIdentifier, "deleteObjectOnServer(): successfully deleted " + backendId);
            return new SyncData<>(new DeleteResultObject(backendId, null), null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "deleteObjectOnServer(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "deleteObjectOnServer(): error NETWORK_ERROR");
        }

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Turns a stored tour into an upload. Tours that fail to parse, are not syncable or are not
     * allowed to sync stop with CONTINUE_WITH_OBJECT_ERROR. Only the images returned by
     * extractBackendImages are uploaded; the rest are held back and appended to the server's image
     * list afterwards, so they stay attached to the saved tour. The result carries the server's id
     * with full and snippet JSON and the meta last-modified time.
     */
    @NonNull
    @Override
    protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode localObject, @NonNull String localId) {

        Tour t = getDbJson().fromJson(localObject, Tour.class);
        if (t == null || !SyncUtils.isSyncable(t) || !SyncUtils.isAllowedToSync(t)) {
            Log.e(getType().mIdentifier, "createObjectOnServer(): tour is not valid: " + localObject.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        final List<Image> backendImages = extractBackendImages(t.getImages());
        // removeAll compares by equality, so localImages ends up with every image not returned by
        // extractBackendImages, and any copies equal to a backend image are removed as well.
        final List<Image> localImages = new ArrayList<>(t.getImages());
        localImages.removeAll(backendImages);

        // Check primaryImage ...
        final IdObject primaryImage = t.getPrimaryImage();
        // The primary image is skipped if it has no backend id or only a local one.
        boolean primaryImageMustBeSkipped = primaryImage != null && (SyncUtils.getObjectBackendId(primaryImage) == null || SyncUtils.isLocalId(SyncUtils.getObjectBackendId(primaryImage)));

        // Set the external info correspondingly
        Meta meta = (t.getMeta() != null ? t.getMeta().newBuilder() : Meta.builder())
                .externalInfo(IdObject.builder().id(SyncUtils.getLocalId(t)).build())
                .build();

        // 'Migrate' the path ...
        TourPath tourPath = SyncUtils.preparePathForUpload(getOA().getContext(), t.getPath());
        // A path that preparePathForUpload cannot prepare stops the upload of this object only,
        // with the same error as an invalid tour.
        if (tourPath == null) {
            Log.e(getType().mIdentifier, "createObjectOnServer(): tour.path is not valid: " + localObject.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }
        tourPath = tourPath.newBuilder()// We need to add the "is_modified" property, but need to keep all other properties.
                .isModified(true)
                .build();

        // The server assigns the id, so both id and localId are cleared. The local id travels in
        // meta.externalInfo instead. A primary image with a backend id is sent along, and only a
        // local-only one is dropped.
        t = t.newBuilder()
                .id(null)// We need to drop the localId assigned previously
                .set("localId", null)
                .primaryImage(primaryImageMustBeSkipped ? null : primaryImage)
                .images(backendImages)
                .path(tourPath)
                .meta(meta)
                .build();

        final ObjectNode objectNode = SyncUtils.asUploadJson(t);

        CommunityResult<SyncAnswer<Tour>> result = getOA().communityX().synchronization().createTour(objectNode).sync();

        // Success needs a saved object in the answer. The server's images come first in the stored
        // list and the held-back local images follow them.
        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            Log.d(getType().mIdentifier, "createObjectOnServer(): successfully created");
            final List<Image> images = new ArrayList<>(result.getData().getObject().getImages());
            images.addAll(localImages);

            final Tour savedTour = result.getData().getObject().newBuilder()
                    .images(images)
                    // Restore the primary image if it was skipped previously
                    .primaryImage(primaryImageMustBeSkipped ? primaryImage : result.getData().getObject().getPrimaryImage())
                    .build();

            final ResultObject ro = new ResultObject(
                    savedTour.getId(),
                    getDbJson().asJson(savedTour),
                    getDbJson().asSnippetJson(savedTour),
                    SyncUtils.getMetaLastModifiedAt(savedTour)
            );

            return new SyncData<>(ro, null);

        } else if (result != null && result.getError() != null) {
            // Any session error other than NOT_LOGGED_IN maps to UNKNOWN_ERROR. This branch is
            // checked before the api-error branch, so an answer carrying both reports the session
            // error.
            SyncError error = result.getError() == CommunityResult.Error.NOT_LOGGED_IN ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;
            Log.e(getType().mIdentifier, "createObjectOnServer(): session error: " + error.name());
            return new SyncData<>(null, error);
        } else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            Log.e(getType().mIdentifier, "createObjectOnServer(): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }

        // Reached for a null result, or for data with neither a saved object nor errors.
        Log.e(getType().mIdentifier, "createObjectOnServer(): network error: NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Uploads the whole stored tour to updateTour under backendId, following the same steps as
     * createObjectOnServer. Differences: the id is kept, externalInfo is cleared rather than set
     * to the local id, and the prepared path is set as returned, without the isModified flag that
     * create adds. Held-back local images and a skipped primary image are restored on the saved
     * copy, as in create.
     */
    @NonNull
    @Override
    protected SyncData<ResultObject> updateObjectOnServer(
            @NonNull String backendId, @NonNull ObjectNode fullObject, @NonNull List<SyncPatch> diffs, @NonNull String timestamp) {

        Tour t = getDbJson().fromJson(fullObject, Tour.class);
        if (t == null || !SyncUtils.isSyncable(t) || !SyncUtils.isAllowedToSync(t)) {
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + backendId + "): tour is not valid: " + fullObject.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        final List<Image> backendImages = extractBackendImages(t.getImages());
        final List<Image> localImages = new ArrayList<>(t.getImages());
        localImages.removeAll(backendImages);

        // Check primaryImage ...
        final IdObject primaryImage = t.getPrimaryImage();
        // The primary image is skipped if it has no backend id or only a local one.
        boolean primaryImageMustBeSkipped = primaryImage != null && (SyncUtils.getObjectBackendId(primaryImage) == null || SyncUtils.isLocalId(SyncUtils.getObjectBackendId(primaryImage)));

        // Reset the external info to none
        Meta meta = (t.getMeta() != null ? t.getMeta().newBuilder() : Meta.builder())
                .externalInfo(null)
                .build();

        // The id is kept because it addresses the backend object. As in create, a primary image
        // with a backend id is sent along, and only a local-only one is dropped.
        t = t.newBuilder()
                .set("localId", null) // Drop the localId
                .primaryImage(primaryImageMustBeSkipped ? null : primaryImage)
                .images(backendImages)
                .path(SyncUtils.preparePathForUpload(getOA().getContext(), t.getPath()))
                .meta(meta)
                .build();

        final ObjectNode objectNode = SyncUtils.asUploadJson(t);

        CommunityResult<SyncAnswer<Tour>> result = getOA().communityX().synchronization().updateTour(backendId, objectNode).sync();

        // The server's images come first and the held-back local images follow, matching the order
        // used after a create.
        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            Log.d(getType().mIdentifier, "updateObjectOnServer(id=" + backendId + "): successfully updated");
            final List<Image> images = new ArrayList<>(result.getData().getObject().getImages());
            images.addAll(localImages);

            final Tour savedTour = result.getData().getObject().newBuilder()
                    .images(images)
                    // Restore the primary image if it was skipped previously
                    .primaryImage(primaryImageMustBeSkipped ? primaryImage : result.getData().getObject().getPrimaryImage())
                    .build();

            final ResultObject ro = new ResultObject(
                    savedTour.getId(),
                    getDbJson().asJson(savedTour),
                    getDbJson().asSnippetJson(savedTour),
                    SyncUtils.getMetaLastModifiedAt(savedTour)
            );

            return new SyncData<>(ro, null);

        } else if (result != null && result.getError() != null) {
            // Same error order as in createObjectOnServer: a session error is reported before any
            // api errors.
            SyncError error = result.getError() == CommunityResult.Error.NOT_LOGGED_IN ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + backendId + "): session error: " + error.name());
            return new SyncData<>(null, error);
        } else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + backendId + "): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }

        // Reached for a null result, or for data with neither a saved object nor errors.
        Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + backendId + "): network error: NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Exclude specific keys from the diff merge.
     */
    @NonNull
    @Override
    protected Set<String> blacklistedKeysForDiff() {
        // Adds "geoJson" and "track" to the set that the base class returns and returns that same
        // set.
        Set<String> result = super.blacklistedKeysForDiff();
        result.add("geoJson");
        result.add("track");
        return result;
    }

    /**
     * Marks all tours that are not allowed to sync as allowed to sync, except for the ones with the given ids.
     *
     * @param idsToExclude list of local or backend ids to exclude from being set to "allowed" for syncing
     */
    public BaseRequest<Void> setAllAllowedToSyncExcept(String... idsToExclude) {
        // The same id set is matched against both localId and backendId, so an excluded id works
        // whichever kind it is. Nulls are dropped, and an array that is null, empty or all nulls
        // leaves noneOf empty, so no tour is excluded.
        Map<String, Set<String>> noneOf = new LinkedHashMap<>();
        if (idsToExclude != null && idsToExclude.length > 0) {
            Set<String> check = new HashSet<>(Arrays.asList(idsToExclude));
            CollectionUtils.removeNulls(check);
            if (!check.isEmpty()) {
                noneOf.put("localId", check);
                noneOf.put("backendId", check);
            }
        }

        // Matches stored objects whose json.isAllowedToSync property is false; the property path
        // is formatted with Locale.ENGLISH.
        SyncEngineObjectStoreQuery query = SyncEngineObjectStoreQuery.builder()
                .falseBooleanProperties(CollectionUtils.wrapInSet(String.format(Locale.ENGLISH, "json.%s", "isAllowedToSync")))
                .noneOfStringProperties(noneOf)
                .build();

        // The store query runs on the calling thread when this method is called, not when the
        // returned request is executed.
        final List<SyncEngineObjectStoreQueryResult> idsResult = getSyncEngine().query(query);

        final List<BaseRequest<?>> requests = new ArrayList<>();
        for (SyncEngineObjectStoreQueryResult id : idsResult) {
            requests.add(
                    new ChainedRequest<Tour, Tour>(load(id.getString("localId"))) {
                        @Override
                        public BaseRequest<Tour> with(Tour tour) {
                            if (SyncUtils.isAllowedToSync(tour)) {
                                return new ResultRequest<>(tour);
                            }

                            Tour updatedTour = SyncUtils.setIsAllowedToSync(tour.newBuilder(), true).build();

                            return update(updatedTour);
                        }
                    });
        }

        // All per-tour requests are combined into one request through util().iterative.
        return getOA().util().iterative(requests);
    }


    /**
     * Builds a tour from a stored track and saves it through create. The track's path is rebuilt
     * with simplified line strings, the tour's metrics come from the new path's summary, and
     * metrics from the track path's summary are kept as clientEdit metrics. A missing track, a
     * track without a path, or a tour that create refuses all make the request yield null.
     */
    public BaseRequest<Tour> importTrack(String trackId) {
        final BaseRequest<Track> loadTrack = RepositoryManager.instance(getOA().getContext()).getTracks().load(trackId);
        ChainedOptionalRequest<Track, Tour> createRequest = new ChainedOptionalRequest<Track, Tour>(loadTrack) {
            @Override
            public BaseRequest<Tour> with(Track track) {

                if (track == null) {
                    return RequestFactory.createResultRequest(null);
                }

                final TourPath path = track.getPath();
                if (path == null) {
                    return RequestFactory.createResultRequest(null);
                }

                return getOA().util().block(new Block<Tour>() {
                    @Override
                    public Tour get() {
                        List<Segment> repairedSegments = new ArrayList<>();
                        // Segments without a main feature collection are left out of the imported
                        // path. Every feature in the remaining segments is replaced by a
                        // LineString of its simplified joined coordinates, so each feature becomes
                        // a line string.
                        for (Segment segment : path.getSegments()) {
                            GeoJsonFeatureCollection main = segment.getMain();
                            if (main == null) {
                                continue;
                            }
                            List<GeoJsonFeature> repairedFeatures = new ArrayList<>();
                            for (GeoJsonFeature f : main.getFeatures()) {
                                //noinspection ConstantConditions
                                List<ApiLocation> simplifiedCoordinates = GeoJsonSimplification.simplify(f.joinedCoordinates());

                                repairedFeatures.add(
                                        LineString.builder().coordinates(simplifiedCoordinates).build().asFeature());
                            }

                            // main.newBuilder keeps the collection's other fields and swaps only
                            // its features.
                            GeoJsonFeatureCollection repairedMain = main.newBuilder().features(repairedFeatures).build();

                            repairedSegments.add(
                                    segment.newBuilder().from(repairedMain).build()
                            );
                        }

                        // The new path's meta is built from the track path's meta, so its summary,
                        // read right below, comes from that meta as well.
                        TourPath importPath = TourPath.builder()
                                .segments(repairedSegments)
                                // Use Track ID as original tour id in the new path:
                                .meta(path.getMeta().newBuilder()
                                        .originalTourId(trackId)
                                        .build())
                                .build();

                        final TourPathSummary pathSummary = importPath.getMeta().getSummary();
                        // Summary values are rounded to whole numbers before the int cast: a
                        // length of 1234.5 becomes 1235 and an ascent of 87.4 becomes 87, while
                        // the duration is passed through unchanged.
                        final Metrics computedPathMetrics = Metrics.builder()
                                .length((int) Math.round(pathSummary.getLength()))
                                .duration(Duration.builder()
                                        .minimal(pathSummary.getDuration())
                                        .build())
                                .elevation(Elevation.builder()
                                        .ascent((int) Math.round(pathSummary.getAscent()))
                                        .descent((int) Math.round(pathSummary.getDescent()))
                                        .maxAltitude((int) Math.round(pathSummary.getMaxAltitude()))
                                        .minAltitude((int) Math.round(pathSummary.getMinAltitude()))
                                        .build())
                                .build();

                        final TourPathSummary trackSummary = path.getMeta().getSummary();
                        // The duration prefers the track summary's moving time and falls back to
                        // the path summary's duration when the moving time is null.
                        Metrics clientMetrics = Metrics.builder()
                                .length((int) Math.round(trackSummary.getLength()))
                                .duration(Duration.builder()
                                        .minimal(trackSummary.getMovingTime() != null
                                                ? trackSummary.getMovingTime()
                                                : pathSummary.getDuration())
                                        .build())
                                .elevation(Elevation.builder()
                                        .ascent((int) Math.round(trackSummary.getAscent()))
                                        .descent((int) Math.round(trackSummary.getDescent()))
                                        .maxAltitude((int) Math.round(trackSummary.getMaxAltitude()))
                                        .minAltitude((int) Math.round(trackSummary.getMinAltitude()))
                                        .build())
                                .build();

                        // A new tour's id and "localId" are one fresh local id, as newItem gives them (without, create refused it)
                        final String localId = getSyncEngine().generateId();
                        // The category is copied from the track with its type switched to TOUR;
                        // the title, point, texts, waypoints and images are taken over unchanged.
                        Tour tourFromTrack = Tour.builder()
                                .id(localId)
                                .set("localId", localId)
                                .category(track.getCategory().newBuilder().ooiType(OoiType.TOUR).build())
                                .title(track.getTitle())
                                .point(track.getPoint())
                                .texts(track.getTexts())
                                .waypoints(track.getWaypoints())
                                .images(track.getImages())
                                .metrics(computedPathMetrics) // Use the metrics extracted from the new path
                                .clientEdit(TourClientEdit.builder()
                                        .metrics(clientMetrics) // Use the original track metrics as clientEdit
                                        .build())
                                .path(importPath)
                                .build();

                        // Tags are generated from the completed tour and set as its properties
                        // through a second build.
                        return tourFromTrack.newBuilder()
                                .properties(Utils.generateTagsFor(getOA().getContext(), tourFromTrack))
                                .build();
                    }
                });
            }
        };

        // create returns null for a tour it refuses. That case, like a null tour, becomes a
        // request that yields null, so the caller never receives a null request.
        return new ChainedOptionalRequest<Tour, Tour>(createRequest) {
            @Override
            public BaseRequest<Tour> with(Tour tour) {
                BaseRequest<Tour> createRequest = null;
                if (tour != null) {
                    createRequest = create(tour);
                }

                if (createRequest == null) {
                    return RequestFactory.createResultRequest(null);
                } else {
                    return createRequest;
                }
            }
        };
    }

    /**
     * Reads the file at uri, sends it Base64-encoded with the default category to the GPX import
     * endpoint, converts the answer into a Tour, adds generated tags and saves it through create.
     * Every outcome is wrapped in a GPXImport. An unreadable file, or a file the server returns no
     * data for, gives INVALID_FILE; a null server result gives NETWORK_ERROR; and a refused or
     * failed create gives UNKNOWN.
     */
    public BaseRequest<GPXImport> importGPXTrack(Uri uri) {
        BaseRequest<GPXData> loadGPXData = getOA().util().block(() -> {
            byte[] data;
            try {
                // Null bytes or a SecurityException while reading make the block yield null, which
                // the chained step reports as INVALID_FILE.
                data = StreamUtils.getBytesFromUri(getOA().getContext(), uri);
                if (data == null) {
                    return null;
                }
            } catch (SecurityException e) {
                return null;
            }

            // An empty encoding is treated the same as a failed read.
            String base64 = Base64.encodeToString(data, Base64.DEFAULT);

            if (base64 == null || base64.isEmpty()) {
                return null;
            }

            return GPXData.builder()
                    .data(base64)
                    .filename(uri.getLastPathSegment())
                    .build();
        });

        return new ChainedOptionalRequest<GPXData, GPXImport>(loadGPXData) {
            @Override
            public BaseRequest<GPXImport> with(GPXData gpxData) {
                if (gpxData != null) {
                    // Every import uses DEFAULT_CATEGORY_ID with an empty title, whatever the file
                    // contains.
                    Category category = Category.builder()
                            .id(DEFAULT_CATEGORY_ID)
                            .title("")
                            .ooiType(OoiType.TOUR)
                            .build();
                    return new ChainedOptionalRequest<CommunityResult<ObjectNode>, GPXImport>(getOA().communityX().gpx().importTrack(gpxData, category)) {
                        @Override
                        public BaseRequest<GPXImport> with(CommunityResult<ObjectNode> result) {
                            if (result == null) {
                                return new ResultRequest<>(new GPXImport(null, GPXImport.Error.NETWORK_ERROR));
                            }

                            // Missing data is reported as a login problem only for NOT_LOGGED_IN;
                            // any other cause is blamed on the file.
                            if (result.getData() == null) {
                                if (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                                    return new ResultRequest<>(new GPXImport(null, GPXImport.Error.NOT_LOGGED_IN));
                                } else {
                                    return new ResultRequest<>(new GPXImport(null, GPXImport.Error.INVALID_FILE));
                                }
                            }

                            // The server answer is converted with the shared mapper rather than
                            // through getDbJson.
                            Tour tour = ObjectMappers.getSharedMapper().convertValue(result.getData(), Tour.class);
                            Tour tourFromGPX = tour.newBuilder()
                                    .properties(Utils.generateTagsFor(getOA().getContext(), tour))
                                    .build();
                            BaseRequest<Tour> createRequest = create(tourFromGPX);

                            // A null request means create refused the tour, while a request
                            // yielding null means the save failed; both are reported as UNKNOWN.
                            if (createRequest != null) {
                                return new TransformOptionalRequest<Tour, GPXImport>(createRequest) {
                                    @Override
                                    public GPXImport to(Tour tour) {
                                        if (tour != null) {
                                            return new GPXImport(tour, null);
                                        } else {
                                            return new GPXImport(null, GPXImport.Error.UNKNOWN);
                                        }
                                    }
                                };
                            } else {
                                return new ResultRequest<>(new GPXImport(null, GPXImport.Error.UNKNOWN));
                            }
                        }
                    };
                } else {
                    return new ResultRequest<>(new GPXImport(null, GPXImport.Error.INVALID_FILE));
                }
            }
        };
    }

    /**
     * Downloads a tour as GPX for the given ooiType and writes it to file. A local id is first
     * mapped to its backend id, and one that cannot be mapped gives UNSYNCED_CONTENT. The server's
     * Base64 data is decoded and written to the file, which is returned inside GPXExport on
     * success.
     */
    public BaseRequest<GPXExport> exportGPXTrack(String toursId, File file, OoiType ooiType) {
        if (file == null) {
            return new ResultRequest<>(new GPXExport(null, GPXExport.Error.INVALID_FILE));
        }
        // Parent directories are created when this method is called, before the request runs. The
        // result of mkdirs is ignored, so a directory that could not be created shows up later as
        // an IOException, reported as UNKNOWN.
        if (!file.exists()) {
            File parentDir = file.getParentFile();
            if (parentDir != null) {
                //noinspection ResultOfMethodCallIgnored
                parentDir.mkdirs();
            }
        }
        // A null file and a path that is a directory both give INVALID_FILE without any network
        // call.
        if (file.isDirectory()) {
            return new ResultRequest<>(new GPXExport(null, GPXExport.Error.INVALID_FILE));
        }

        BaseRequest<String> backendId;
        if (SyncUtils.isLocalId(toursId)) {
            backendId = getOA().util().block(() -> {
                // Map the local id to its backend id
                List<String> mappedIds = RepositoryManager.instance(getOA().getContext())
                        .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(toursId));
                // Any mapping result other than exactly one id, including null, is treated as a
                // tour that has not been synced.
                if (mappedIds == null || mappedIds.size() != 1) {
                    return null;
                }
                return mappedIds.get(0);
            });
        } else {
            // A backend id is used directly, without a lookup.
            backendId = new ResultRequest<>(toursId);
        }

        return new ChainedOptionalRequest<String, GPXExport>(backendId) {
            @Override
            public BaseRequest<GPXExport> with(String tourId) {
                if (tourId == null) {
                    return new ResultRequest<>(new GPXExport(null, GPXExport.Error.UNSYNCED_CONTENT));
                }

                // A null result is reported as NETWORK_ERROR, missing data as NOT_LOGGED_IN or
                // UNKNOWN, and a missing Base64 payload as UNKNOWN.
                return getOA().util().afterOptional(getOA().communityX().gpx().exportTrack(tourId, ooiType), result -> {
                    if (result == null) {
                        return new GPXExport(null, GPXExport.Error.NETWORK_ERROR);
                    }

                    if (result.getData() == null) {
                        if (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                            return new GPXExport(null, GPXExport.Error.NOT_LOGGED_IN);
                        } else {
                            return new GPXExport(null, GPXExport.Error.UNKNOWN);
                        }
                    }

                    String base64Data = result.getData().getData();
                    if (base64Data == null) {
                        return new GPXExport(null, GPXExport.Error.UNKNOWN);
                    }

                    // Decoding with Base64.DEFAULT accepts the line breaks that the DEFAULT
                    // encoding inserts.
                    byte[] data = Base64.decode(base64Data, Base64.DEFAULT);

                    // try-with-resources closes both streams; an IOException while writing returns
                    // UNKNOWN instead of the file.
                    try (FileOutputStream outputStream = new FileOutputStream(file);
                         ByteArrayInputStream inputStream = new ByteArrayInputStream(data)) {
                        StreamUtils.copyStream(inputStream, outputStream);
                        outputStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return new GPXExport(null, GPXExport.Error.UNKNOWN);
                    }

                    return new GPXExport(file, null);
                });
            }
        };
    }

    /**
     * Only category suggestions are produced, computed from the ids that matched the query.
     */
    @Override
    protected List<FilterSuggestion> generateSuggestions(IdListResponse filteredIds, RepositoryQuery query) {
        return FilterSuggestionGenerator.generateCategorySuggestions(getSyncEngine(), filteredIds, query);
    }

    /**
     * Returns null for every tag and object list.
     */
    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, @Nullable String serverId, List<ObjectNode> objects) {
        return null;
    }

    @Override
    protected int objectsBatchSize() {
        return BATCH_SIZE;
    }

    /**
     * Result of importGPXTrack. Each instance built there has either the tour or the error set,
     * never both.
     */
    public static class GPXImport {
        private final Tour mData;
        private final Error mError;

        public GPXImport(Tour tour, Error error) {
            mData = tour;
            mError = error;
        }

        public final Tour getData() {
            return mData;
        }

        public final Error getError() {
            return mError;
        }

        public enum Error {
            NOT_LOGGED_IN,
            INVALID_FILE,
            NETWORK_ERROR,
            UNKNOWN
        }
    }

    /**
     * Result of exportGPXTrack. Each instance built there has either the written file or the error
     * set, never both.
     */
    public static class GPXExport {
        private final File mFile;
        private final Error mError;

        public GPXExport(File file, Error error) {
            mFile = file;
            mError = error;
        }

        public final File getFile() {
            return mFile;
        }

        public final Error getError() {
            return mError;
        }

        public enum Error {
            NOT_LOGGED_IN,
            INVALID_FILE,
            NETWORK_ERROR,
            UNSYNCED_CONTENT,
            UNKNOWN
        }
    }
}
