/*
 * Keeps the user's starred baskets as a sync repository. star() writes a copy of a basket into the
 * local sync engine, unstar() goes through the inherited delete(), and the sync callbacks below
 * push those local changes to the community synchronization API and pull the remote list back.
 * fetchAllIds() supplies the server's ids with modification stamps, fetchObjectsFromServer() loads
 * full baskets for a chunk of those ids, and createObjectOnServer() and deleteObjectOnServer()
 * star and unstar one id at a time. The generic newItem(), create() and update() methods throw,
 * and server updates are refused, so starring and unstarring are the only ways entries change. The
 * paging loaders read ids in blocks and then fetch basket contents for each block.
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
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StarredBasketsRepository extends Repository<Basket> {

    /**
     * Registers under Type.STARRED_BASKETS; the class holds no fields of its own, so all state
     * lives in the base Repository and the sync engine.
     */
    protected StarredBasketsRepository(@NonNull OAX oa) {
        super(oa, Type.STARRED_BASKETS);
    }

    /**
     * Returns null for every tag and queue without reading the items, so queued entries get no
     * handling specific to this repository.
     */
    @Nullable
    @Override
    protected SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String queueId, @NonNull List<ObjectNode> items) {
        return null;
    }

    /**
     * Answers true unconditionally for this repository; how the flag is applied is decided by the
     * base Repository.
     */
    @Override
    protected boolean prioritizeLocalDeletesOverRemoteUpdates() {
        return true;
    }

    /**
     * Always throws; entries come into this repository only through star(), which copies an
     * existing backend basket.
     */
    @NonNull
    @Override
    public Basket newItem(@Nullable Bundle bundle) {
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    /**
     * Not available for this repository.
     */
    @Override
    @NonNull
    public BaseRequest<Basket> create(@NonNull Basket item) {
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    /**
     * Not available for this repository.
     */
    @Override
    @NonNull
    public BaseRequest<Basket> update(@NonNull Basket item) {
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    /**
     * Star a basket.
     *
     * @param basket The basket to star.
     * @return Boolean if the basket was created.
     */
    @NonNull
    public BaseRequest<Boolean> star(@NonNull final Basket basket) {
        // Only baskets that already carry a backend id can be starred; a missing id, a local-only
        // id or an invalid basket yields a finished request with false and leaves the sync engine
        // untouched.
        final String backendId = SyncUtils.getBackendId(basket);
        if (backendId == null || SyncUtils.isLocalId(backendId) || !basket.isValid()) {
            return new ResultRequest<>(false);
        }

        // The stored copy keeps the backend id as its id and carries a freshly generated local id
        // under "localId"; that local id is later sent in the create broadcast together with the
        // backend id.
        final String localId = getSyncEngine().generateId();
        final Basket starredBasket = basket.newBuilder()
                .id(backendId)
                .set("localId", localId)
                .build();

        BaseRequest<Basket> lazyBasket = getOA().util().block(new Block<Basket>() {
            @Override
            public Basket get() {
                // The timestamp is derived from a fixed one second (1000 ms) rather than the
                // current clock, so every star passes the same timestamp to the sync engine.
                String timestamp = TimestampUtils.iso8601Timestamp(TimeUnit.SECONDS.toMillis(1L));
                // Writes both the full and the snippet JSON of the copy; a null result means
                // nothing was stored, and the block then returns a null basket.
                ObjectNode json = getSyncEngine().create(null, getDbJson().asJson(starredBasket), getDbJson().asSnippetJson(starredBasket), timestamp);
                if (json != null) {
                    // Refreshing the cached ids before broadcasting lets isStarred() already
                    // report true for this basket when listeners react to the broadcast.
                    refreshCachedIds();

                    sendCreateBroadcast(localId, backendId);

                    return getDbJson().fromJson(json, Basket.class);
                }

                return null;
            }
        });

        // Maps the stored basket to true and a null one to false, so callers only see whether the
        // star was written.
        return new TransformOptionalRequest<Basket, Boolean>(lazyBasket) {
            @Override
            public Boolean to(Basket result) {
                return (result != null);
            }
        };
    }

    /**
     * Remove a basket from the starred list, this is an alias for {@link #delete(Basket)}.
     *
     * @param basket The basket to unstar.
     * @return Boolean if the basket was deleted.
     */
    @NonNull
    public BaseRequest<Boolean> unstar(@NonNull final Basket basket) {
        // Delegates to the inherited delete(); a null request means there is nothing to delete and
        // answers false, otherwise a non-null deleted basket becomes true and a null one false.
        BaseRequest<Basket> removeRequest = delete(basket);

        if (removeRequest != null) {
            return new ChainedOptionalRequest<Basket, Boolean>(removeRequest) {
                @NonNull
                @Override
                public BaseRequest<Boolean> with(Basket result) {
                    return new ResultRequest<>((result != null));
                }
            };
        }

        return new ResultRequest<>(false);
    }

    /**
     * Check if a {@link Basket} is in favorites, if it has an ID.
     *
     * @param basket The basket to check against.
     * @return {@code true} or {@code false}
     */
    public boolean isStarred(Basket basket) {
        // Checks the basket's backend id against the repository's known ids via hasId(); star()
        // refreshes those ids after each successful write, so a fresh star is seen here at once.
        return super.hasId(SyncUtils.getBackendId(basket));
    }

    /**
     * Loads the starred {@link BasketSnippet}s from the API.
     *
     * @param query the repository query
     * @return PageableRequest with BasketSnippets
     */
    public PageableRequest<BasketSnippet> loadBasketSnippets(@NonNull final StarredBasketsRepositoryQuery query) {
        return loadBasketSnippets(query, null);
    }

    /**
     * Loads the starred {@link Basket}s from the API.
     *
     * @param query the repository query
     * @return PageableRequest with Baskets
     */
    public PageableRequest<Basket> loadBaskets(@NonNull final StarredBasketsRepositoryQuery query) {
        return loadBaskets(query, null);
    }

    /**
     * Loads the starred {@link BasketSnippet}s from the API with an alternative caching behaviour.
     *
     * @param query          the repository query
     * @param cachingOptions the caching options
     * @return PageableRequest with BasketSnippets
     */
    public PageableRequest<BasketSnippet> loadBasketSnippets(@NonNull final StarredBasketsRepositoryQuery query, @Nullable final CachingOptions cachingOptions) {
        // Builds a two-stage pager: the id provider loads blocks of starred ids from this
        // repository by offset and limit, e.g. offset 20 and limit 10 become newBlockQuery(20,
        // 10), and the data provider then loads snippets for exactly those ids; both stages use
        // the same caching options, and query.mCount is passed as the factory's count argument.
        return RequestFactory.createChainedPagerRequest(query.mCount, new Pager.DataProvider<BasketSnippet>() {
            @NonNull
            @Override
            public BaseRequest<List<BasketSnippet>> provideRequest(@NonNull List<String> ids) {
                return getOA().contents().loadBasketSnippets(ids, cachingOptions);
            }
        }, new Pager.IdProvider<IdListResponse>() {
            @NonNull
            @Override
            public BaseRequest<IdListResponse> provideRequest(int offset, int limit) {
                return loadIds(query.newBlockQuery(offset, limit), cachingOptions);
            }
        });
    }

    /**
     * Loads the starred {@link Basket}s from the API with an alternative caching behaviour.
     *
     * @param query          the repository query
     * @param cachingOptions the caching options
     * @return PageableRequest with Baskets
     */
    public PageableRequest<Basket> loadBaskets(@NonNull final StarredBasketsRepositoryQuery query, @Nullable final CachingOptions cachingOptions) {
        // Same two-stage paging as loadBasketSnippets, but the data provider loads full Basket
        // objects for each block of ids.
        return RequestFactory.createChainedPagerRequest(query.mCount, new Pager.DataProvider<Basket>() {
            @NonNull
            @Override
            public BaseRequest<List<Basket>> provideRequest(@NonNull List<String> ids) {
                return getOA().contents().loadBaskets(ids, cachingOptions);
            }
        }, new Pager.IdProvider<IdListResponse>() {
            @NonNull
            @Override
            public BaseRequest<IdListResponse> provideRequest(int offset, int limit) {
                return loadIds(query.newBlockQuery(offset, limit), cachingOptions);
            }
        });
    }

    @NonNull
    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // Load all starred ids
        CommunityResult<IdListAnswer> response = getOA().communityX().synchronization()
                .loadStarredBasketIds()
                .sync();

        // Three outcomes: any data yields the id list, a NOT_LOGGED_IN error is passed on as such,
        // and every other case, including a null response, is reported as NETWORK_ERROR.
        if (response != null && response.getData() != null) {
            IdListAnswer idListAnswer = response.getData();
            List<IdObject> idObjectList = idListAnswer.getContents();

            List<ResultIdObject> resultIdObjectList = new ArrayList<>();

            // Each server id becomes a ResultIdObject with its last-modified value; ids without
            // one get the placeholder "missing_timestamp", so no entry carries a null stamp.
            for (IdObject idObject : idObjectList) {
                String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
                if (lastModifiedAt == null) {
                    lastModifiedAt = "missing_timestamp";
                }
                resultIdObjectList.add(new ResultIdObject(idObject.getId(), lastModifiedAt));
            }

            Log.d(getType().mIdentifier, "fetchAllIds(): loaded " + resultIdObjectList.size() + " ids");
            return new SyncData<>(resultIdObjectList, null);
        } else if (response != null && response.getError() != null && response.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> idsChunk) {
        CommunityResult<List<Basket>> response = getOA().communityX().synchronization()
                .loadBaskets(idsChunk)
                .sync();
        // Each basket of the chunk becomes a ResultObject with its id, full JSON, snippet JSON and
        // meta last-modified value, in the order the server returns them; errors follow the same
        // three-way split as fetchAllIds().
        if (response != null && response.getData() != null) {
            List<Basket> orderedBasketList = response.getData();

            List<ResultObject> resultObjectList = new ArrayList<>();
            for (Basket basket : orderedBasketList) {
                resultObjectList.add(new ResultObject(basket.getId(), getDbJson().asJson(basket), getDbJson().asSnippetJson(basket), SyncUtils.getMetaLastModifiedAt(basket)));
            }

            Log.d(getType().mIdentifier, "fetchObjectsFromServer(): loaded " + resultObjectList.size() + " ids");
            return SyncData.create(resultObjectList, null);
        } else if (response != null && response.getError() != null && response.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NOT_LOGGED_IN");
            return SyncData.create(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NETWORK_ERROR");
            return SyncData.create(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String objectId, @Nullable ObjectNode payload) {
        // Unstar basket
        CommunityResult<IdListAnswer> response = getOA().communityX().synchronization()
                .unstarBasket(objectId)
                .sync();
        // Success needs both data and no error; a NOT_LOGGED_IN error is passed on, and any other
        // outcome, including a null response, is returned as NETWORK_ERROR.
        if (response != null && response.getData() != null && response.getError() == null) {
            Log.d(getType().mIdentifier, "deleteObjectOnServer(): successfully deleted/unstarred " + objectId);
            // The delete result carries only the unstarred id, with null as its second argument.
            return SyncData.create(new DeleteResultObject(objectId, null), null);
        } else if (response != null && response.getError() != null && response.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "deleteObjectOnServer(): error NOT_LOGGED_IN");
            return SyncData.create(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "deleteObjectOnServer(): error UNKNOWN_ERROR -> continue");
            return SyncData.create(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode payload, @NonNull String timestamp) {
        // The payload id is the backend id, since star() built the stored copy with id(backendId);
        // a missing or JSON-null id returns CONTINUE_WITH_OBJECT_ERROR without any network call.
        String id = payload.path("id").asText(null);
        if (id == null) {
            return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Star basket
        CommunityResult<IdListAnswer> response = getOA().communityX().synchronization()
                .starBasket(id)
                .sync();
        if (response != null && response.getData() != null && response.getError() == null) {
            Log.d(getType().mIdentifier, "createObjectOnServer(): successfully created/starred " + id);
            // On success the payload itself is returned as the stored JSON, its snippet JSON is
            // rebuilt by parsing the payload into a Basket, and the timestamp given by the caller
            // is kept.
            return SyncData.create(new ResultObject(id, payload, getDbJson().asSnippetJson(getDbJson().fromJson(payload, Basket.class)), timestamp), null);
        } else if (response != null && response.getError() != null && response.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "createObjectOnServer(): error NOT_LOGGED_IN");
            return SyncData.create(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "createObjectOnServer(): error UNKNOWN_ERROR -> continue");
            return SyncData.create(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<ResultObject> updateObjectOnServer(@NonNull String objectId, @NonNull ObjectNode payload, @NonNull List<SyncPatch> patches, @NonNull String timestamp) {
        // Never contacts the server: it logs and returns CONTINUE_WITH_OBJECT_ERROR, in line with
        // update(), which throws for this repository.
        Log.e(StarredBasketsRepository.class.getName(), "updateObjectOnServer must not be called for the starred baskets");

        return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }
}
