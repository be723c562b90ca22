/*
 * Manages tracks for a sync engine. It builds new local tracks and stores created or edited ones
 * in the local sync store, stamping meta timestamps and broadcasting each change. It also pages
 * and counts tracks by query. The protected hooks call the community synchronization API to fetch
 * ids, fetch objects in batches, and create, update or delete tracks on the server. Before upload,
 * create and update remove local-only images and ids, then merge the local images back into the
 * returned track so the stored copy keeps them. Each server hook turns a null result or an error
 * into a SyncError, keeping NOT_LOGGED_IN apart from the generic NETWORK_ERROR.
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
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Operations for Tracks
 */
public class TracksRepository extends Repository<Track> {
    /**
     * Category id that newItem uses when the bundle is null, has no category id entry, or maps
     * that key to null; its meaning is not defined in this class.
     */
    public static final String DEFAULT_CATEGORY_ID = "5643";

    /**
     * Returned by objectsBatchSize as the number of track ids handed to one fetchObjectsFromServer
     * call.
     */
    private static final int BATCH_SIZE = 25;

    /**
     * Bundle keys read only by newItem; a missing title key gives a null title, and a missing
     * category title key gives an empty string.
     */
    public static final String ARG_TITLE = "title";
    public static final String ARG_CATEGORY_ID = "category_id";
    public static final String ARG_CATEGORY_TITLE = "category_title";
    /**
     * Only takes effect when the key is actually present in the bundle; without it, newItem never
     * calls SyncUtils.setIsAllowedToSync.
     */
    public static final String ARG_IS_ALLOWED_TO_SYNC = "allowed_to_sync";

    public TracksRepository(@NonNull OAX oax) {
        super(oax, Type.TRACKS);
    }

    @Nullable
    @Override
    public Track newItem(@Nullable Bundle bundle) {
        String title = bundle != null ? bundle.getString(ARG_TITLE) : null;
        @Nullable String categoryId = bundle != null ? bundle.getString(ARG_CATEGORY_ID, DEFAULT_CATEGORY_ID) : DEFAULT_CATEGORY_ID;
        String categoryTitle = bundle != null ? bundle.getString(ARG_CATEGORY_TITLE, "") : "";

        String newItemId = getSyncEngine().generateId();

        Track.Builder trackBuilder = Track.builder()
                .id(newItemId)
                .set("localId", newItemId)
                .title(title)
                .category(Category.builder().id(categoryId).title(categoryTitle).ooiType(OoiType.TRACK).build())
                .meta(Meta.builder()
                        .workflow(Meta.WorkflowState.NEW)
                        .build());

        // Bundle.getBoolean falls back to true only when the present value is not a boolean; a
        // stored false passes through and marks the track as local-only.
        if (bundle != null && bundle.containsKey(ARG_IS_ALLOWED_TO_SYNC)) {
            SyncUtils.setIsAllowedToSync(trackBuilder, bundle.getBoolean(ARG_IS_ALLOWED_TO_SYNC, true));
        }

        return trackBuilder.build();
    }

    @Nullable
    @Override
    public BaseRequest<Track> create(@Nullable Track item) {
        if (item == null) {
            return null;
        }

        // A missing or empty localId is replaced by a newly generated one before the syncable
        // check, so that check sees the completed item.
        if (SyncUtils.getLocalId(item) == null || SyncUtils.getLocalId(item).isEmpty()) {
            item = item.newBuilder()
                    .set("localId", getSyncEngine().generateId())
                    .build();
        }

        if (!SyncUtils.isSyncable(item)) {
            return null;
        }

        // The lambda needs an effectively final copy because item may have been reassigned just
        // above.
        final Track syncableTrack = item;

        return getOA()
                .util()
                .block(() -> {
                    // Starts from the existing meta and timestamp when present, so other meta
                    // fields survive; only the timestamp fields set below change.
                    Meta.Builder metaBuilder = syncableTrack.getMeta() != null
                            ? syncableTrack.getMeta().newBuilder()
                            : Meta.builder();

                    Timestamp.Builder timestampBuilder = syncableTrack.getMeta() != null && syncableTrack.getMeta().getTimestamp() != null
                            ? syncableTrack.getMeta().getTimestamp().newBuilder()
                            : Timestamp.builder();

                    // One value serves as createdAt, as lastModifiedAt and as the last argument of
                    // getSyncEngine().create, so all three agree exactly.
                    String isoDate = TimestampUtils.iso8601Timestamp();
                    // The stored images are whatever extractSyncableImages returns for this
                    // track's images and id, not the raw list.
                    List<Image> syncableImages = extractSyncableImages(syncableTrack.getImages(), syncableTrack.getId());

                    Track syncableTrackWithTimestamps = syncableTrack.newBuilder()
                            .meta(metaBuilder
                                    .timestamp(timestampBuilder
                                            .createdAt(isoDate)
                                            .lastModifiedAt(isoDate)
                                            .build())
                                    .build())
                            .images(syncableImages)
                            .build();

                    Track createdTrack = null;
                    // The track goes to the engine as full JSON plus snippet JSON, with null as
                    // the first argument. The stored result is parsed back, so the caller receives
                    // the engine's version rather than the input.
                    ObjectNode createdTrackJson = getSyncEngine().create(null, getDbJson().asJson(syncableTrackWithTimestamps), getDbJson().asSnippetJson(syncableTrackWithTimestamps), isoDate);
                    if (createdTrackJson != null) {
                        createdTrack = getDbJson().fromJson(createdTrackJson, Track.class);
                    }

                    // Cached ids are refreshed and the create broadcast sent only after a
                    // successful store, using the stored track's local and backend ids.
                    if (createdTrack != null) {
                        refreshCachedIds();
                        sendCreateBroadcast(SyncUtils.getLocalId(createdTrack), SyncUtils.getBackendId(createdTrack));
                    }

                    return createdTrack;
                });
    }

    @Nullable
    @Override
    public BaseRequest<Track> update(@Nullable Track item) {
        if (!SyncUtils.isSyncable(item)) {
            return null;
        }

        return getOA()
                .util()
                .block(() -> {
                    Meta.Builder metaBuilder = item.getMeta() != null
                            ? item.getMeta().newBuilder()
                            : Meta.builder();

                    Timestamp.Builder timestampBuilder = item.getMeta() != null && item.getMeta().getTimestamp() != null
                            ? item.getMeta().getTimestamp().newBuilder()
                            : Timestamp.builder();

                    List<Image> syncableImages = extractSyncableImages(item.getImages(), item.getId());

                    Track syncableTrackWithUpdatedTimestamp = item.newBuilder()
                            .meta(metaBuilder
                                    .timestamp(timestampBuilder
                                            .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                                            .build())
                                    .build())
                            .images(syncableImages)
                            .build();

                    Track updatedTrack = null;
                    // The update is keyed by localId, so a track whose localId was never set
                    // cannot be matched here. A null result from the engine yields a null track
                    // and no broadcast.
                    ObjectNode updatedTrackJson = getSyncEngine().update(SyncUtils.getLocalId(syncableTrackWithUpdatedTimestamp), getDbJson().asJson(syncableTrackWithUpdatedTimestamp), getDbJson().asSnippetJson(syncableTrackWithUpdatedTimestamp));
                    if (updatedTrackJson != null) {
                        updatedTrack = getDbJson().fromJson(updatedTrackJson, Track.class);
                    }

                    if (updatedTrack != null) {
                        sendUpdateBroadcast(SyncUtils.getLocalId(updatedTrack), SyncUtils.getBackendId(updatedTrack));
                    }

                    return updatedTrack;
                });
    }

    // region Load methods

    /**
     * Load a list of tracks (as snippets).
     *
     * @param query Query object for the category filter. A query is not optional, use an empty query to get all categories.
     * @return {@link PageableRequest}
     */
    @NonNull
    public PageableRequest<TrackSnippet> loadTrackSnippets(@NonNull TracksRepositoryQuery query) {
        // Same as the two-argument overload with null caching options, i.e. default caching.
        return loadTrackSnippets(query, null);
    }

    /**
     * Load a list of tracks (as objects).
     *
     * @param query Query object for the category filter. A query is not optional, use an empty query to get all categories.
     * @return {@link PageableRequest}
     */
    @NonNull
    public PageableRequest<Track> loadTracks(@NonNull TracksRepositoryQuery query) {
        // Same as the two-argument overload with null caching options, i.e. default caching.
        return loadTracks(query, null);
    }

    /**
     * Load a list of tracks (as snippets).
     *
     * @param query          Query object for the category filter. A query is not optional, use an empty query to get all categories.
     * @param cachingOptions Use this to modify caching behaviour. Use {@code null} for default value.
     * @return {@link PageableRequest}
     */
    @NonNull
    public PageableRequest<TrackSnippet> loadTrackSnippets(@NonNull TracksRepositoryQuery query, @Nullable CachingOptions cachingOptions) {
        // The pager asks loadIds for one block of ids at a time, using query.newBlockQuery(skip,
        // limit). It then resolves each id block to snippets through contents().loadTrackSnippets,
        // and passes query.mCount as its count.
        return RequestFactory
                .createChainedPagerRequest(
                        query.mCount,
                        ids -> getOA().contents().loadTrackSnippets(ids, cachingOptions),
                        (skip, limit) -> loadIds(query.newBlockQuery(skip, limit), cachingOptions));
    }

    /**
     * Load a list of tracks (as objects).
     *
     * @param query          Query object for the category filter. A query is not optional, use an empty query to get all categories.
     * @param cachingOptions Use this to modify caching behaviour. Use {@code null} for default value.
     * @return {@link PageableRequest}
     */
    @NonNull
    public PageableRequest<Track> loadTracks(@NonNull TracksRepositoryQuery query, @Nullable CachingOptions cachingOptions) {
        // Same paging as loadTrackSnippets, but each id block is resolved to full Track objects
        // through contents().loadTracks.
        return RequestFactory
                .createChainedPagerRequest(
                        query.mCount,
                        ids -> getOA().contents().loadTracks(ids, cachingOptions),
                        (skip, limit) -> loadIds(query.newBlockQuery(skip, limit), cachingOptions));
    }

    /**
     * Load the count of known tracks.
     *
     * @param query          Query object for the category filter. A query is not optional, use an empty query to get all categories.
     * @param cachingOptions Use this to modify caching behaviour. Use {@code null} for default value.
     * @return {@link BaseRequest}
     */
    @NonNull
    public BaseRequest<Integer> loadTrackCount(@NonNull TracksRepositoryQuery query, @Nullable CachingOptions cachingOptions) {
        // Loads the whole id list for the query and counts it rather than asking for a count. For
        // example, a response with ids [a, b, c] yields 3.
        BaseRequest<IdListResponse> idsRequest = loadIds(query, cachingOptions);

        return new TransformRequest<IdListResponse, Integer>(idsRequest) {
            @Nullable
            @Override
            public Integer to(@Nullable IdListResponse idListResponse) {
                // A null response or a null id list counts as 0, so the transform never returns
                // null.
                return idListResponse != null && idListResponse.getIds() != null
                        ? idListResponse.getIds().size()
                        : 0;
            }
        };
    }

    // endregion

    // region SyncEngine methods: fetch

    @NonNull
    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // Loads every track id from the synchronization API through a synchronous sync() call. Any
        // non-null data is a success, including an empty list. A NOT_LOGGED_IN error maps to
        // SyncError.NOT_LOGGED_IN, and everything else, a null result included, maps to
        // NETWORK_ERROR.
        CommunityResult<IdListAnswer> communityResult = getOA()
                .communityX()
                .synchronization()
                .loadTrackIds()
                .sync();

        if (communityResult != null && communityResult.getData() != null) {
            IdListAnswer answer = communityResult.getData();
            List<ResultIdObject> ids = new ArrayList<>();
            for (IdObject item : answer.getContents()) {
                // Pairs each id with its last-modified value. A missing timestamp becomes the
                // fixed string "missing_timestamp", so no ResultIdObject is built with a null
                // timestamp.
                String lastModifiedAt = SyncUtils.getLastModifiedAt(item);

                if (lastModifiedAt == null) {
                    lastModifiedAt = "missing_timestamp";
                }

                ResultIdObject resultIdObject = new ResultIdObject(item.getId(), lastModifiedAt);
                ids.add(resultIdObject);
            }
            Log.d(getType().mIdentifier, "fetchAllIds(): loaded " + ids.size() + " ids");
            return new SyncData<>(ids, null);
        } else if (communityResult != null && communityResult.getError() != null && communityResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        Log.e(getType().mIdentifier, "fetchAllIds(): error NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        // Loads the full tracks for the given ids. Success and error mapping follow fetchAllIds:
        // data present means success, NOT_LOGGED_IN is kept, and anything else becomes
        // NETWORK_ERROR.
        CommunityResult<List<Track>> communityResult = getOA()
                .communityX()
                .synchronization()
                .loadTracks(ids)
                .sync();

        if (communityResult != null && communityResult.getData() != null) {
            List<ResultObject> result = new ArrayList<>();

            long start = System.currentTimeMillis();
            // The whole list is converted to JSON and to snippet JSON in two bulk calls, each
            // timed and logged under the tag "TIMING".
            List<ObjectNode> jsons = getDbJson().asJsons(communityResult.getData());
            Log.d("TIMING", "Converting objects back to json took " + (System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            List<ObjectNode> snippetJsons = getDbJson().asSnippetJson(communityResult.getData());
            Log.d("TIMING", "Converting objects to snippet-json took " + (System.currentTimeMillis() - start));

            // Pairs the outputs by index, so it relies on asJsons and asSnippetJson returning
            // lists of the same length and order as the loaded tracks. Each result is keyed by the
            // track's server id and its meta lastModifiedAt.
            for (int i = 0; i < communityResult.getData().size(); i++) {
                Track track = communityResult.getData().get(i);
                result.add(new ResultObject(track.getId(), jsons.get(i), snippetJsons.get(i), SyncUtils.getMetaLastModifiedAt(track)));
            }

            Log.d(getType().mIdentifier, "fetchObjectsFromServer(): loaded " + result.size() + " ids");
            return new SyncData<>(result, null);
        } else if (communityResult != null && communityResult.getError() != null && communityResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @Override
    protected int objectsBatchSize() {
        // The value comes from the BATCH_SIZE constant, 25.
        return BATCH_SIZE;
    }

    @Nullable
    @Override
    protected SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String queueKey, @NonNull List<ObjectNode> queueEntries) {
        // Returns null for every tag, key and entry list without reading the entries, so this
        // repository reports no queue error.
        return null;
    }

    // endregion

    // region SyncEngine methods: delete

    @NonNull
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String backendId, @NonNull ObjectNode item) {
        // Deletes by backend id. Success needs data that is Boolean true; false or null data falls
        // through to NETWORK_ERROR unless the error is NOT_LOGGED_IN. On success the result
        // carries the backend id with null as its second value. The item argument is not read.
        CommunityResult<Boolean> communityResult = getOA()
                .communityX()
                .synchronization()
                .deleteTrack(backendId)
                .sync();

        if (communityResult != null && communityResult.getData() != null && communityResult.getData()) {
            Log.d(getType().mIdentifier, "deleteObjectOnServer(): successfully deleted " + backendId);
            return new SyncData<>(new DeleteResultObject(backendId, null), null);
        } else if (communityResult != null && communityResult.getError() != null && communityResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "deleteObjectOnServer(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        Log.e(getType().mIdentifier, "deleteObjectOnServer(): error NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    // endregion

    // region SyncEngine methods: create

    @NonNull
    @Override
    protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode item, @Nullable String localId) {
        // The stored JSON is parsed back into a track. A null parse, an unsyncable track or one
        // not allowed to sync gets CONTINUE_WITH_OBJECT_ERROR without any server call.
        Track track = getDbJson().fromJson(item, Track.class);

        if (track == null || !SyncUtils.isSyncable(track) || !SyncUtils.isAllowedToSync(track)) {
            Log.e(getType().mIdentifier, "createObjectOnServer(): track is not valid: " + item.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Local images are the full image list minus the backend ones, removed by equals. For
        // example, if extractBackendImages returns [A] from images [A, B], only [A] is uploaded
        // and [B] is kept aside for the merge after the response.
        List<Image> backendImages = extractBackendImages(track.getImages());
        List<Image> localImages = new ArrayList<>(track.getImages());
        localImages.removeAll(backendImages);

        IdObject primaryImage = track.getPrimaryImage();

        // The primary image counts as local when its backend id is missing or SyncUtils.isLocalId
        // reports it as local. With no primary image the flag stays false and null passes through
        // unchanged.
        boolean primaryImageIsLocalImage = false;
        if (primaryImage != null) {
            boolean primaryImageHasBackendId = SyncUtils.getObjectBackendId(primaryImage) != null && !SyncUtils.isLocalId(SyncUtils.getObjectBackendId(primaryImage));
            primaryImageIsLocalImage = !primaryImageHasBackendId;
        }

        // The existing meta builder is reused so other meta fields are uploaded unchanged; only
        // externalInfo is replaced.
        Meta.Builder metaBuilder = track.getMeta() != null ? track.getMeta().newBuilder() : Meta.builder();
        Meta meta = metaBuilder
                .externalInfo(IdObject.builder()
                        .id(SyncUtils.getLocalId(track))
                        .build())
                .build();

        // A null prepared path aborts with CONTINUE_WITH_OBJECT_ERROR before any network call. A
        // valid path is flagged isModified(true) for the upload.
        TourPath preparedPath = SyncUtils.preparePathForUpload(getOA().getContext(), track.getPath());
        if (preparedPath == null) {
            Log.e(getType().mIdentifier, "createObjectOnServer(): track.path is not valid: " + item.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }
        preparedPath = preparedPath.newBuilder().isModified(true).build();

        // The upload body drops the track id, the localId and a local primary image, and keeps only
        // images that already have a backend id, since local images cannot be referenced on the
        // server yet; the local id travels in meta.externalInfo instead.
        ObjectNode preparedRequestBody = SyncUtils.asUploadJson(track
                .newBuilder()
                .id(null)
                .set("localId", null)
                .primaryImage(primaryImageIsLocalImage ? null : primaryImage)
                .images(backendImages)
                .path(preparedPath)
                .meta(meta)
                .build());

        // Synchronous create call. Its result picks one of four outcomes below, in this order: a
        // created object, a session error, API errors in the answer, and otherwise a network
        // error.
        CommunityResult<SyncAnswer<Track>> communityResult = getOA()
                .communityX()
                .synchronization()
                .createTrack(preparedRequestBody)
                .sync();

        if (communityResult != null && communityResult.getData() != null && communityResult.getData().getObject() != null) {
            Log.d(getType().mIdentifier, "createObjectOnServer(): successfully created");

            // The server's track is taken as the base, and the local images held back from the
            // upload are appended after the server's images.
            Track createdTrack = communityResult.getData().getObject();
            List<Image> createdTrackImages = new ArrayList<>(createdTrack.getImages());
            createdTrackImages.addAll(localImages);

            Track trackWithLocalImages = createdTrack
                    .newBuilder()
                    .images(createdTrackImages)
                    .primaryImage(primaryImageIsLocalImage
                            ? primaryImage
                            : createdTrack.getPrimaryImage())
                    .build();

            // The result is keyed by the id the server returned, and is stored as full and snippet
            // JSON with the server's lastModifiedAt.
            return new SyncData<>(new ResultObject(trackWithLocalImages.getId(), getDbJson().asJson(trackWithLocalImages), getDbJson().asSnippetJson(trackWithLocalImages), SyncUtils.getMetaLastModifiedAt(trackWithLocalImages)), null);
        } else if (communityResult != null && communityResult.getError() != null) {
            // Checked before the answer's API errors, so any CommunityResult error wins. Every
            // error other than NOT_LOGGED_IN is reported as UNKNOWN_ERROR.
            SyncError error = communityResult.getError() == CommunityResult.Error.NOT_LOGGED_IN
                    ? SyncError.NOT_LOGGED_IN
                    : SyncError.UNKNOWN_ERROR;
            Log.e(getType().mIdentifier, "createObjectOnServer(): session error: " + error.name());
            return new SyncData<>(null, error);
        } else if (communityResult != null && communityResult.getData() != null && communityResult.getData().getErrors() != null) {
            Log.e(getType().mIdentifier, "createObjectOnServer(): api error: " + Arrays.toString(communityResult.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }

        Log.e(getType().mIdentifier, "createObjectOnServer(): network error: NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    // endregion

    // region SyncEngine methods: update

    @NonNull
    @Override
    protected SyncData<ResultObject> updateObjectOnServer(@NonNull String backendId, @NonNull ObjectNode item, @NonNull List<SyncPatch> patches, @NonNull String lastModifiedAt) {
        // Uploads the whole track, with the same validity check, image split and primary-image
        // rule as createObjectOnServer. The backend id is passed to updateTrack as a separate
        // argument. The patches and lastModifiedAt arguments take no part in building the body.
        Track track = getDbJson().fromJson(item, Track.class);

        if (track == null || !SyncUtils.isSyncable(track) || !SyncUtils.isAllowedToSync(track)) {
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + backendId + "): track is not valid: " + item.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        List<Image> backendImages = extractBackendImages(track.getImages());
        List<Image> localImages = new ArrayList<>(track.getImages());
        localImages.removeAll(backendImages);

        IdObject primaryImage = track.getPrimaryImage();

        boolean primaryImageIsLocalImage = false;
        if (primaryImage != null) {
            boolean primaryImageHasBackendId = SyncUtils.getObjectBackendId(primaryImage) != null && !SyncUtils.isLocalId(SyncUtils.getObjectBackendId(primaryImage));
            primaryImageIsLocalImage = !primaryImageHasBackendId;
        }

        // externalInfo is cleared in the update body, whereas create fills it with the local id.
        Meta.Builder metaBuilder = track.getMeta() != null ? track.getMeta().newBuilder() : Meta.builder();
        Meta meta = metaBuilder
                .externalInfo(null)
                .build();

        // As in create, an update keeps the primary image when it already has a backend id and
        // sends null only for a local one. Unlike create, it passes the prepared path without the
        // null check that create performs.
        ObjectNode preparedRequestBody = SyncUtils.asUploadJson(track
                .newBuilder()
                .set("localId", null)
                .primaryImage(primaryImageIsLocalImage
                        ? null
                        : primaryImage)
                .images(backendImages)
                .path(SyncUtils.preparePathForUpload(getOA().getContext(), track.getPath()))
                .meta(meta)
                .build());

        CommunityResult<SyncAnswer<Track>> communityResult = getOA()
                .communityX()
                .synchronization()
                .updateTrack(backendId, preparedRequestBody)
                .sync();

        // Same merge as create: the server track plus the held-back local images, with a local
        // primary image restored, keyed by the returned id.
        if (communityResult != null && communityResult.getData() != null && communityResult.getData().getObject() != null) {
            Log.d(getType().mIdentifier, "updateObjectOnServer(id=" + backendId + "): successfully updated");
            Track updatedTrack = communityResult.getData().getObject();

            List<Image> createdTrackImages = new ArrayList<>(updatedTrack.getImages());
            createdTrackImages.addAll(localImages);

            Track trackWithLocalImages = updatedTrack
                    .newBuilder()
                    .images(createdTrackImages)
                    .primaryImage(primaryImageIsLocalImage
                            ? primaryImage
                            : updatedTrack.getPrimaryImage())
                    .build();

            return new SyncData<>(new ResultObject(trackWithLocalImages.getId(), getDbJson().asJson(trackWithLocalImages), getDbJson().asSnippetJson(trackWithLocalImages), SyncUtils.getMetaLastModifiedAt(trackWithLocalImages)), null);
        } else if (communityResult != null && communityResult.getError() != null) {
            // Error mapping is identical to createObjectOnServer: session error first, then API
            // errors, then NETWORK_ERROR.
            SyncError error = communityResult.getError() == CommunityResult.Error.NOT_LOGGED_IN
                    ? SyncError.NOT_LOGGED_IN
                    : SyncError.UNKNOWN_ERROR;
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + backendId + "): session error: " + error.name());
            return new SyncData<>(null, error);
        } else if (communityResult != null && communityResult.getData() != null && communityResult.getData().getErrors() != null) {
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + backendId + "): api error: " + Arrays.toString(communityResult.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }

        Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + backendId + "): network error: NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    // endregion

    @NonNull
    @Override
    protected Set<String> blacklistedKeysForDiff() {
        // Extends the base set with the three geometry keys by adding to the set returned by
        // super, so the base implementation must return a modifiable set.
        Set<String> blacklistedKeysForDiff = super.blacklistedKeysForDiff();
        blacklistedKeysForDiff.add("path");
        blacklistedKeysForDiff.add("geoJson");
        blacklistedKeysForDiff.add("rawGeoJson");
        return blacklistedKeysForDiff;
    }

    /**
     * All tracks that are <em>allowed to sync</em> will be synced to and from OAX, all
     * tracks that are <em>not allowed to sync</em> will only live on this device. Every
     * newly created track can also be set as <em>not allowed to sync</em> by setting the
     * {@link #ARG_IS_ALLOWED_TO_SYNC} in the {@link Bundle} that gets passed to
     * {@link #newItem(Bundle)}. {@link #update(Track)} can also be used to set or change
     * the <em>allowed to sync</em> status for existing tracks.
     * <p>
     * This method marks all existing tracks that are <em>not allowed to sync</em> as
     * <em>allowed to sync</em>, except the given ones.
     *
     * @param exceptionIds The local or backend IDs of the tracks that should not be changed.
     * @return A BaseRequest running the updates one after another.
     */
    @NonNull
    public BaseRequest<Void> setAllAllowedToSyncExcept(@Nullable String... exceptionIds) {
        // Null entries are removed from the exception ids. The same id set is filed under both
        // localId and backendId, so an id given in either form is excluded. For example, ("a",
        // null) excludes "a" under both keys. With no ids left, the map stays empty.
        Map<String, Set<String>> exceptions = new LinkedHashMap<>();
        if (exceptionIds != null && exceptionIds.length > 0) {
            Set<String> ids = new HashSet<>(Arrays.asList(exceptionIds));
            CollectionUtils.removeNulls(ids);

            if (!ids.isEmpty()) {
                exceptions.put("localId", ids);
                exceptions.put("backendId", ids);
            }
        }

        // The property name is formatted to "json.isAllowedToSync", so the store query selects
        // entries whose stored JSON has that flag set to false and whose ids are not among the
        // exceptions.
        SyncEngineObjectStoreQuery query = SyncEngineObjectStoreQuery.builder()
                .falseBooleanProperties(CollectionUtils.wrapInSet(String.format(Locale.ENGLISH, "json.%s", "isAllowedToSync")))
                .noneOfStringProperties(exceptions)
                .build();

        List<SyncEngineObjectStoreQueryResult> results = getSyncEngine().query(query);

        List<BaseRequest<Track>> requests = new ArrayList<>();
        for (SyncEngineObjectStoreQueryResult result : results) {
            // Each match is loaded by its localId, then checked again. A track already allowed to
            // sync is returned unchanged through a ResultRequest with no write. Otherwise the flag
            // is set to true and the track goes through update, which also bumps lastModifiedAt
            // and broadcasts.
            ChainedRequest<Track, Track> r = new ChainedRequest<Track, Track>(load(result.getString("localId"))) {
                @Nullable
                @Override
                public BaseRequest<Track> with(@Nullable Track track) {
                    if (SyncUtils.isAllowedToSync(track)) {
                        return new ResultRequest<>(track);
                    }

                    Track updated = SyncUtils.setIsAllowedToSync(track.newBuilder(), true).build();

                    return TracksRepository.this.update(updated);
                }
            };

            requests.add(r);
        }

        // All requests are collected first and passed to util().iterative; an empty query result
        // gives an empty request list.
        return getOA().util().iterative(requests);
    }

    @NonNull
    @Override
    protected List<FilterSuggestion> generateSuggestions(@NonNull IdListResponse response, @NonNull RepositoryQuery originalQuery) {
        // Category suggestions are delegated to FilterSuggestionGenerator, which gets this
        // repository's sync engine along with the id response and the original query.
        return FilterSuggestionGenerator.generateCategorySuggestions(getSyncEngine(), response, originalQuery);
    }
}
