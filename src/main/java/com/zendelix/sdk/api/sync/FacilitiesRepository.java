/*
 * Keeps facilities in a local sync store and mirrors them to a community backend. New facilities
 * get a generated local id in newItem or create. create and update stamp timestamps and hand JSON
 * and snippet JSON to the sync engine inside a block request, then broadcast the local and backend
 * ids. The load methods page through ids from loadIds and fetch full facilities or snippets for
 * each block. The sync overrides fetch ids and objects, delete, create and update on the server.
 * Each maps the CommunityResult to SyncData holding either data or a SyncError; create and update
 * upload only backend-known images and documents and merge the local ones back into the answer.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Items are held as Facility objects; the repository type passed to the superclass is
 * Type.FACILITIES.
 */
public class FacilitiesRepository extends Repository<Facility> {

    /**
     * Category id that newItem uses when the args give none.
     */
    public static final String DEFAULT_CATEGORY_ID = "4502";
    public static final String SIGNPOST_CATEGORY_ID = "4501";

    /**
     * Bundle keys read by newItem; callers set them to prefill a new facility.
     */
    public static final String ARG_CATEGORY_ID = "category_id";
    public static final String ARG_CATEGORY_TITLE = "category_title";
    public static final String ARG_TITLE = "title";

    public FacilitiesRepository(OAX oax) {
        super(oax, Type.FACILITIES);
    }

    /**
     * Builds an unsaved facility without touching the sync engine's store. Bundle.getString with a
     * default returns that default only when the key is absent or maps to null. For example, null
     * args give a null title, category DEFAULT_CATEGORY_ID and an empty category title.
     */
    @Nullable
    @Override
    public Facility newItem(@Nullable Bundle args) {
        String title = args != null ? args.getString(ARG_TITLE) : null;
        String categoryId = args != null ? args.getString(ARG_CATEGORY_ID, DEFAULT_CATEGORY_ID) : DEFAULT_CATEGORY_ID;
        String categoryTitle = args != null ? args.getString(ARG_CATEGORY_TITLE, "") : "";

        // The same generated value becomes both the id and the localId field, so the item can be
        // addressed before the backend assigns its own id.
        String localId = getSyncEngine().generateId();
        return Facility.builder()
                .id(localId)
                .set("localId", localId)
                .title(title)
                .category(Category.builder()
                        .id(categoryId)
                        .title(categoryTitle)
                        .ooiType(OoiType.FACILITY)
                        .build())
                .build();
    }

    /**
     * Returns null for a null item or one that fails SyncUtils.isSyncable. Otherwise it returns a
     * block request; the engine write happens in get(), not when create is called.
     */
    @Override
    public BaseRequest<Facility> create(@Nullable Facility item) {
        if (item == null) {
            return null;
        }

        // Fills in a missing or empty localId before the syncability check; the id field is left
        // unchanged.
        if (SyncUtils.getLocalId(item) == null || SyncUtils.getLocalId(item).isEmpty()) {
            item = item.newBuilder().set("localId", getSyncEngine().generateId()).build();
        }

        if (!SyncUtils.isSyncable(item)) {
            return null;
        }

        // The anonymous Block needs an effectively final variable, and item may have been
        // reassigned above.
        Facility finalItem = item;
        return getOA().util().block(new Block<Facility>() {
            @Override
            public Facility get() {
                // Keeps any existing meta and timestamp fields and only overwrites createdAt and
                // lastModifiedAt, starting from empty builders when they are missing.
                Meta.Builder metaBuilder = finalItem.getMeta() != null ? finalItem.getMeta().newBuilder() : Meta.builder();
                Timestamp.Builder timestampBuilder = finalItem.getMeta() != null && finalItem.getMeta().getTimestamp() != null ? finalItem.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

                // A single timestamp string is used for createdAt and lastModifiedAt and is also
                // handed to the engine's create call, so all three values match.
                String now = TimestampUtils.iso8601Timestamp();

                // Images and documents pass through the superclass extractors with the facility id
                // before they are stored.
                List<Image> syncableImages = extractSyncableImages(finalItem.getImages(), finalItem.getId());
                List<Document> syncableDocuments = extractSyncableDocuments(finalItem.getDocuments(), finalItem.getId());

                Facility updated = finalItem.newBuilder()
                        .meta(metaBuilder
                                .timestamp(timestampBuilder.createdAt(now).lastModifiedAt(now).build())
                                .build())
                        .images(syncableImages)
                        .documents(syncableDocuments)
                        .build();

                Facility facility = null;
                // The engine receives both the full JSON and the snippet JSON; a null answer means
                // nothing was stored, and the request then yields null.
                ObjectNode jsonObject = getSyncEngine().create(null, getDbJson().asJson(updated), getDbJson().asSnippetJson(updated), now);
                if (jsonObject != null) {
                    facility = getDbJson().fromJson(jsonObject, Facility.class);
                }
                // Cached ids are refreshed before the broadcast goes out, so listeners that react
                // to it can already see the new id.
                if (facility != null) {
                    refreshCachedIds();
                    sendCreateBroadcast(SyncUtils.getLocalId(facility), SyncUtils.getBackendId(facility));
                }
                return facility;
            }
        });
    }

    /**
     * Like create, but createdAt is kept and only lastModifiedAt is set to the current time. The
     * engine record is found by the item's localId, so that field must already be present. Unlike
     * create, cached ids are not refreshed after a successful write.
     */
    @Override
    public BaseRequest<Facility> update(@Nullable Facility item) {
        if (!SyncUtils.isSyncable(item)) {
            return null;
        }

        Facility finalItem = item;
        return getOA().util().block(new Block<Facility>() {
            @Override
            public Facility get() {
                Meta.Builder metaBuilder = finalItem.getMeta() != null ? finalItem.getMeta().newBuilder() : Meta.builder();
                Timestamp.Builder timestampBuilder = finalItem.getMeta() != null && finalItem.getMeta().getTimestamp() != null ? finalItem.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

                List<Image> syncableImages = extractSyncableImages(finalItem.getImages(), finalItem.getId());
                List<Document> syncableDocuments = extractSyncableDocuments(finalItem.getDocuments(), finalItem.getId());

                Facility updated = finalItem.newBuilder()
                        .meta(metaBuilder
                                .timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build())
                                .build())
                        .images(syncableImages)
                        .documents(syncableDocuments)
                        .build();

                Facility facility = null;
                // The engine's update is given the local id, not the backend id, as the key.
                ObjectNode jsonObject = getSyncEngine().update(SyncUtils.getLocalId(updated), getDbJson().asJson(updated), getDbJson().asSnippetJson(updated));
                if (jsonObject != null) {
                    facility = getDbJson().fromJson(jsonObject, Facility.class);
                }
                if (facility != null) {
                    sendUpdateBroadcast(SyncUtils.getLocalId(facility), SyncUtils.getBackendId(facility));
                }
                return facility;
            }
        });
    }

    /**
     * Convenience overload that passes null caching options.
     */
    public PageableRequest<FacilitySnippet> loadFacilitySnippets(final FacilitiesRepositoryQuery query) {
        return loadFacilitySnippets(query, null);
    }

    /**
     * Convenience overload that passes null caching options.
     */
    public PageableRequest<Facility> loadFacilities(final FacilitiesRepositoryQuery query) {
        return loadFacilities(query, null);
    }

    /**
     * Two-stage paging: the IdProvider loads ids for the block given by start and count, and the
     * DataProvider loads the snippets for those ids. query.mCount is handed to the pager as is.
     */
    public PageableRequest<FacilitySnippet> loadFacilitySnippets(final FacilitiesRepositoryQuery query, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(query.mCount,
                new Pager.DataProvider<FacilitySnippet>() {
                    @Override
                    public BaseRequest<List<FacilitySnippet>> provideRequest(List<String> contentIds) {
                        return getOA().contents().loadFacilitySnippets(contentIds, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int start, int count) {
                        // newBlockQuery derives the per-block query from the caller's query, so
                        // every page uses the same filter.
                        return loadIds(query.newBlockQuery(start, count), cachingOptions);
                    }
                });
    }

    /**
     * Same paging chain as loadFacilitySnippets, but the data stage loads full facilities.
     */
    public PageableRequest<Facility> loadFacilities(final FacilitiesRepositoryQuery query, final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(query.mCount,
                new Pager.DataProvider<Facility>() {
                    @Override
                    public BaseRequest<List<Facility>> provideRequest(List<String> contentIds) {
                        return getOA().contents().loadFacilities(contentIds, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int start, int count) {
                        return loadIds(query.newBlockQuery(start, count), cachingOptions);
                    }
                });
    }

    /**
     * Sync runs only when the SYNC_ENABLED app resource is true and the superclass also allows the
     * trigger. The resource is checked first, so the superclass check is skipped when it is false.
     */
    @Override
    protected boolean syncShouldStart(SyncTrigger trigger) {
        return getOA().getContext().getResources().getBoolean(AppResources.BoolResources.SYNC_ENABLED)
                && super.syncShouldStart(trigger);
    }

    // SYNC METHODS BELOW

    @NonNull
    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // The call is blocking, so this must run off the main thread.
        CommunityResult<IdListAnswer> result = getOA().cms().communityAddon().loadFacilityIds().sync();
        // Success needs non-null data; NOT_LOGGED_IN is reported on its own; any other outcome,
        // including a null result, becomes NETWORK_ERROR.
        if (result != null && result.getData() != null) {
            IdListAnswer data = result.getData();

            List<ResultIdObject> pairs = new ArrayList<>();
            for (IdObject idObject : data.getContents()) {
                String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
                // A placeholder string replaces a missing modification time, so every id still
                // gets a non-null value in its ResultIdObject.
                if (lastModifiedAt == null) {
                    lastModifiedAt = "missing_timestamp";
                }
                pairs.add(new ResultIdObject(idObject.getId(), lastModifiedAt));
            }

            Log.d(getType().mIdentifier, "fetchAllIds(): loaded " + pairs.size() + " ids");
            return new SyncData<>(pairs, null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        // Loads the requested ids in one blocking call and turns each facility into a ResultObject
        // with id, full JSON, snippet JSON and meta lastModifiedAt.
        CommunityResult<List<Facility>> result = getOA().cms().communityAddon().loadFacilities(ids).sync();
        if (result != null && result.getData() != null) {
            List<ResultObject> dicts = new ArrayList<>();

            long tick1 = System.currentTimeMillis();
            // The full and snippet conversions are timed separately, and the two durations are
            // logged under the TIMING tag.
            List<ObjectNode> objectNodes = getDbJson().asJsons(result.getData());
            long tick2 = System.currentTimeMillis();

            Log.d("TIMING", "Converting objects back to json took " + (tick2 - tick1));

            long tick3 = System.currentTimeMillis();
            List<ObjectNode> objectNodes2 = getDbJson().asSnippetJson(result.getData());
            long tick4 = System.currentTimeMillis();

            Log.d("TIMING", "Converting objects to snippet-json took " + (tick4 - tick3));

            // The two JSON lists are read by index, so asJsons and asSnippetJson must return one
            // entry per facility in the same order as result.getData().
            for (int i = 0; i < result.getData().size(); i++) {
                Facility item = result.getData().get(i);
                dicts.add(new ResultObject(item.getId(), objectNodes.get(i), objectNodes2.get(i), SyncUtils.getMetaLastModifiedAt(item)));
            }

            Log.d(getType().mIdentifier, "fetchObjectsFromServer(): loaded " + dicts.size() + " ids");
            return new SyncData<>(dicts, null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @NonNull ObjectNode jsonObject) {
        // Success needs the answer to be Boolean.TRUE. A false or null answer without
        // NOT_LOGGED_IN falls through to NETWORK_ERROR.
        CommunityResult<Boolean> result = getOA().cms().communityAddon().deleteFacility(id).sync();
        if (result != null && result.getData() != null && result.getData()) {
            Log.d(getType().mIdentifier, "deleteObjectOnServer(): successfully deleted " + id);
            return new SyncData<>(new DeleteResultObject(id, null), null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "deleteObjectOnServer(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "deleteObjectOnServer(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    /**
     * Uploads a locally created facility. The stored JSON is split into parts the backend already
     * knows and local-only images and documents. Only the backend parts are sent, and the local
     * parts are merged back into the returned facility.
     */
    @NonNull
    @Override
    protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode jsonObject, String path) {
        Facility facility = getDbJson().fromJson(jsonObject, Facility.class);

        // CONTINUE_WITH_OBJECT_ERROR is returned when the stored JSON can't be parsed or fails the
        // syncability check.
        if (facility == null || !SyncUtils.isSyncable(facility)) {
            Log.e(getType().mIdentifier, "createObjectOnServer(): facility is not valid: " + jsonObject.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        List<Image> backendImages = extractBackendImages(facility.getImages());
        // removeAll relies on equals of Image. For example, images [A with a backend id, B with a
        // local id] give backendImages [A] and nonBackendImages [B].
        List<Image> nonBackendImages = new ArrayList<>(facility.getImages());
        nonBackendImages.removeAll(backendImages);

        IdObject primaryImage = facility.getPrimaryImage();
        boolean nonBackendPrimaryImage;

        // The primary image counts as local when it has no backend id or its backend id is a local
        // one; such an image is withheld from the upload and restored afterwards.
        if (primaryImage != null && (SyncUtils.getObjectBackendId(primaryImage) == null ||
                SyncUtils.isLocalId(SyncUtils.getObjectBackendId(primaryImage)))) {
            nonBackendPrimaryImage = true;
        } else {
            nonBackendPrimaryImage = false;
        }

        List<Document> backendDocuments = extractBackendDocuments(facility.getDocuments());
        List<Document> nonBackendDocuments = new ArrayList<>(facility.getDocuments());
        nonBackendDocuments.removeAll(backendDocuments);

        // The facility's local id is sent in meta.externalInfo, while id and localId are cleared
        // below, so the server assigns the id.
        Meta externalInfoMeta = (facility.getMeta() != null ? facility.getMeta().newBuilder() : Meta.builder())
                .externalInfo(IdObject.builder().id(SyncUtils.getLocalId(facility)).build())
                .build();

        // Upload only backend images and documents; local ones are merged back into the result from the backend
        Facility strippedFacility = facility.newBuilder()
                .id(null)
                .set("localId", null)
                .primaryImage(nonBackendPrimaryImage ? null : primaryImage)
                .images(backendImages)
                .documents(backendDocuments)
                .meta(externalInfoMeta)
                .build();

        ObjectNode uploadJson = SyncUtils.asUploadJson(strippedFacility);

        CommunityResult<SyncAnswer<Facility>> result = getOA().cms().communityAddon().createFacility(uploadJson).sync();
        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            Log.d(getType().mIdentifier, "createObjectOnServer(): successfully created");

            Facility backendFacility = result.getData().getObject();

            // Server images come first and local ones follow. In the example above, the server
            // returns [A'] and the combined list is [A', B].
            List<Image> combinedImages = new ArrayList<>(backendFacility.getImages());
            combinedImages.addAll(nonBackendImages);

            List<Document> combinedDocuments = new ArrayList<>(backendFacility.getDocuments());
            combinedDocuments.addAll(nonBackendDocuments);

            // The result keeps the server's id and fields; only the images, documents and a local
            // primary image come from the local copy.
            Facility combined = backendFacility.newBuilder()
                    .images(combinedImages)
                    .primaryImage(nonBackendPrimaryImage ? primaryImage : backendFacility.getPrimaryImage())
                    .documents(combinedDocuments)
                    .build();

            // The ResultObject is keyed by the backend id of the combined facility.
            return new SyncData<>(new ResultObject(combined.getId(), getDbJson().asJson(combined), getDbJson().asSnippetJson(combined), SyncUtils.getMetaLastModifiedAt(combined)), null);
        } else if (result != null && result.getError() != null) {
            SyncError syncError;
            if (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                syncError = SyncError.NOT_LOGGED_IN;
            } else {
                syncError = SyncError.UNKNOWN_ERROR;
            }
            Log.e(getType().mIdentifier, "createObjectOnServer(): session error: " + syncError.name());
            return new SyncData<>(null, syncError);
        } else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            Log.e(getType().mIdentifier, "createObjectOnServer(): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        } else {
            Log.e(getType().mIdentifier, "createObjectOnServer(): network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    /**
     * Same split, upload and merge as createObjectOnServer, but the request targets the given
     * backend id. The facility's own id is kept and only localId is cleared.
     */
    @NonNull
    @Override
    protected SyncData<ResultObject> updateObjectOnServer(@NonNull String id, @NonNull ObjectNode jsonObject, @NonNull List<SyncPatch> patches, String path) {
        Facility facility = getDbJson().fromJson(jsonObject, Facility.class);

        if (facility == null || !SyncUtils.isSyncable(facility)) {
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): facility is not valid: " + jsonObject.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        List<Image> backendImages = extractBackendImages(facility.getImages());
        List<Image> nonBackendImages = new ArrayList<>(facility.getImages());
        nonBackendImages.removeAll(backendImages);

        IdObject primaryImage = facility.getPrimaryImage();
        boolean nonBackendPrimaryImage;

        if (primaryImage != null && (SyncUtils.getObjectBackendId(primaryImage) == null ||
                SyncUtils.isLocalId(SyncUtils.getObjectBackendId(primaryImage)))) {
            nonBackendPrimaryImage = true;
        } else {
            nonBackendPrimaryImage = false;
        }

        List<Document> backendDocuments = extractBackendDocuments(facility.getDocuments());
        List<Document> nonBackendDocuments = new ArrayList<>(facility.getDocuments());
        nonBackendDocuments.removeAll(backendDocuments);

        // externalInfo is cleared here, whereas create sets it to the local id.
        Meta externalInfoMeta = (facility.getMeta() != null ? facility.getMeta().newBuilder() : Meta.builder())
                .externalInfo(null)
                .build();

        // Upload only backend images and documents; local ones are merged back into the result from the backend
        Facility strippedFacility = facility.newBuilder()
                .set("localId", null)
                .primaryImage(nonBackendPrimaryImage ? null : primaryImage)
                .images(backendImages)
                .documents(backendDocuments)
                .meta(externalInfoMeta)
                .build();

        ObjectNode uploadJson = SyncUtils.asUploadJson(strippedFacility);

        // Blocking call addressed by the id argument, not by the id inside the uploaded JSON.
        CommunityResult<SyncAnswer<Facility>> result = getOA().cms().communityAddon().updateFacility(id, uploadJson).sync();
        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            Log.d(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): successfully updated");

            Facility backendFacility = result.getData().getObject();

            // Backend images and documents come first, followed by the local ones held back from
            // the upload.
            List<Image> combinedImages = new ArrayList<>(backendFacility.getImages());
            combinedImages.addAll(nonBackendImages);

            List<Document> combinedDocuments = new ArrayList<>(backendFacility.getDocuments());
            combinedDocuments.addAll(nonBackendDocuments);

            Facility combined = backendFacility.newBuilder()
                    .images(combinedImages)
                    .primaryImage(nonBackendPrimaryImage ? primaryImage : backendFacility.getPrimaryImage())
                    .documents(combinedDocuments)
                    .build();

            return new SyncData<>(new ResultObject(combined.getId(), getDbJson().asJson(combined), getDbJson().asSnippetJson(combined), SyncUtils.getMetaLastModifiedAt(combined)), null);
        } else if (result != null && result.getError() != null) {
            SyncError syncError;
            if (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                syncError = SyncError.NOT_LOGGED_IN;
            } else {
                syncError = SyncError.UNKNOWN_ERROR;
            }
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): session error: " + syncError.name());
            return new SyncData<>(null, syncError);
        } else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        } else {
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    /**
     * Returns null for every tag, path and object list, so this type reports no SyncError from
     * queue handling.
     */
    @Nullable
    @Override
    protected SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String path, @NonNull List<ObjectNode> jsonObjects) {
        return null;
    }
}
