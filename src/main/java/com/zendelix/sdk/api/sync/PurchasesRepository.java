/*
 * Serves purchased items as a read-only repository: it can page and sync them from the server, but
 * it refuses to create, change or delete them. The two paging loaders give RequestFactory a pair
 * of providers. One builds an ID request for a block of the query through loadIds, and the other
 * loads snippets or detailed objects for a list of IDs through the contents API. During sync,
 * fetchAllIds supplies every purchased ID with its modification timestamp, and
 * fetchObjectsFromServer turns full objects into stored JSON records. The server-write hooks make
 * no request: they log and return CONTINUE_WITH_OBJECT_ERROR.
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
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.PurchasesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PurchasesRepository extends Repository<OoiDetailed> {

    public PurchasesRepository(OAX oa) {
        super(oa, Repository.Type.PURCHASES);
    }

    /**
     * Fails at once with UnsupportedOperationException, as create, update, delete and deleteByIds
     * below do, so callers cannot build or edit purchases through this repository.
     */
    @Override
    public OoiDetailed newItem(@NonNull Bundle data) {
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    @Override
    public BaseRequest<OoiDetailed> create(@NonNull OoiDetailed object) {
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @Override
    public BaseRequest<OoiDetailed> update(@NonNull OoiDetailed object) {
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @Override
    public BaseRequest<OoiDetailed> delete(@NonNull OoiDetailed object) {
        throw new UnsupportedOperationException("delete() is not available for this repository");
    }

    @Override
    public BaseRequest<List<String>> deleteByIds(@NonNull Collection<String> objectIds) {
        throw new UnsupportedOperationException("deleteByIds() is not available for this repository");
    }

    /**
     * Shorthand for the two-argument overload with no caching options.
     */
    public PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull PurchasesRepositoryQuery query) {
        return loadOoiSnippets(query, null);
    }

    /**
     * Shorthand for the two-argument overload with no caching options.
     */
    public PageableRequest<OoiDetailed> loadOois(@NonNull PurchasesRepositoryQuery query) {
        return loadOois(query, null);
    }

    /**
     * query.mCount goes to the pager as its count. The ID provider turns each (startIndex,
     * blockSize) pair into a block query, and the data provider loads snippets for whatever ID
     * list it is given. Both anonymous classes capture the same cachingOptions, so ID and content
     * requests share one caching setting.
     */
    public PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull final PurchasesRepositoryQuery query, @Nullable final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(query.mCount,
                new Pager.DataProvider<OoiSnippet>() {
                    @Override
                    public BaseRequest<List<OoiSnippet>> provideRequest(List<String> itemIds) {
                        return getOA().contents().loadOoiSnippets(itemIds, cachingOptions);
                    }
                }, new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int startIndex, int blockSize) {
                        return loadIds(query.newBlockQuery(startIndex, blockSize), cachingOptions);
                    }
                });
    }

    /**
     * Same chaining as loadOoiSnippets, except that the data provider loads full detailed objects
     * for each block of IDs.
     */
    public PageableRequest<OoiDetailed> loadOois(@NonNull final PurchasesRepositoryQuery query, @Nullable final CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(query.mCount,
                new Pager.DataProvider<OoiDetailed>() {
                    @Override
                    public BaseRequest<List<OoiDetailed>> provideRequest(List<String> itemIds) {
                        return getOA().contents().loadOois(itemIds, cachingOptions);
                    }
                }, new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(int startIndex, int blockSize) {
                        return loadIds(query.newBlockQuery(startIndex, blockSize), cachingOptions);
                    }
                });
    }

    @NonNull
    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // The result is held as a raw CommunityResult, and its data is cast to IdListAnswer below.
        @SuppressWarnings("rawtypes") CommunityResult result = getOA().communityX()
                .synchronization()
                .loadPurchaseIds()
                .sync();
        // Data wins even if an error is also set. Without data, only NOT_LOGGED_IN gets its own
        // SyncError; any other case, including a null result, falls through to NETWORK_ERROR.
        if (result != null && result.getData() != null) {
            //noinspection unchecked
            IdListAnswer answer = (IdListAnswer) result.getData();
            List<ResultIdObject> resultIds = new ArrayList<>();
            for (IdObject idObject : answer.getContents()) {
                String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
                // An ID without a last-modified timestamp is kept rather than dropped: it is
                // recorded with the placeholder string "missing_timestamp", so the timestamp in
                // every ResultIdObject is non-null.
                if (lastModifiedAt == null) {
                    lastModifiedAt = "missing_timestamp";
                }

                resultIds.add(new ResultIdObject(idObject.getId(), lastModifiedAt));
            }
            // Logs under the repository type's identifier, so sync logs can be filtered per
            // repository.
            Log.d(getType().mIdentifier, "fetchAllIds(): loaded " + resultIds.size() + " ids");

            // A null error marks success, and the list may be empty if the answer held no
            // contents.
            return new SyncData<>(resultIds, null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchAllIds(): error NOT_LOGGED_IN");

            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }
        Log.e(getType().mIdentifier, "fetchAllIds(): error NETWORK_ERROR");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        //noinspection unchecked
        CommunityResult<List<OoiDetailed>> result = (CommunityResult) getOA().communityX().synchronization().loadOois(ids).sync();
        // Maps outcomes the same way as fetchAllIds: data means success, NOT_LOGGED_IN keeps its
        // own error, and anything else, including a null result, becomes NETWORK_ERROR.
        if (result != null && result.getData() != null) {
            List<ResultObject> resultObjects = new ArrayList<>();
            for (OoiDetailed ooi : result.getData()) {
                // Each object becomes one record holding its ID, its full JSON and snippet JSON
                // from getDbJson(), and its meta last-modified timestamp.
                resultObjects.add(new ResultObject(
                        ooi.getId(),
                        getDbJson().asJson(ooi),
                        getDbJson().asSnippetJson(ooi),
                        SyncUtils.getMetaLastModifiedAt(ooi)));
            }
            Log.d(getType().mIdentifier, "fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids");

            return new SyncData<>(resultObjects, null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NOT_LOGGED_IN");

            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }
        Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NETWORK_ERROR");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @Nullable ObjectNode jsonBodyDiff) {
        // Makes no server request: it logs under the class name and returns no data with
        // CONTINUE_WITH_OBJECT_ERROR, which is also what createObjectOnServer and
        // updateObjectOnServer return.
        Log.e(PurchasesRepository.class.getName(), "deleteObjectOnServer must not be called for purchases");
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @NonNull
    @Override
    protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode fullJsonBody, @NonNull String tempId) {
        Log.e(PurchasesRepository.class.getName(), "createObjectOnServer must not be called for purchases");
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @NonNull
    @Override
    protected SyncData<ResultObject> updateObjectOnServer(@NonNull String id, @Nullable ObjectNode jsonBodyDiff, @Nullable List<SyncPatch> patches, @Nullable String lastModifiedAt) {
        Log.e(PurchasesRepository.class.getName(), "updateObjectOnServer must not be called for purchases");
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @NonNull
    @Override
    protected List<FilterSuggestion> generateSuggestions(@NonNull IdListResponse allIds, @NonNull RepositoryQuery query) {
        // Only category suggestions are produced, built from the sync engine and the full ID list
        // for the query.
        return FilterSuggestionGenerator.generateCategorySuggestions(getSyncEngine(), allIds, query);
    }

    @Nullable
    @Override
    protected SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String id, @NonNull List<ObjectNode> objectQueue) {
        // Returns null for every tag and ID without reading objectQueue, so queued entries report
        // no SyncError here.
        return null;
    }

}
