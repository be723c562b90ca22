/*
 * Base repository for editing content written by other authors. It keeps a small set of ids in a
 * RepositoryManager setting under a key chosen by each subclass, and that set decides what gets
 * synced: fetchAllIds asks the server for timestamps of exactly those ids. prepareEdit resolves
 * the id it is given, adds it to the set, requests a sync and waits up to 25 seconds for it to
 * finish. It then loads the object locally and drops it, along with its cached id, unless the user
 * holds the UPDATE permission. Creating objects is rejected, and queued changes are ignored.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.resources.AppResources;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class ForeignContentRepository<T extends OoiDetailed> extends Repository<T> {

    /**
     * Setting key under which this repository's cached ids are stored; each subclass passes its
     * own.
     */
    private final RepositoryManager.StringSetSyncSetting mIdCacheSettingsKey;

    /**
     * Default upper bound on the number of cached ids; subclasses can change it by overriding
     * getMaxItemCacheCount.
     */
    private static final int MAX_COUNT = 5;

    protected ForeignContentRepository(OAX oa, Repository.Type type, RepositoryManager.StringSetSyncSetting idCacheSettingsKey) {
        super(oa, type);
        mIdCacheSettingsKey = idCacheSettingsKey;
    }

    /**
     * Loads a OOI from the local database for editing, local or server OOI ids can
     * be used. If no local ooi can be found, this method triggers an background sync
     * for this Repository.
     *
     * @param ooiId The local or backend id
     */
    public BaseRequest<T> prepareEdit(final String ooiId) {

        // The first stage resolves the input to a local id, or null, inside a Block; the chained
        // stage then loads the object with that id.
        ChainedRequest<String, T> resultRequest = new ChainedRequest<String, T>(
                getOA().util().block(new Block<String>() {
                    @Override
                    @SuppressWarnings("checkstyle:ContinueExpressionCheck")
                    public String get() {
                        // When foreign content is disabled in the app resources, no id is resolved
                        // and nothing is cached or synced.
                        if (!getOA().getContext().getResources().getBoolean(AppResources.BoolResources.foreignContentEnabled)) {
                            return null;
                        }

                        String backendId = ooiId;
                        final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
                        // A local id of this repository's own type is returned at once, without a
                        // sync. A local id of another type is mapped to its backend id and must
                        // map to exactly one id, otherwise null is returned. A backend id that
                        // already has a local copy returns that local id without touching the
                        // cache.
                        if (SyncUtils.isLocalId(backendId)) {
                            if (Repository.Type.fromId(backendId) == getType()) {
                                return backendId;
                            } else {
                                List<String> mappedIds = repositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(backendId));
                                if (mappedIds == null || mappedIds.size() != 1) {
                                    return null;
                                }
                                backendId = mappedIds.get(0);
                            }
                        } else {
                            String mappedId = getSyncEngine().mapBackendIdToLocalId(backendId);
                            if (mappedId != null) {
                                return mappedId;
                            }
                        }

                        // The id is removed and added again so it is present exactly once. The
                        // trim then removes ids from the start of the set's iteration order until
                        // the size is at most getMaxItemCacheCount(). Example: with a cap of 5 and
                        // 6 ids, only the first id in iteration order is dropped.
                        Set<String> localIds = repositoryManager.get(mIdCacheSettingsKey);
                        localIds.remove(backendId);
                        localIds.add(backendId);

                        if (localIds.size() > getMaxItemCacheCount()) {
                            Iterator<String> iterator = localIds.iterator();
                            while (iterator.hasNext() && localIds.size() > getMaxItemCacheCount()) {
                                iterator.next();
                                iterator.remove();
                            }
                        }

                        // The changed set is written back with set so that the next sync reads the
                        // new ids.
                        repositoryManager.set(mIdCacheSettingsKey, localIds);

                        // The latch opens once a status reports this repository type as done, or
                        // once the sync has stopped with an error. The listener unregisters itself
                        // in both cases.
                        final CountDownLatch countDownLatch = new CountDownLatch(1);
                        final RepositoryManager.SyncStatusListener syncStatusListener = new RepositoryManager.SyncStatusListener() {
                            @Override
                            public void onStatusChanged(SyncAuthority authority, SyncStatus newStatus) {
                                List<Type> doneRepositories = newStatus != null ? newStatus.getDoneRepositories() : null;
                                if (doneRepositories != null && doneRepositories.contains(getType())) {
                                    repositoryManager.unregisterSyncStatusListener(this);
                                    countDownLatch.countDown();
                                } else if (newStatus != null && !newStatus.isRunning() && newStatus.getSyncError() != null) {
                                    repositoryManager.unregisterSyncStatusListener(this);
                                    countDownLatch.countDown();
                                }
                            }
                        };
                        // The listener is registered before the sync is requested, so a status
                        // change that arrives early is still seen.
                        repositoryManager.registerSyncStatusListener(syncStatusListener);

                        repositoryManager.requestSync(getType());

                        try {
                            // await gives up after 25,000 ms even if the latch is still closed.
                            // Its result is ignored, and the id lookup below alone decides the
                            // outcome.
                            countDownLatch.await(25_000, TimeUnit.MILLISECONDS);
                            String localId = getSyncEngine().mapBackendIdToLocalId(backendId);
                            // If the sync did not produce a local copy, the backend id is taken
                            // out of the cache so later syncs stop fetching it.
                            if (localId == null) {
                                localIds = repositoryManager.get(mIdCacheSettingsKey);
                                localIds.remove(backendId);
                                repositoryManager.set(mIdCacheSettingsKey, localIds);
                            }

                            return localId;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // The interrupt flag is set again so code further up the thread can
                            // still see the interruption; the request yields null.
                            Thread.currentThread().interrupt();
                            return null;
                        } finally {
                            // Unregistering here also covers a timeout or an interrupt, where the
                            // listener never removed itself.
                            repositoryManager.unregisterSyncStatusListener(syncStatusListener);
                        }
                    }
                })) {
            @Override
            public BaseRequest<T> with(String input) {
                return load(input);
            }
        };

        // Objects the user may not update are mapped to null, and their backend id is removed from
        // the cache. Objects with the UPDATE permission pass through unchanged.
        return new TransformRequest<T, T>(resultRequest) {
            @Override
            public T to(T input) {
                // Only OOIs the user may update are kept in the id cache
                if (!input.getMeta().getPermissions().contains(Permission.UPDATE)) {
                    final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
                    Set<String> localIds = repositoryManager.get(mIdCacheSettingsKey);
                    localIds.remove(SyncUtils.getBackendId(input));
                    repositoryManager.set(mIdCacheSettingsKey, localIds);

                    return null;
                }

                return input;
            }
        };
    }

    /**
     * This is not allowed for this Repository.
     *
     * @see Repository#newItem(Bundle)
     */
    @Override
    public T newItem(Bundle extras) {
        // Always throws; new content must be created through the matching regular repository.
        throw new UnsupportedOperationException("This repository is for editing content of other authors. To create new content use the proper Repository");
    }

    /**
     * This is not allowed for this Repository.
     *
     * @see Repository#create(OoiDetailed)
     */
    @Override
    public BaseRequest<T> create(T ooi) {
        // Always throws for the same reason as newItem.
        throw new UnsupportedOperationException("This repository is for editing content of other authors. To create new content use the proper Repository");
    }

    @Override
    protected boolean syncShouldStart(SyncTrigger syncTrigger) {
        // A sync starts only when foreign content is enabled and the base repository also allows
        // it.
        return getOA().getContext().getResources().getBoolean(AppResources.BoolResources.foreignContentEnabled) && super.syncShouldStart(syncTrigger);
    }

    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // The cached ids are copied into a list and sent to loadTimestamps, so only those ids come
        // back from the server.
        List<String> localIds = new ArrayList<>(RepositoryManager.instance(getOA().getContext()).get(mIdCacheSettingsKey));
        CommunityResult<IdListAnswer> communityResult = getOA().communityX().synchronization().loadTimestamps(localIds).sync();
        if (communityResult == null || communityResult.getData() == null) {
            // NOT_LOGGED_IN is reported only for that specific error; a null result or any other
            // failure becomes NETWORK_ERROR.
            if (communityResult != null && communityResult.getError() != null && communityResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
                Log.e(getType().mIdentifier, "fetchAllIds(): error NOT_LOGGED_IN");
                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            }
            Log.e(getType().mIdentifier, "fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }

        IdListAnswer idListAnswer = communityResult.getData();
        List<ResultIdObject> mappedData = new ArrayList<>();
        // Every returned id gets an entry; a missing last-modified value is replaced by the fixed
        // text "missing_timestamp", so no entry has a null timestamp.
        for (IdObject idObject : idListAnswer.getContents()) {
            String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
            mappedData.add(new ResultIdObject(idObject.getId(), lastModifiedAt != null ? lastModifiedAt : "missing_timestamp"));
        }
        Log.d(getType().mIdentifier, "fetchAllIds(): loaded " + mappedData.size() + " ids");
        return new SyncData<>(mappedData, null);
    }

    /**
     * This is not allowed for this Repository.
     *
     * @see Repository#createObjectOnServer(ObjectNode, String)
     */
    @Override
    protected SyncData<ResultObject> createObjectOnServer(ObjectNode jsonSnippet, String localId) {
        // Throws IllegalStateException because sync must never create objects on the server from
        // this repository.
        throw new IllegalStateException("Fatal error: createObjectOnServer() must not be called for this Repository");
    }

    /**
     * Subclasses override this to change how many ids the prepareEdit cache keeps.
     */
    protected int getMaxItemCacheCount() {
        return MAX_COUNT;
    }

    // <editor-fold defaultstate="collapsed" desc="ChangeQueue">
    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String localId, List<ObjectNode> queue) {
        // Queued changes are not handled for this Repository
        return null;
    }

    // </editor-fold>

}
