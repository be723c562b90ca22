/*
 * A read-only image repository. Local creation, editing and deletion calls throw
 * UnsupportedOperationException, and the sync engine's server write hooks log an error and return
 * CONTINUE_WITH_OBJECT_ERROR. Reading has two paths. The public loaders build a chained pager
 * request that asks loadIds for a window of ids and then loads snippets or full images for those
 * ids through the contents module. For synchronization, fetchAllIds and fetchObjectsFromServer
 * make a blocking sync() call to the community synchronization module and wrap the outcome in
 * SyncData. NOT_LOGGED_IN is passed through, and every other failure becomes NETWORK_ERROR.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.paging.Pager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * {@link ImagesRepository} is mostly a way of reading images.
 */
public class ImagesRepository extends Repository<Image> {

    /**
     * Binds the repository to Type.IMAGES, whose mIdentifier is also the log tag used by the fetch
     * methods below.
     */
    public ImagesRepository(OAX oa) {
        super(oa, Type.IMAGES);
    }

    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String objectId, List<ObjectNode> separateUploads) {
        // A null SyncError is the same value the fetch methods use to signal success, so queued
        // entries for images finish without error and nothing is uploaded here.
        return null;
    }

    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public Image newItem(Bundle patches) {
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public BaseRequest<Image> create(Image item) {
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public BaseRequest<Image> update(Image item) {
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public BaseRequest<Image> delete(Image item) {
        throw new UnsupportedOperationException("delete() is not available for this repository");
    }

    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public BaseRequest<List<String>> deleteByIds(Collection<String> itemIds) {
        throw new UnsupportedOperationException("deleteByIds() is not available for this repository");
    }

    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public Image newImage(String id, String userId) {
        // The inherited image and document factories are refused too, so no repository method here
        // can create content locally.
        throw new UnsupportedOperationException("newImage() is not available for this repository");
    }

    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public BaseRequest<Image> createImage(Image image) {
        throw new UnsupportedOperationException("createImage() is not available for this repository");
    }

    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public Document newDocument(String id, String userId) {
        throw new UnsupportedOperationException("newDocument() is not available for this repository");
    }

    /**
     * @throws UnsupportedOperationException
     */
    @Override
    public BaseRequest<Document> createDocument(Document document) {
        throw new UnsupportedOperationException("createDocument() is not available for this repository");
    }

    /**
     * @param filterOptions The options containing the query to filter the results.
     *
     * @return a {@link BaseRequest}
     */
    public PageableRequest<ImageSnippet> loadImageSnippet(ImagesRepositoryQuery filterOptions) {
        // Same as loadImageSnippets with null caching options.
        return loadImageSnippets(filterOptions, null);
    }

    /**
     * @param filterOptions The options containing the query to filter the results.
     *
     * @return a {@link BaseRequest}
     */
    public PageableRequest<Image> loadImages(ImagesRepositoryQuery filterOptions) {
        // Same as loadOois with null caching options, giving full Image objects instead of
        // snippets.
        return loadOois(filterOptions, null);
    }

    /**
     * @param filterOptions The options containing the query to filter the results.
     * @param cachingOptions An optional {@link CachingOptions} parameter
     *
     * @return a {@link BaseRequest}
     */
    public PageableRequest<ImageSnippet> loadImageSnippets(final ImagesRepositoryQuery filterOptions, final CachingOptions cachingOptions) {
        // The query's mCount goes to the pager as its count. The pager gets ids for a window
        // (startIndex, limit) from the IdProvider and objects for a list of ids from the
        // DataProvider. Both use the same cachingOptions.
        return RequestFactory.createChainedPagerRequest(filterOptions.mCount,
                new Pager.DataProvider<ImageSnippet>() {
                    @Override
                    public BaseRequest<List<ImageSnippet>> provideRequest(List<String> ids) {
                        return getOA().contents().loadImageSnippets(ids, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int startIndex, int limit) {
                        // Each window's id request is built from filterOptions via newBlockQuery,
                        // so the filter applies to every page and only the window changes.
                        return loadIds(filterOptions.newBlockQuery(startIndex, limit), cachingOptions);
                    }
                });
    }

    /**
     * @param filterOptions The options containing the query to filter the results.
     * @param cachingOptions An optional {@link CachingOptions} parameter
     *
     * @return a {@link BaseRequest}
     */
    public PageableRequest<Image> loadOois(final ImagesRepositoryQuery filterOptions, final CachingOptions cachingOptions) {
        // Same two-provider structure as loadImageSnippets, except the data provider loads full
        // Image objects through contents().loadImages.
        return RequestFactory.createChainedPagerRequest(filterOptions.mCount,
                new Pager.DataProvider<Image>() {
                    @Override
                    public BaseRequest<List<Image>> provideRequest(List<String> ids) {
                        return getOA().contents().loadImages(ids, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int startIndex, int limit) {
                        return loadIds(filterOptions.newBlockQuery(startIndex, limit), cachingOptions);
                    }
                });
    }

    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // sync() blocks the calling thread until the server answers.
        final CommunityResult<IdListAnswer> result = getOA().communityX().synchronization().loadImageIds().sync();

        // Data wins over any error, so a result that carries both is treated as success.
        if (result != null && result.getData() != null) {
            IdListAnswer idListAnswer = result.getData();

            List<ResultIdObject> idObjects = new ArrayList<>();

            for (IdObject idObject : idListAnswer.getContents()) {
                String lastModified = SyncUtils.getLastModifiedAt(idObject);

                // An id without a last-modified value is stored with the literal
                // "missing_timestamp". For example, an IdObject with id "42" and no timestamp
                // becomes ResultIdObject("42", "missing_timestamp").
                idObjects.add(new ResultIdObject(idObject.getId(), lastModified != null ? lastModified : "missing_timestamp"));
            }

            Log.d(getType().mIdentifier, "fetchAllIds(): loaded " + idObjects.size() + " ids");

            return new SyncData<>(idObjects, null);
        }

        if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchAllIds(): error NOT_LOGGED_IN");

            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        // Reached when result is null, when data is null with no error, or when the error is
        // anything other than NOT_LOGGED_IN.
        Log.e(getType().mIdentifier, "fetchAllIds(): error NETWORK_ERROR");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        final CommunityResult<List<Image>> result = getOA().communityX().synchronization().loadImages(ids).sync();

        if (result != null && result.getData() != null) {
            List<ResultObject> idObjects = new ArrayList<>();

            for (Image image : result.getData()) {
                // Each image is stored in three forms: the full JSON, the snippet JSON and its
                // meta last-modified value. Unlike fetchAllIds, there is no fallback if that value
                // is null.
                idObjects.add(new ResultObject(image.getId(),
                        getDbJson().asJson(image),
                        getDbJson().asSnippetJson(image),
                        SyncUtils.getMetaLastModifiedAt(image)));
            }

            Log.d(getType().mIdentifier, "fetchObjectsFromServer(): loaded " + idObjects.size() + " ids");

            return new SyncData<>(idObjects, null);
        }

        if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NOT_LOGGED_IN");

            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NETWORK_ERROR");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @Override
    protected SyncData<ResultObject> createObjectOnServer(ObjectNode jsonNode, String server_id) {
        Log.e(ImagesRepository.class.getName(), "createObjectOnServer must not be called for images");
        // Returns an error code with no result object instead of throwing, so the sync engine
        // receives a normal SyncData.
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String server_id, ObjectNode jsonNode, List<SyncPatch> syncPatches, String metaLastModified) {
        Log.e(ImagesRepository.class.getName(), "updateObjectOnServer must not be called for images");
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String server_id, ObjectNode jsonNode) {
        Log.e(ImagesRepository.class.getName(), "deleteObjectOnServer must not be called for images");
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    protected boolean shouldCacheIdsInMemory() {
        // Answers false, so this repository does not ask the base class to keep its ids in memory.
        return false;
    }

    @Override
    protected List<FilterSuggestion> generateSuggestions(IdListResponse idListResponse, RepositoryQuery query) {
        // Suggestions for image queries are category suggestions only, computed from the sync
        // engine and the id list that was already loaded.
        return FilterSuggestionGenerator.generateCategorySuggestions(getSyncEngine(), idListResponse, query);
    }
}
