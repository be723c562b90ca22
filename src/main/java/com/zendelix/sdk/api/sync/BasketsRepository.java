/*
 * Manages baskets, which are ordered lists of item ids with a title, colour, category and images,
 * and keeps them in sync between the local sync store and the server. Local creates and updates
 * stamp meta timestamps, write full and snippet JSON through the sync engine, then broadcast the
 * change and rebuild an in-memory index of which baskets hold which item. The sync hooks fetch ids
 * and objects from the server and upload local baskets, first mapping local item ids to backend
 * ids. Five system baskets with fixed local ids are recreated on construction and after each
 * reset. Utils holds the pure list edit that updateItems applies to a loaded basket before saving
 * it.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.resources.AppResources;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class BasketsRepository extends Repository<Basket> {

    /**
     * Cap for the recently viewed basket; Utils.updateItems drops items from the end of the list
     * beyond this count.
     */
    public static final int MAXIMUM_COUNT_RECENTLY_VIEWED_ITEMS = 30;

    public static final String ARG_TITLE = "title";
    /**
     * Bundle key for the BasketId that newItem uses to give a basket a fixed system id.
     */
    private static final String ARG_BASKET_ID = "basket_id";
    /**
     * Category id that newItem assigns to every new basket.
     */
    public static final String DEFAULT_CATEGORY_ID = "4600";

    /**
     * Maps each basket's local id to the item ids it holds, in both local and backend form. It is
     * replaced as a whole by refreshCachedIds and is null until that first runs.
     */
    private Map<String, Set<String>> mCachedBasketItemIds;

    /**
     * Edits a basket's item list without saving it; updateItems below saves the result.
     */
    public static class Utils {

        /**
         * How updateItems combines the given ids with the basket's items: add or move to front,
         * remove, flip membership, or replace the whole list.
         */
        public enum BasketOp {
            ADD,
            REMOVE,
            TOGGLE,
            SET
        }

        /**
         * Returns the edited basket built from basketToEdit, or basketToEdit itself when ids is
         * null. Existing items and the given ids are both turned into backend ids where a mapping
         * exists, so mixed local and backend forms of one item compare equal. For example, with
         * items [a, b, c], ADD b gives [b, a, c], ADD d gives [d, a, b, c], REMOVE c gives [a, b],
         * and TOGGLE a gives [b, c].
         */
        public static Basket updateItems(Context context, Basket basketToEdit, BasketOp op, String... ids) {
            if (ids == null) {
                return basketToEdit;
            }
            Basket.Builder builder = basketToEdit.newBuilder();
            // map all basketItems to remoteIds
            final List<IdObject> basketItems = builder.getItems();
            // An entry whose mapped value is null has no backend id yet, so the loop below keeps
            // its local id instead.
            final Map<String, String> localIdToRemoteIdMap = RepositoryManager
                    .instance(context)
                    .mapLocalIdsToBackendIds(CollectionUtils.asIdList(basketItems));
            // The LinkedHashSet drops duplicates that appear once two local ids map to the same
            // backend id. Its order follows the map's iteration order.
            final Set<String> remoteIds = new LinkedHashSet<String>();
            for (Map.Entry<String, String> entry : localIdToRemoteIdMap.entrySet()) {
                if (entry.getValue() != null) {
                    remoteIds.add(entry.getValue());
                } else {
                    remoteIds.add(entry.getKey());
                }
            }

            final List<IdObject> idObjects = new ArrayList<IdObject>();
            for (String remoteId : remoteIds) {
                idObjects.add(IdObject.builder().id(remoteId).build());
            }
            // The builder's items now hold only the normalised ids, so the ops below compare like
            // with like.
            builder.items(idObjects);

            List<IdObject> items = builder.getItems();

            // The ids to apply are normalised the same way as the existing items.
            final Map<String, String> updateLocalIdToRemoteIdMap = RepositoryManager
                    .instance(context)
                    .mapLocalIdsToBackendIds(Arrays.asList(ids));
            final Set<String> updateRemoteIds = new LinkedHashSet<String>();
            for (Map.Entry<String, String> entry : updateLocalIdToRemoteIdMap.entrySet()) {
                if (entry.getValue() != null) {
                    updateRemoteIds.add(entry.getValue());
                } else {
                    updateRemoteIds.add(entry.getKey());
                }
            }

            // SET discards the current items and uses the given ids in their normalised order.
            if (op == BasketOp.SET) {
                final List<IdObject> idObjects2 = new ArrayList<IdObject>();
                for (String ooiId : updateRemoteIds) {
                    // Skips any id that is the basket's own local or backend id, so a basket never
                    // lists itself as an item.
                    if (!ooiId.equals(basketToEdit.getId())
                            && !ooiId.equals(SyncUtils.getBackendId(basketToEdit))) {
                        final IdObject mean = IdObject.builder().id(ooiId).build();
                        idObjects2.add(mean);
                    }
                }
                items = idObjects2;
            } else {
                for (String ooiId : updateRemoteIds) {
                    if (!ooiId.equals(basketToEdit.getId())
                            && !ooiId.equals(SyncUtils.getBackendId(basketToEdit))) {
                        final IdObject mean = IdObject.builder().id(ooiId).build();
                        // indexOf, remove and contains compare this new IdObject against the
                        // stored ones through IdObject's equals.
                        switch (op) {
                            case ADD:
                                final int currentIndex = items.indexOf(mean);
                                if (currentIndex == -1) {
                                    items.add(0, mean);
                                } else if (currentIndex > 0) {
                                    items.add(0, items.remove(currentIndex));
                                }
                                break;
                            case REMOVE:
                                items.remove(mean);
                                break;
                            // TOGGLE inserts at the front like ADD when the item is missing, and
                            // removes it when present.
                            case TOGGLE:
                                if (items.contains(mean)) {
                                    items.remove(mean);
                                } else {
                                    items.add(0, mean);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            // Only the recently viewed basket is capped. Because ADD and TOGGLE insert at the
            // front, trimming from the end drops the oldest entries: 31 items lose the last one.
            if (basketToEdit.getId().equals(BasketId.RECENTLY_VIEWED.getLocalId())) {
                while (items.size() > BasketsRepository.MAXIMUM_COUNT_RECENTLY_VIEWED_ITEMS) {
                    items.remove(items.size() - 1);
                }
            }

            return builder.items(items).build();
        }
    }

    /**
     * The system baskets. Each raw value doubles as the basket's id in newItem and as the title
     * sent to the server in createObjectOnServer.
     */
    public enum BasketId {
        DEFAULT("default"),
        PLANNED("planned"),
        DONE("done"),
        MY_MAP("mymap"),
        RECENTLY_VIEWED("recently_viewed");

        public final String mRawValue;

        BasketId(String raw) {
            mRawValue = raw;
        }

        /**
         * Derives the local sync id of this system basket from the baskets type and the raw value,
         * so it is the same on every call.
         */
        public String getLocalId() {
            return SyncEngine.generateId(Type.BASKETS, mRawValue);
        }

        /**
         * Returns null for any local id that is not one of the system baskets. Callers use that
         * null to tell user baskets apart.
         */
        public static BasketId asBasketId(String localId) {
            for (BasketId type : BasketId.values()) {
                if (type.getLocalId().equals(localId)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Local ids of all system baskets, in declaration order.
         */
        public static List<String> allLocalIds() {
            List<String> ids = new ArrayList<>();
            for (BasketId type : BasketId.values()) {
                ids.add(type.getLocalId());
            }
            return ids;
        }
    }

    /**
     * Picks one of 18 fixed colour strings at random for a new basket's background. A new Random
     * is made on each call.
     */
    private static String randomBasketColor() {
        Random rnd = new Random();
        List<String> possibleColors = new ArrayList<>();
        possibleColors.add("#E6D4D6");
        possibleColors.add("#E6D4DE");
        possibleColors.add("#E6D4E3");
        possibleColors.add("#E0D4E6");
        possibleColors.add("#DBD4E6");
        possibleColors.add("#D6D4E6");
        possibleColors.add("#D4D6E6");
        possibleColors.add("#D1DEE6");
        possibleColors.add("#D4E3E6");
        possibleColors.add("#D4E6E0");
        possibleColors.add("#D4E6D9");
        possibleColors.add("#D4E6D6");
        possibleColors.add("#D6E6D4");
        possibleColors.add("#DEE6D4");
        possibleColors.add("#E3E6D4");
        possibleColors.add("#E6E0D4");
        possibleColors.add("#E6DBD1");
        possibleColors.add("#E6D6D4");
        return possibleColors.get(rnd.nextInt(possibleColors.size()));
    }

    /**
     * Constructing the repository recreates the system baskets at once, so they exist before any
     * other call.
     */
    public BasketsRepository(OAX oa) {
        super(oa, Type.BASKETS);
        recreateDefaultBaskets();
    }

    @Override
    protected synchronized void refreshCachedIds() {
        super.refreshCachedIds();
        RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        Map<String, Set<String>> basketItemIds = new HashMap<String, Set<String>>();
        // Passes a null id list and false to the sync engine's snippet loader.
        List<SyncDatabaseObject> snippetsJsons = getSyncEngine().loadSnippetsJsonsByLocalIds(null, false);
        for (SyncDatabaseObject object : snippetsJsons) {
            // Snippets without JSON, or that do not convert to a BasketSnippet, are left out of
            // the index.
            if (object.getJson() != null) {
                BasketSnippet snip = ObjectMappers.getSharedValidatingMapper().convertValue(object.getJson(), BasketSnippet.class);
                if (snip != null) {
                    Set<String> ids = CollectionUtils.asIdSet(snip.getItems());

                    // Removing null values drops items that have no backend id, so only real
                    // backend ids are added to the set.
                    Map<String, String> localToRemote = repositoryManager.mapLocalIdsToBackendIds(ids);
                    localToRemote.values().removeAll(Collections.singleton(null));
                    ids.addAll(localToRemote.values());

                    // Adds every local id that points back to any id in the set. For example, an
                    // item stored as local L1 with backend B7 yields {L1, B7} plus any other local
                    // id mapped to B7, so a lookup by either form finds the basket.
                    Map<String, Set<String>> remoteToLocal = repositoryManager.mapBackendIdsToLocalIds(ids);
                    remoteToLocal.values().removeAll(Collections.singleton(null));
                    for (Set<String> localIds : remoteToLocal.values()) {
                        ids.addAll(localIds);
                    }
                    // Keyed by the basket's local id, which is what getContainingBaskets returns.
                    basketItemIds.put(SyncUtils.getLocalId(snip), ids);
                }
            }
        }
        mCachedBasketItemIds = basketItemIds;
    }

    @Override
    protected void lazyInit() {
        super.lazyInit();
    }

    @Override
    public Basket newItem(Bundle args) {
        String title = null;
        BasketId basketId = null;
        if (args != null) {
            title = args.getString(ARG_TITLE, null);
            basketId = (BasketId) args.getSerializable(ARG_BASKET_ID);
        }
        Basket.Builder builder = Basket.builder().title(title).backgroundColor(randomBasketColor());
        // The builder is cast to set the id through the base builder before title and ooiType are
        // set.
        Category cat = ((Category.CategoryBaseBuilder) Category.builder().id(DEFAULT_CATEGORY_ID))
                .title("").ooiType(OoiType.BASKET).build();
        builder.category(cat);
        if (basketId != null) {
            Log.d("BasketRepository", "Setting id and localId of basket to " + basketId);
            builder.id(basketId.mRawValue).set("localId", basketId.getLocalId());
        } else {
            String id = getSyncEngine().generateId();
            builder.id(id).set("localId", id);
        }

        return builder.build();
    }

    @Override
    public BaseRequest<Basket> create(final Basket item) {
        if (item == null) {
            return null;
        }
        Basket itemToUse = item;
        if (SyncUtils.getLocalId(itemToUse) == null || SyncUtils.getLocalId(itemToUse).isEmpty()) {
            itemToUse = itemToUse.newBuilder().set("localId", getSyncEngine().generateId()).build();
        }
        if (SyncUtils.isSyncable(itemToUse)) {
            final Basket basketToCreate = itemToUse;
            return getOA().util().block(new Block<Basket>() {
                @Override
                public Basket get() {
                    return createBlocking(basketToCreate);
                }
            });
        }
        return null;
    }

    @Override
    public BaseRequest<Basket> update(final Basket item) {
        if (SyncUtils.isSyncable(item)) {
            return getOA().util().block(new Block<Basket>() {
                @Override
                public Basket get() {
                    Meta.Builder mb = item.getMeta() != null ? item.getMeta().newBuilder() : Meta.builder();
                    Timestamp.Builder tb = item.getMeta() != null && item.getMeta().getTimestamp() != null ? item.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

                    // Images are first passed through extractSyncableImages with the basket id.
                    List<Image> images = extractSyncableImages(item.getImages(), item.getId());

                    Basket updatedItem = (item.newBuilder()).meta(mb.timestamp(tb.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build()).images(images).build();

                    // The sync engine receives both the full JSON and the snippet JSON. The
                    // snippet is what refreshCachedIds reads back.
                    ObjectNode updated = getSyncEngine().update(SyncUtils.getLocalId(updatedItem), getDbJson().asJson(updatedItem), getDbJson().asSnippetJson(updatedItem));
                    // The recently viewed basket is set to SYNCED after every local edit.
                    // createObjectOnServer never uploads that basket either.
                    if (SyncUtils.getLocalId(updatedItem).equals(BasketId.RECENTLY_VIEWED.getLocalId())) {
                        getSyncEngine().updateSyncObjectState(SyncUtils.getLocalId(updatedItem), SyncObject.State.SYNCED);
                    }
                    Basket createdBasket = null;
                    // A null result from the engine leaves createdBasket null, and then no
                    // broadcast is sent and the index is not rebuilt.
                    if (updated != null) {
                        createdBasket = getDbJson().fromJson(updated, Basket.class);
                    }
                    // The item index is rebuilt after every stored update, so containment queries
                    // reflect the new item list.
                    if (createdBasket != null) {
                        sendUpdateBroadcast(SyncUtils.getLocalId(createdBasket), SyncUtils.getBackendId(createdBasket));
                        refreshCachedIds();
                    }
                    return createdBasket;
                }
            });
        }
        return null;
    }

    @Override
    protected void reset() {
        super.reset();
        recreateDefaultBaskets();
        sendUpdateBroadcast(BasketId.DEFAULT.getLocalId());
        sendUpdateBroadcast(BasketId.PLANNED.getLocalId());
        sendUpdateBroadcast(BasketId.DONE.getLocalId());
        sendUpdateBroadcast(BasketId.MY_MAP.getLocalId());
        sendUpdateBroadcast(BasketId.RECENTLY_VIEWED.getLocalId());

    }

    @Override
    protected void safeReset() {
        super.safeReset();
        recreateDefaultBaskets();
        sendUpdateBroadcast(BasketId.DEFAULT.getLocalId());
        sendUpdateBroadcast(BasketId.PLANNED.getLocalId());
        sendUpdateBroadcast(BasketId.DONE.getLocalId());
        sendUpdateBroadcast(BasketId.MY_MAP.getLocalId());
        sendUpdateBroadcast(BasketId.RECENTLY_VIEWED.getLocalId());
    }

    /**
     * Creates the five system baskets in turn with localised titles. One Bundle is reused, and
     * each pair of puts overwrites the previous title and id before newItem reads them.
     */
    private void recreateDefaultBaskets() {
        Bundle defaultBasketBundle = new Bundle();
        defaultBasketBundle.putString(BasketsRepository.ARG_TITLE, getOA().getContext().getString(AppResources.StringResources.basket_title_default));
        defaultBasketBundle.putSerializable(ARG_BASKET_ID, BasketId.DEFAULT);

        // Each system basket that is created is set to SYNCED straight away, so a fresh system
        // basket is not queued as a local change.
        Basket defaultBasket = createBlocking(newItem(defaultBasketBundle));
        if (defaultBasket != null) {
            getSyncEngine().updateSyncObjectState(BasketId.DEFAULT.getLocalId(), SyncObject.State.SYNCED);
        }

        defaultBasketBundle.putString(BasketsRepository.ARG_TITLE, getOA().getContext().getString(AppResources.StringResources.basket_title_planned));
        defaultBasketBundle.putSerializable(ARG_BASKET_ID, BasketId.PLANNED);
        Basket plannedBasket = createBlocking(newItem(defaultBasketBundle));
        if (plannedBasket != null) {
            getSyncEngine().updateSyncObjectState(BasketId.PLANNED.getLocalId(), SyncObject.State.SYNCED);
        }

        defaultBasketBundle.putString(BasketsRepository.ARG_TITLE, getOA().getContext().getString(AppResources.StringResources.basket_title_done));
        defaultBasketBundle.putSerializable(ARG_BASKET_ID, BasketId.DONE);
        Basket doneBasket = createBlocking(newItem(defaultBasketBundle));
        if (doneBasket != null) {
            getSyncEngine().updateSyncObjectState(BasketId.DONE.getLocalId(), SyncObject.State.SYNCED);
        }

        defaultBasketBundle.putString(BasketsRepository.ARG_TITLE, getOA().getContext().getString(AppResources.StringResources.basket_title_my_map));
        defaultBasketBundle.putSerializable(ARG_BASKET_ID, BasketId.MY_MAP);
        Basket myMapBasket = createBlocking(newItem(defaultBasketBundle));
        if (myMapBasket != null) {
            getSyncEngine().updateSyncObjectState(BasketId.MY_MAP.getLocalId(), SyncObject.State.SYNCED);
        }

        defaultBasketBundle.putString(BasketsRepository.ARG_TITLE, getOA().getContext().getString(AppResources.StringResources.basket_title_recently_viewed));
        defaultBasketBundle.putSerializable(ARG_BASKET_ID, BasketId.RECENTLY_VIEWED);

        Basket recentlyViewedBasket = createBlocking(newItem(defaultBasketBundle));
        if (recentlyViewedBasket != null) {
            getSyncEngine().updateSyncObjectState(BasketId.RECENTLY_VIEWED.getLocalId(), SyncObject.State.SYNCED);
        }
    }

    /**
     * Stores a new basket locally and returns it as read back from the engine, or null when it is
     * not syncable or the engine returns nothing. createdAt and lastModifiedAt are set to the same
     * timestamp.
     */
    private Basket createBlocking(final Basket item) {
        if (SyncUtils.isSyncable(item)) {
            Meta.Builder mb = item.getMeta() != null ? item.getMeta().newBuilder() : Meta.builder();
            Timestamp.Builder tb = item.getMeta() != null && item.getMeta().getTimestamp() != null ? item.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

            List<Image> images = extractSyncableImages(item.getImages(), item.getId());

            final String timestamp = TimestampUtils.iso8601Timestamp();
            Basket updatedItem = item.newBuilder().images(images).meta(mb.timestamp(tb.createdAt(timestamp).lastModifiedAt(timestamp).build()).build()).build();

            // Decides whether this is a system basket. That changes the timestamp passed to the
            // engine and whether a broadcast is sent.
            BasketId basketId = BasketId.asBasketId(SyncUtils.getLocalId(updatedItem));
            // A system basket is passed a timestamp built from 0 instead of the current time. User
            // baskets get the same timestamp written into their meta.
            ObjectNode created = getSyncEngine().create(null, getDbJson().asJson(updatedItem), getDbJson()
                    .asSnippetJson(updatedItem), basketId != null ? TimestampUtils.iso8601Timestamp(0L) : timestamp);
            Basket createdBasket = null;
            if (created != null) {
                createdBasket = getDbJson().fromJson(created, Basket.class);
            }
            // Only user baskets broadcast a create and rebuild the item index. System baskets skip
            // both, and reset sends their broadcasts.
            if (createdBasket != null && basketId == null) {
                sendCreateBroadcast(SyncUtils.getLocalId(createdBasket), SyncUtils.getBackendId(createdBasket));
                refreshCachedIds();
            }
            return createdBasket;
        }
        return null;
    }

    /**
     * Uses no caching options.
     */
    public PageableRequest<BasketSnippet> loadBasketSnippets(final BasketsRepositoryQuery offlineQuery) {
        return loadBasketSnippets(offlineQuery, null);
    }

    public PageableRequest<Basket> loadBaskets(final BasketsRepositoryQuery offlineQuery) {
        return loadBaskets(offlineQuery, null);
    }

    /**
     * Returns a pager whose pages are query.mCount long. For each page, the id provider asks
     * loadIds for that offset and count, and the data provider then loads the snippets for the ids
     * it got back.
     */
    public PageableRequest<BasketSnippet> loadBasketSnippets(final BasketsRepositoryQuery query,
                                                             final CachingOptions cachingOptions) {
        final int pageSize = query.mCount;
        return RequestFactory.createChainedPagerRequest(pageSize,
                new Pager.DataProvider<BasketSnippet>() {
                    @Override
                    public BaseRequest<List<BasketSnippet>> provideRequest(final List<String> ids) {
                        return getOA().contents().loadBasketSnippets(ids, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(final int offset, final int count) {
                        // newBlockQuery copies the query limited to the requested window, e.g.
                        // offset 20 and count 10 for the third page of 10.
                        return BasketsRepository.this.loadIds(query.newBlockQuery(offset, count), cachingOptions);
                    }
                });
    }

    /**
     * Same paging scheme as loadBasketSnippets, but the data provider loads full baskets.
     */
    public PageableRequest<Basket> loadBaskets(final BasketsRepositoryQuery query,
                                               final CachingOptions cachingOptions) {
        final int pageSize = query.mCount;
        return RequestFactory.createChainedPagerRequest(pageSize,
                new Pager.DataProvider<Basket>() {
                    @Override
                    public BaseRequest<List<Basket>> provideRequest(final List<String> ids) {
                        return getOA().contents().loadBaskets(ids, cachingOptions);
                    }
                },
                new Pager.IdProvider<IdListResponse>() {
                    @Override
                    public BaseRequest<IdListResponse> provideRequest(final int offset, final int count) {
                        return BasketsRepository.this.loadIds(query.newBlockQuery(offset, count), cachingOptions);
                    }
                });
    }

    /**
     * Returns the local ids of baskets whose indexed items include ooiId, given in either local or
     * backend form. The result is empty when the index has not been built yet.
     */
    public Set<String> getContainingBaskets(String ooiId) {
        Set<String> basketIdsForOoi = new HashSet<>();
        // Reads the field once so a concurrent refreshCachedIds replacing the map does not affect
        // this loop.
        Map<String, Set<String>> cachedBasketItemIds = mCachedBasketItemIds;
        if (cachedBasketItemIds != null) {
            for (Map.Entry<String, Set<String>> itemIdsForBaskets : cachedBasketItemIds.entrySet()) {
                if (itemIdsForBaskets.getValue() != null && itemIdsForBaskets.getValue().contains(ooiId)) {
                    basketIdsForOoi.add(itemIdsForBaskets.getKey());
                }
            }
        }
        // A new HashSet on every call, which isContainedInAny then edits freely.
        return basketIdsForOoi;
    }

    /**
     * basketId must be a basket local id, since the index is keyed by local ids.
     */
    public boolean isContainedIn(String basketId, String ooiId) {
        Set<String> basketIds = getContainingBaskets(ooiId);
        return basketIds.contains(basketId);
    }

    /**
     * True when ooiId is in at least one basket outside the excluded ones. For example, an item in
     * DEFAULT and RECENTLY_VIEWED with RECENTLY_VIEWED excluded leaves {DEFAULT}, so the result is
     * true.
     */
    public boolean isContainedInAny(String ooiId, String... excludeBasketIds) {
        Set<String> basketIds = getContainingBaskets(ooiId);
        if (excludeBasketIds != null && excludeBasketIds.length > 0) {
            basketIds.removeAll(Arrays.asList(excludeBasketIds));
        }
        return !basketIds.isEmpty();
    }

    /**
     * Chains two steps: load the basket by id, then apply the op through Utils.updateItems and
     * save it with update. The second step is the request update returns, which is null for a
     * non-syncable basket.
     */
    public BaseRequest<Basket> updateItems(final String basketId, final Utils.BasketOp op, final String... itemIds) {
        return new ChainedRequest<Basket, Basket>(getOA().contents().loadBasket(basketId)) {
            @Override
            public BaseRequest<Basket> with(Basket basketToEdit) {
                basketToEdit = Utils.updateItems(BasketsRepository.this.getOA().getContext(), basketToEdit, op, itemIds);
                return BasketsRepository.this.update(basketToEdit);
            }
        };
    }

    @Override
    protected void syncDidFinish(int hash, SyncTrigger trigger, SyncError error) {
        if (error == null) {
            sendUpdateBroadcast("*");
        }
        super.syncDidFinish(hash, trigger, error);
    }

    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        CommunityResult<IdListAnswer> idListAnswerCommunityResult = getOA().communityX().synchronization().loadBasketIds().sync();
        if (idListAnswerCommunityResult != null && idListAnswerCommunityResult.getData() != null) {
            IdListAnswer idListAnswer = idListAnswerCommunityResult.getData();

            List<ResultIdObject> resultIds = new ArrayList<>();
            for (IdObject idObject : idListAnswer.getContents()) {
                String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
                // A placeholder string stands in for a missing timestamp, so every id still gets a
                // ResultIdObject.
                if (lastModifiedAt == null) {
                    lastModifiedAt = "missing_timestamp";
                }
                resultIds.add(new ResultIdObject(idObject.getId(), lastModifiedAt));

                // When the server entry carries a name, it is used as a local id, and the local
                // sync object with that id is relabelled to the server id.
                String basketLocalId = SyncUtils.getName(idObject);
                if (basketLocalId != null) {
                    Log.d(BasketsRepository.class.getName(), "Relabelling basketId from " + basketLocalId + " to " + idObject.getId());
                    getSyncEngine().updateSyncObjectId(basketLocalId, idObject.getId());
                }
            }
            Log.d(getType().mIdentifier, "fetchAllIds(): loaded " + resultIds.size() + " ids");
            return new SyncData<>(resultIds, null);
        } else if (idListAnswerCommunityResult != null && idListAnswerCommunityResult.getError() != null && idListAnswerCommunityResult.getError()
                .equals(CommunityResult.Error.NOT_LOGGED_IN)) {
            Log.e(getType().mIdentifier, "fetchAllIds(): error " + SyncError.NOT_LOGGED_IN.name());
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }
        Log.e(getType().mIdentifier, "fetchAllIds(): error " + SyncError.NETWORK_ERROR.name());
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        CommunityResult<List<Basket>> result = getOA().communityX().synchronization().loadBaskets(ids).sync();
        if (result != null && result.getData() != null) {
            List<ResultObject> syncedNodes = new ArrayList<>();
            for (Basket basket : result.getData()) {
                syncedNodes.add(new ResultObject(basket.getId(), getDbJson().asJson(basket), getDbJson().asSnippetJson(basket), SyncUtils.getMetaLastModifiedAt(basket)));
            }

            Log.d(getType().mIdentifier, "fetchObjectsFromServer(): loaded " + syncedNodes.size() + " ids");
            return new SyncData<>(syncedNodes, null);
        } else if (result != null && result.getError() != null && result.getError()
                .equals(CommunityResult.Error.NOT_LOGGED_IN)) {
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error " + SyncError.NOT_LOGGED_IN.name());
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }
        Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error " + SyncError.NETWORK_ERROR.name());
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode tombstone) {
        CommunityResult<Boolean> result = getOA().communityX().synchronization().deleteBasket(id).sync();
        if (result != null && result.getData() != null && result.getData()) {
            Log.d(getType().mIdentifier, "deleteObjectOnServer(): successfully deleted " + id);
            return new SyncData<>(new DeleteResultObject(id, null), null);
        } else if (result != null && result.getError() != null && result.getError()
                .equals(CommunityResult.Error.NOT_LOGGED_IN)) {
            Log.e(getType().mIdentifier, "deleteObjectOnServer(): error " + SyncError.NOT_LOGGED_IN.name());
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }
        Log.e(getType().mIdentifier, "deleteObjectOnServer(): error " + SyncError.NETWORK_ERROR.name());
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @Override
    protected SyncData<ResultObject> createObjectOnServer(ObjectNode data, String localId) {
        Basket databaseBasket = getDbJson().fromJson(data, Basket.class);
        if (databaseBasket != null && SyncUtils.isSyncable(databaseBasket)) {

            BasketId basketId = BasketId.asBasketId(SyncUtils.getLocalId(databaseBasket));
            // An empty system basket is never uploaded. This check runs first, so an empty
            // recently viewed basket also stops here.
            if (basketId != null && databaseBasket.getItems().isEmpty()) {
                Log.e(getType().mIdentifier, "createObjectOnServer(): skipping empty System-Basket");
                return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
            } else if (basketId != null && basketId == BasketId.RECENTLY_VIEWED) {
                Log.e(getType().mIdentifier, "createObjectOnServer(): skipping recentlyViewed-Basket");
                return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
            }

            // Only images that extractBackendImages returns are sent. The others are kept in
            // imagesNotSynced so they can be put back after the server answers.
            List<Image> images = extractBackendImages(databaseBasket.getImages());
            List<Image> imagesNotSynced = new ArrayList<>(databaseBasket.getImages());
            imagesNotSynced.removeAll(images);
            IdObject imageNotSelected = databaseBasket.getPrimaryImage();
            boolean skipPrimaryImage = false;
            // A primary image without a backend id, or whose backend id is still a local id, is
            // left out of the upload and restored afterwards.
            if (imageNotSelected != null && (SyncUtils.getObjectBackendId(imageNotSelected) == null || SyncUtils.isLocalId(SyncUtils
                    .getObjectBackendId(imageNotSelected)))) {
                skipPrimaryImage = true;
            }

            // items
            List<String> items = new ArrayList<>(new LinkedHashSet<String>(CollectionUtils.asIdList(databaseBasket.getItems())));
            // Items are first deduplicated, keeping the first position of each id, and then mapped
            // to backend ids.
            List<String> mappedItems = RepositoryManager.instance(getOA().getContext())
                    .mapLocalIdsToBackendIdsOrFail(items);

            // we want to discard baskets who contain items which are not online yet
            if (mappedItems == null) {
                return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
            }
            Meta.Builder metaBuilder = databaseBasket.getMeta() != null ? databaseBasket.getMeta().newBuilder() : Meta.builder();
            // The basket's local id goes into meta externalInfo, since id and localId are cleared
            // just below.
            Meta meta = metaBuilder.externalInfo(IdObject.builder().id(SyncUtils.getLocalId(databaseBasket)).build())
                    .build();
            // Clearing id and localId lets the server assign the basket's id.
            Basket.Builder basketBuilder = databaseBasket.newBuilder().id(null).set("localId", null)
                    .images(images).primaryImage(skipPrimaryImage ? null : imageNotSelected).meta(meta);

            // a system basket is sent with its raw id as the title
            if (basketId != null) {
                // For a system basket the title sent is its raw value, e.g. "planned", instead of
                // the localised title.
                basketBuilder.title(basketId.mRawValue);
            }

            ObjectNode basketNode = SyncUtils.asUploadJson(basketBuilder.build());
            CommunityResult<SyncAnswer<Basket>> result = getOA().communityX().synchronization().createBasket(basketNode).sync();
            if (result != null && result.getData() != null && result.getData().getObject() != null) {
                Log.d(getType().mIdentifier, "createObjectOnServer(): successfully created");

                Basket remoteBasket = result.getData().getObject();

                // keep the images that were not uploaded and store the mapped items
                List<Image> imagesTmp = new ArrayList<>(remoteBasket.getImages());
                // The stored copy carries the server images plus the ones that were not uploaded,
                // and the mapped backend item ids instead of the items in the server reply.
                imagesTmp.addAll(imagesNotSynced);
                remoteBasket = remoteBasket.newBuilder().images(imagesTmp).items(CollectionUtils.asIdObjectList(mappedItems))
                        .primaryImage(skipPrimaryImage ? imageNotSelected : remoteBasket.getPrimaryImage())
                        .build();

                return new SyncData<>(new ResultObject(remoteBasket.getId(), getDbJson()
                        .asJson(remoteBasket), getDbJson().asSnippetJson(remoteBasket), SyncUtils.getMetaLastModifiedAt(remoteBasket)), null);
            } else if (result != null && result.getError() != null) {
                SyncError syncError = SyncError.UNKNOWN_ERROR;
                if (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                    syncError = SyncError.NOT_LOGGED_IN;
                }
                Log.e(getType().mIdentifier, "createObjectOnServer(): session error: " + syncError.name());
                return new SyncData<>(null, syncError);
            } else if (result != null && result.getData() != null && result.getData()
                    .getErrors() != null) {
                // This branch is reached only when data is present but holds no object.
                Log.e(getType().mIdentifier, "createObjectOnServer(): api error: " + Arrays.toString(result
                        .getData()
                        .getErrors()
                        .toArray(new BaseAnswer.Error[0])));
                return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
            }
            // A null result or an empty answer is reported as a network error.
            Log.e(getType().mIdentifier, "createObjectOnServer(): network error: " + SyncError.NETWORK_ERROR.name());
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
        Log.e(getType().mIdentifier, "createObjectOnServer(): basket is not valid: " + data.toString());
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode data, List<SyncPatch> patches, String localId) {
        Basket databaseBasket = getDbJson().fromJson(data, Basket.class);
        if (databaseBasket != null && SyncUtils.isSyncable(databaseBasket)) {
            List<Image> images = extractBackendImages(databaseBasket.getImages());
            List<Image> imagesNotSynced = new ArrayList<>(databaseBasket.getImages());
            imagesNotSynced.removeAll(images);
            IdObject imageNotSelected = databaseBasket.getPrimaryImage();
            boolean skipPrimaryImage = false;
            if (imageNotSelected != null && (SyncUtils.getObjectBackendId(imageNotSelected) == null || SyncUtils.isLocalId(SyncUtils
                    .getObjectBackendId(imageNotSelected)))) {
                skipPrimaryImage = true;
            }

            // items
            List<String> items = new ArrayList<>(new LinkedHashSet<String>(CollectionUtils.asIdList(databaseBasket.getItems())));
            List<String> mappedItems = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(items);

            // we want to discard baskets who contain items which are not online yet
            if (mappedItems == null) {
                return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
            }

            Meta.Builder metaBuilder = databaseBasket.getMeta() != null ? databaseBasket.getMeta().newBuilder() : Meta.builder();
            // externalInfo is cleared because the server id is already known, unlike a create that
            // sends the local id there.
            Meta meta = metaBuilder.externalInfo(null).build();
            // Only localId is cleared. The basket id stays in the payload alongside the id
            // argument.
            Basket.Builder basketBuilder = databaseBasket.newBuilder().set("localId", null)
                    .images(images).meta(meta).primaryImage(skipPrimaryImage ? null : imageNotSelected);

            ObjectNode basketNode = SyncUtils.asUploadJson(basketBuilder.build());
            CommunityResult<SyncAnswer<Basket>> result = getOA().communityX().synchronization()
                    .updateBasket(id, basketNode)
                    .sync();
            if (result != null && result.getData() != null && result.getData().getObject() != null) {
                Log.d(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): successfully updated");

                Basket basket = result.getData().getObject();

                // keep the images that were not uploaded and store the mapped items
                List<Image> imagesTmp = new ArrayList<>(basket.getImages());
                // Same restoration as after a create: put back the images that were not uploaded,
                // keep the mapped items, and keep the withheld primary image.
                imagesTmp.addAll(imagesNotSynced);
                basket = basket.newBuilder().images(imagesTmp).items(CollectionUtils.asIdObjectList(mappedItems))
                        .primaryImage(skipPrimaryImage ? imageNotSelected : basket.getPrimaryImage())
                        .build();

                return new SyncData<>(new ResultObject(basket.getId(), getDbJson().asJson(basket), getDbJson()
                        .asSnippetJson(basket), SyncUtils.getMetaLastModifiedAt(basket)), null);
            } else if (result != null && result.getError() != null) {
                SyncError syncError = SyncError.UNKNOWN_ERROR;
                if (result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                    syncError = SyncError.NOT_LOGGED_IN;
                }
                Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): session error: " + syncError.name());
                return new SyncData<>(null, syncError);
            } else if (result != null && result.getData() != null && result.getData()
                    .getErrors() != null) {
                Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): api error: " + Arrays.toString(result
                        .getData()
                        .getErrors()
                        .toArray(new BaseAnswer.Error[0])));
                return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
            }
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): network error: " + SyncError.NETWORK_ERROR.name());
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
        Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): basket is not valid: " + data.toString());
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String id, List<ObjectNode> jsons) {
        return null;
    }
}
