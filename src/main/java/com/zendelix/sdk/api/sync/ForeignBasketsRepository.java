/*
 * Repository for baskets written by other authors that the user edits. update stamps the basket
 * with a new last-modified time, keeps only the images extractSyncableImages returns, writes the
 * result to the sync engine and broadcasts the change. Fetching, deleting and updating on the
 * server, as well as the keys left out of diffs, are delegated to the regular baskets repository
 * obtained from RepositoryManager, so both share one network path.
 */
package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Set;

public class ForeignBasketsRepository extends ForeignContentRepository<Basket> {

    public ForeignBasketsRepository(final OAX oa) {
        // The superclass keeps the cached ids of baskets opened for editing under
        // FOREIGN_BASKETS_ID_CACHE.
        super(oa, Repository.Type.FOREIGN_BASKETS, RepositoryManager.StringSetSyncSetting.FOREIGN_BASKETS_ID_CACHE);
    }

    /**
     * Updates the given basket in the sync engine.
     *
     * @param basket The basket
     */
    @Override
    public BaseRequest<Basket> update(final Basket basket) {
        // Returns null rather than a request when the basket can't be synced or its id is not a
        // foreign basket id, so callers must check the returned request for null.
        if (!SyncUtils.isSyncable(basket) || Repository.Type.fromId(basket.getId()) != Repository.Type.FOREIGN_BASKETS) {
            return null;
        }

        // The engine update runs inside a Block, and its result is delivered through the returned
        // BaseRequest.
        return getOA().util().block(new Block<Basket>() {
            @Override
            public Basket get() {
                // The existing meta and timestamp are copied into builders so that only
                // lastModifiedAt changes; when either is missing, an empty builder is used.
                Meta.Builder metaBuilder = basket.getMeta() != null
                        ? basket.getMeta().newBuilder()
                        : Meta.builder();

                Timestamp.Builder timestampBuilder = basket.getMeta() != null && basket.getMeta().getTimestamp() != null
                        ? basket.getMeta().getTimestamp().newBuilder()
                        : Timestamp.builder();

                // The basket's image list is replaced by what extractSyncableImages returns for
                // this basket id.
                List<Image> images = extractSyncableImages(basket.getImages(), basket.getId());

                Basket updatedBasket = basket.newBuilder()
                        .meta(metaBuilder.timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build())
                        .images(images)
                        .build();

                // The engine gets the local id plus both the full JSON and the snippet JSON. A
                // null result makes the request yield null and sends no broadcast.
                ObjectNode updateJson = getSyncEngine().update(SyncUtils.getLocalId(updatedBasket), getDbJson().asJson(updatedBasket), getDbJson().asSnippetJson(updatedBasket));
                Basket updatedContent = updateJson == null ? null : getDbJson().fromJson(updateJson, Basket.class);
                if (updatedContent != null) {
                    // The broadcast carries the local and backend id of the stored basket, not of
                    // the input.
                    sendUpdateBroadcast(SyncUtils.getLocalId(updatedContent), SyncUtils.getBackendId(updatedContent));
                }

                return updatedContent;
            }
        });
    }

    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        // Uses the regular baskets repository, so foreign baskets are fetched through the same
        // endpoint.
        return RepositoryManager.instance(getOA().getContext()).getBaskets().fetchObjectsFromServer(ids);
    }

    // <editor-fold defaultstate="collapsed" desc="ChangeQueue">
    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String localId, List<ObjectNode> queue) {
        // Queued changes are not handled for baskets
        return null;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Net layer">
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String backendId, ObjectNode deletedData) {
        // Deletion on the server goes through the regular baskets repository.
        return RepositoryManager.instance(getOA().getContext()).getBaskets().deleteObjectOnServer(backendId, deletedData);
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String backendId, ObjectNode jsonSnippet, List<SyncPatch> patch, String etag) {
        // The backend id, snippet, patch list and etag are passed through unchanged.
        return RepositoryManager.instance(getOA().getContext()).getBaskets().updateObjectOnServer(backendId, jsonSnippet, patch, etag);
    }

    // </editor-fold>

    @Override
    protected Set<String> blacklistedKeysForDiff() {
        // Uses the same diff key set as regular baskets, so both ignore the same fields when
        // computing patches.
        return RepositoryManager.instance(getOA().getContext()).getBaskets().blacklistedKeysForDiff();
    }
}
