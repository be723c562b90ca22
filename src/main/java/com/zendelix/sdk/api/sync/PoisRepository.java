/*
 * Keeps the user's POIs in a local sync store and moves them to and from the community
 * synchronization endpoints. Local edits go through newItem, create and update. These build a Poi,
 * set its meta workflow and timestamps, and write full and snippet JSON through the sync engine
 * inside a blocking request, then send a broadcast. The protected overrides turn community results
 * into SyncData: NOT_LOGGED_IN maps to its own SyncError, and other failures map to network,
 * upload or unknown errors. On upload, images are split into backend ones, which are sent, and
 * local-only ones, which are appended again to the POI the server returns. Loading runs a chained
 * pager that first pages ids through loadIds, then fetches POIs or snippets for each block of ids.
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
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery;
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
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Repository that keeps the user's POIs in sync with the community backend.
 */
public class PoisRepository extends Repository<Poi> {

    /**
     * Category id given to every POI built by newItem, together with an empty category title and
     * the POI ooi type.
     */
    private static final String DEFAULT_CATEGORY_ID = "6348";

    /**
     * Bundle key that newItem passes to BundleUtils.getApiLocation to read the POI point.
     */
    public static final String ARG_LOCATION = "location";

    /**
     * Bundle key for the POI title read in newItem.
     */
    public static final String ARG_TITLE = "title";

    /**
     * Bundle key for the text that newItem puts into both the teaser text and the long text.
     */
    public static final String ARG_TEXT = "text";

    /**
     * Binds this repository to the POIS type.
     */
    public PoisRepository(OAX oa) {
        super(oa, Type.POIS);
    }

    /**
     * Builds a new local POI from the optional title, text and location arguments.
     */
    @Override
    public Poi newItem(Bundle arguments) {
        // With null arguments the title, text and location all stay null, but the POI still gets a
        // generated id, the default category and a NEW workflow.
        final String title = (arguments != null) ? arguments.getString(ARG_TITLE) : null;
        final String text = (arguments != null) ? arguments.getString(ARG_TEXT) : null;
        final ApiLocation location = (arguments != null) ? BundleUtils.getApiLocation(arguments, ARG_LOCATION) : null;
        // The one generated id is used both as the object id and as the "localId" property, so a
        // new unsynced POI has matching values in both.
        final String localId = getSyncEngine().generateId();

        // The POI is only built here. Nothing is stored until it is passed to create.
        return Poi.builder()
                .id(localId)
                .set("localId", localId)
                .title(title)
                .category(
                        Category.builder()
                                .id(DEFAULT_CATEGORY_ID)
                                .title("")
                                .ooiType(OoiType.POI)
                                .build()
                )
                .teaserText(text)
                .texts(Texts.builder()
                        .longText(text)
                        .build())
                .point(location)
                .meta(Meta.builder().workflow(Meta.WorkflowState.NEW).build())
                .build();
    }

    /**
     * Stores a new Poi locally. A local id is assigned if the item has none.
     *
     * @param poi
     *         item to create.
     * @return the request, or null if the item is null or not syncable.
     */
    @Override
    public BaseRequest<Poi> create(Poi poi) {
        // A null item yields null instead of a request, so callers must check the return value.
        if (poi == null) {
            return null;
        }
        // A POI with a missing or empty localId gets a freshly generated one on a rebuilt copy
        // before the syncability check; its id field is left unchanged.
        if (SyncUtils.getLocalId(poi) == null || SyncUtils.getLocalId(poi).isEmpty()) {
            poi = poi.newBuilder().set("localId", getSyncEngine().generateId()).build();
        }
        if (!SyncUtils.isSyncable(poi)) {
            return null;
        }
        // The anonymous Block can only capture an effectively final variable, and poi may have
        // been reassigned above, hence this final copy.
        final Poi item = poi;
        // The storing work is wrapped in a Block handed to util().block, which returns it to the
        // caller as a BaseRequest.
        return getOA().util().block(new Block<Poi>() {
            @Override
            public Poi get() {
                Meta.Builder metaBuilder = item.getMeta() != null ? item.getMeta().newBuilder() : Meta.builder();
                // When the keepExistingWorkflow boolean resource is false, the workflow is forced
                // to NEW. When it is true, the existing workflow is kept, or stays unset if the
                // item had no meta.
                if (!getOA().getContext().getResources().getBoolean(AppResources.BoolResources.keepExistingWorkflow)) {
                    metaBuilder.workflow(Meta.WorkflowState.NEW);
                }
                // Starting from the existing timestamp keeps its other fields. Both createdAt and
                // lastModifiedAt are overwritten below.
                Timestamp.Builder timestampBuilder =
                        (item.getMeta() != null && item.getMeta().getTimestamp() != null) ? item.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
                // The teaser text is replaced by the long text. If the POI has no texts, the
                // teaser becomes null even if it was set before.
                String text = item.getTexts() != null ? item.getTexts().getLong() : null;

                // One timestamp string is used for createdAt, for lastModifiedAt and for the sync
                // engine call, so all three agree.
                final String timestamp = TimestampUtils.iso8601Timestamp();

                // The stored image list is replaced by what extractSyncableImages returns for this
                // item's id.
                List<Image> syncableImages = extractSyncableImages(item.getImages(), item.getId());

                Poi toStore = item.newBuilder()
                        .images(syncableImages)
                        .meta(metaBuilder.timestamp(
                                timestampBuilder.createdAt(timestamp).lastModifiedAt(timestamp).build()
                        ).build())
                        .teaserText(text)
                        .build();
                // The sync engine receives a null first argument, the full JSON, the snippet JSON
                // and the shared timestamp.
                ObjectNode result = getSyncEngine().create(
                        null,
                        getDbJson().asJson(toStore),
                        getDbJson().asSnippetJson(toStore),
                        timestamp
                );

                // A null engine result means nothing was stored: the request then yields null, and
                // the id cache and broadcast are skipped.
                Poi resultPoi = (result != null) ? getDbJson().fromJson(result, Poi.class) : null;

                if (resultPoi != null) {
                    // Only create refreshes the cached ids, because it adds an entry. Update keeps
                    // the same local id.
                    refreshCachedIds();

                    // The broadcast carries both the local id and the backend id read from the
                    // stored result.
                    sendCreateBroadcast(SyncUtils.getLocalId(resultPoi), SyncUtils.getBackendId(resultPoi));
                }

                return resultPoi;
            }
        });
    }

    /**
     * Update a Poi.
     *
     * @param item
     *         to update.
     * @return the request, or null if the item is not syncable.
     */
    @Override
    public BaseRequest<Poi> update(final Poi item) {
        // Unsyncable items yield null instead of a request.
        if (!SyncUtils.isSyncable(item)) {
            return null;
        }
        return getOA().util().block(new Block<Poi>() {
            @Override
            public Poi get() {
                // The workflow rule is the same as in create: it is reset to NEW unless the
                // keepExistingWorkflow resource is true.
                Meta.Builder metaBuilder = item.getMeta() != null ? item.getMeta().newBuilder() : Meta.builder();
                if (!getOA().getContext().getResources().getBoolean(AppResources.BoolResources.keepExistingWorkflow)) {
                    metaBuilder.workflow(Meta.WorkflowState.NEW);
                }
                // Unlike create, createdAt is taken unchanged from the existing timestamp, and the
                // teaser text is not rewritten from the long text.
                Timestamp.Builder timestampBuilder =
                        (item.getMeta() != null && item.getMeta().getTimestamp() != null) ? item.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
                List<Image> syncableImages = extractSyncableImages(item.getImages(), item.getId());

                // Only the last modified timestamp is refreshed here
                Poi toStore = item.newBuilder()
                        .images(syncableImages)
                        .meta(metaBuilder.timestamp(
                                timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()
                        ).build())
                        .build();
                // The engine update is keyed by the localId property, not by the item's id field,
                // which may hold a backend id after sync.
                ObjectNode updated = getSyncEngine().update(
                        SyncUtils.getLocalId(toStore),
                        getDbJson().asJson(toStore),
                        getDbJson().asSnippetJson(toStore));

                // A null engine result yields null from the request, and no update broadcast is
                // sent.
                Poi resultPoi = (updated != null) ? getDbJson().fromJson(updated, Poi.class) : null;

                if (resultPoi != null) {
                    sendUpdateBroadcast(SyncUtils.getLocalId(resultPoi), SyncUtils.getBackendId(resultPoi));
                }
                return resultPoi;
            }
        });
    }

    /**
     * Convenience overload that loads snippets with no caching options.
     */
    public PageableRequest<PoiSnippet> loadPoiSnippets(final PoisRepositoryQuery query) {
        return loadPoiSnippets(query, null);
    }

    /**
     * Convenience overload that loads full POIs with no caching options.
     */
    public PageableRequest<Poi> loadPois(final PoisRepositoryQuery query) {
        return loadPois(query, null);
    }

    /**
     * Load POIs with an optional caching option.
     * A list of {@link PoiSnippet}s are returned.
     *
     * @param query
     *         the lookup criteria
     * @param cachingOptions
     *         Caching options, may be {@code null}.
     */
    public PageableRequest<PoiSnippet> loadPoiSnippets(
            final PoisRepositoryQuery query,
            final CachingOptions cachingOptions
    ) {
        // The pager gets query.mCount. Its IdProvider asks loadIds for a block built from skip and
        // count, and its DataProvider turns each block of ids into snippets, passing the same
        // cachingOptions to both.
        return RequestFactory.createChainedPagerRequest(
                query.mCount, new Pager.DataProvider<PoiSnippet>() {
                    @Override
                    public BaseRequest<List<PoiSnippet>> provideRequest(List<String> ids) {
                        return getOA().contents().loadPoiSnippets(ids, cachingOptions);
                    }
                }, new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int skip, int count) {
                        return loadIds(query.newBlockQuery(skip, count), cachingOptions);
                    }
                }
        );
    }

    /**
     * Load POIs with an optional caching option.
     * The full {@link Poi} type is returned. The ids are loaded
     * block by block and the full {@link Poi}s are then loaded for these ids.
     *
     * @param query
     *         the lookup criteria
     * @param cachingOptions
     *         Caching options, may be {@code null}.
     */
    public PageableRequest<Poi> loadPois(
            final PoisRepositoryQuery query,
            final CachingOptions cachingOptions
    ) {
        // Same chaining as loadPoiSnippets, but each id block is resolved through
        // contents().loadPois into full Poi objects.
        return RequestFactory.createChainedPagerRequest(
                query.mCount, new Pager.DataProvider<Poi>() {
                    @Override
                    public BaseRequest<List<Poi>> provideRequest(List<String> ids) {
                        return getOA().contents().loadPois(ids, cachingOptions);
                    }
                }, new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int skip, int count) {
                        return loadIds(query.newBlockQuery(skip, count), cachingOptions);
                    }
                }
        );
    }

    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // Loads every POI id from the synchronization endpoint in one synchronous call.
        CommunityResult<IdListAnswer> result = getOA().communityX().synchronization().loadPoiIds().sync();
        if (result != null && result.getData() != null) {
            IdListAnswer response = result.getData();
            List<ResultIdObject> data = new ArrayList<>();
            // Each id is paired with its last modified time so that server and local copies can be
            // compared.
            for (IdObject object : response.getContents()) {
                String lastModifiedAt = SyncUtils.getLastModifiedAt(object);
                // A missing time is replaced by the literal marker "missing_timestamp", so a
                // ResultIdObject never receives a null timestamp.
                if (lastModifiedAt == null) {
                    lastModifiedAt = "missing_timestamp";
                }
                data.add(new ResultIdObject(object.getId(), lastModifiedAt));
            }
            Log.d(getType().mIdentifier, "fetchAllIds(): loaded " + data.size() + " ids");
            return new SyncData<>(data, null);
        }

        // Only NOT_LOGGED_IN gets its own SyncError. Any other error, a null result or missing
        // data with no error all end as NETWORK_ERROR.
        if (result != null && result.getError() != null) {
            if (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                Log.e(getType().mIdentifier, "fetchAllIds(): error NOT_LOGGED_IN");
                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            }
        }
        Log.e(getType().mIdentifier, "fetchAllIds(): error NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        // Fetches full POIs for the given ids synchronously. Each becomes a ResultObject keyed by
        // its backend id, with full JSON, snippet JSON and meta lastModifiedAt.
        CommunityResult<List<Poi>> result = getOA().communityX().synchronization().loadPois(ids).sync();
        if (result != null && result.getData() != null) {
            List<ResultObject> data = new ArrayList<>();
            for (Poi object : result.getData()) {
                data.add(new ResultObject(
                                object.getId(),
                                getDbJson().asJson(object),
                                getDbJson().asSnippetJson(object),
                                SyncUtils.getMetaLastModifiedAt(object)
                        )
                );
            }
            Log.d(getType().mIdentifier, "fetchObjectsFromServer(): loaded " + data.size() + " ids");
            return new SyncData<>(data, null);
        }

        // The error mapping is the same as in fetchAllIds: NOT_LOGGED_IN is kept, and everything
        // else is reported as NETWORK_ERROR.
        if (result != null && result.getError() != null) {
            if (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NOT_LOGGED_IN");
                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            }
        }
        Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode objectNode) {
        // Deletes by the given id alone. The objectNode argument is not read here.
        CommunityResult<Boolean> result = getOA().communityX().synchronization().deletePoi(id).sync();
        if (result != null && result.getData() != null) {
            // Only data equal to true counts as success. A false answer falls through to the error
            // checks and, with no error set, ends as NETWORK_ERROR.
            if (result.getData()) {
                Log.d(getType().mIdentifier, "deleteObjectOnServer(): successfully deleted " + id);
                return new SyncData<>(new DeleteResultObject(id, null), null);
            }
        }

        if (result != null && result.getError() != null) {
            if (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                Log.e(getType().mIdentifier, "deleteObjectOnServer(): error NOT_LOGGED_IN");
                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            }
        }
        Log.e(getType().mIdentifier, "deleteObjectOnServer(): error NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @Override
    protected SyncData<ResultObject> createObjectOnServer(ObjectNode value, String id) {
        // The stored JSON is parsed back into a Poi. A parse result of null, or an unsyncable POI,
        // skips the upload entirely.
        Poi poi = getDbJson().fromJson(value, Poi.class);

        if (poi != null && SyncUtils.isSyncable(poi)) {

            // backendImages are the images extractBackendImages keeps. localImages is the
            // remainder, removed by equality from a copy of all images.
            List<Image> backendImages = extractBackendImages(poi.getImages());
            List<Image> localImages = new ArrayList<>(poi.getImages());

            localImages.removeAll(backendImages);
            IdObject localPrimaryImg = poi.getPrimaryImage();
            // The primary image counts as a backend one when there is none, or when its backend id
            // exists and is not a local id. For example, a primary image with a null backend id
            // gives false, so it is not sent and is restored after upload.
            boolean isPrimaryBackend = localPrimaryImg == null
                    || (SyncUtils.getObjectBackendId(localPrimaryImg) != null
                    && !SyncUtils.isLocalId(SyncUtils.getObjectBackendId(localPrimaryImg)));

            // Starting from the existing meta keeps its other fields when externalInfo is set to
            // an IdObject holding the local id.
            Meta.Builder metaBuilder = (poi.getMeta() != null) ? poi.getMeta().newBuilder() : Meta.builder();
            metaBuilder.externalInfo(IdObject.builder()
                    .id(SyncUtils.getLocalId(poi))
                    .build());
            // The upload drops the POI id, the localId and a local-only primary image, and sends only
            // backend images. The local id still travels in meta externalInfo, set just above.
            ObjectNode data = SyncUtils.asUploadJson(
                    poi.newBuilder()
                            .id(null)
                            .set("localId", null)
                            .images(backendImages)
                            .primaryImage(isPrimaryBackend ? localPrimaryImg : null)
                            .meta(metaBuilder.build())
                            .build()
            );

            // The create call runs synchronously with the stripped upload JSON.
            CommunityResult<SyncAnswer<Poi>> result = getOA().communityX().synchronization().createPoi(data).sync();

            // Success needs both answer data and a returned object. An answer without an object
            // falls through to the error checks.
            if (result != null && result.getData() != null && result.getData().getObject() != null) {
                Poi returnedPoi = result.getData().getObject();
                Log.d(getType().mIdentifier, "createObjectOnServer(): successfully created");
                // Server images come first, then the local-only images that were not uploaded are
                // appended again, so the stored POI still holds them.
                List<Image> returnedImages = new ArrayList<>(returnedPoi.getImages());
                returnedImages.addAll(localImages);
                // The server's primary image is used only when the local one counted as a backend
                // image. Otherwise the local-only primary image is put back.
                Poi poiToStore = returnedPoi.newBuilder()
                        .images(returnedImages)
                        .primaryImage((isPrimaryBackend) ? returnedPoi.getPrimaryImage() : localPrimaryImg)
                        .build();
                // The result is keyed by the id the server returned, not by the local id passed
                // in.
                return new SyncData<>(new ResultObject(
                        poiToStore.getId(),
                        getDbJson().asJson(poiToStore),
                        getDbJson().asSnippetJson(poiToStore),
                        SyncUtils.getMetaLastModifiedAt(poiToStore)), null);
            }

            // Session errors map NOT_LOGGED_IN to itself and any other error to UNKNOWN_ERROR,
            // unlike the fetch methods, which report NETWORK_ERROR.
            if (result != null && result.getError() != null) {
                SyncError error = SyncError.UNKNOWN_ERROR;
                if (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                    error = SyncError.NOT_LOGGED_IN;
                }
                Log.e(getType().mIdentifier, "createObjectOnServer(): session error: " + error.name());
                return new SyncData<>(null, error);
            }

            // API errors inside the answer are checked only after session errors, and they become
            // CREATE_OR_UPDATE_ON_SERVER_FAILED.
            if (result != null && result.getData() != null && result.getData().getErrors() != null) {
                Log.e(getType().mIdentifier, "createObjectOnServer(): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
                return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
            }
            // Reached when the result is null, or when the answer holds neither an object nor
            // errors.
            Log.e(getType().mIdentifier, "createObjectOnServer(): network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
        // Unparseable or unsyncable stored JSON yields CONTINUE_WITH_OBJECT_ERROR, and the raw
        // JSON is logged.
        Log.e(getType().mIdentifier, "createObjectOnServer(): poi is not valid: " + value.toString());
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode value, List<SyncPatch> syncPatches, String timestamp) {
        // The stored JSON is parsed as in createObjectOnServer. Invalid or unsyncable POIs skip
        // the upload.
        Poi poi = getDbJson().fromJson(value, Poi.class);

        if (poi != null && SyncUtils.isSyncable(poi)) {
            Meta.Builder metaBuilder = (poi.getMeta() != null) ? poi.getMeta().newBuilder() : Meta.builder();
            // externalInfo is cleared on update, so the local id sent with the create is not sent
            // again.
            metaBuilder.externalInfo(null);

            // The image split and the primary-image test are the same as in createObjectOnServer.
            List<Image> backendImages = extractBackendImages(poi.getImages());
            List<Image> localImages = new ArrayList<>(poi.getImages());
            localImages.removeAll(backendImages);
            IdObject localPrimaryImg = poi.getPrimaryImage();
            boolean isPrimaryBackend = localPrimaryImg == null
                    || (SyncUtils.getObjectBackendId(localPrimaryImg) != null
                    && !SyncUtils.isLocalId(SyncUtils.getObjectBackendId(localPrimaryImg)));

            // The local id is not uploaded
            ObjectNode data = SyncUtils.asUploadJson(
                    poi.newBuilder()
                            .images(backendImages)
                            .primaryImage(isPrimaryBackend ? localPrimaryImg : null)
                            .set("localId", null)
                            .meta(metaBuilder.build())
                            .build()
            );

            // updatePoi takes the backend id separately. Unlike create, the POI's own id field is
            // left in the uploaded body.
            CommunityResult<SyncAnswer<Poi>> result = getOA().communityX().synchronization().updatePoi(id, data).sync();

            // On success the local-only images and the local primary image are merged back exactly
            // as after a create.
            if (result != null && result.getData() != null && result.getData().getObject() != null) {
                Log.d(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): successfully updated");
                Poi returnedPoi = result.getData().getObject();
                List<Image> returnedImages = new ArrayList<>(returnedPoi.getImages());
                returnedImages.addAll(localImages);
                Poi poiToStore = returnedPoi.newBuilder()
                        .images(returnedImages)
                        .primaryImage((isPrimaryBackend) ? returnedPoi.getPrimaryImage() : localPrimaryImg)
                        .build();
                return new SyncData<>(new ResultObject(
                        poiToStore.getId(),
                        getDbJson().asJson(poiToStore),
                        getDbJson().asSnippetJson(poiToStore),
                        SyncUtils.getMetaLastModifiedAt(poiToStore)), null);
            }

            // The error mapping matches createObjectOnServer: NOT_LOGGED_IN, then UNKNOWN_ERROR,
            // then API errors, then NETWORK_ERROR.
            if (result != null && result.getError() != null) {
                SyncError error = SyncError.UNKNOWN_ERROR;
                if (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                    error = SyncError.NOT_LOGGED_IN;
                }

                Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): session error: " + error.name());
                return new SyncData<>(null, error);
            }

            if (result != null && result.getData() != null && result.getData().getErrors() != null) {
                Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
                return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
            }

            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
        Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): poi is not valid: " + value.toString());
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    /**
     * Returns null for every tag, id and value list; queued values are not handled in this
     * repository.
     */
    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String id, List<ObjectNode> values) {
        return null;
    }
}
