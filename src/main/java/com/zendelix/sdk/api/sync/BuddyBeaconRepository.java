/*
 * Keeps a local, read-only sync copy of the beacons of the users the signed-in user follows, and
 * queues follow and unfollow actions for the next sync. A sync first calls fetchAllIds, which
 * loads the following list and keeps it in mCachedBuddies. fetchObjectsFromServer then pairs each
 * cached buddy with its last location to build the JSON that is stored. Local creates, updates and
 * deletes are refused. Follow-by-share-link and unfollow requests go into the sync engine's FIFO
 * queue under two keys, and handleQueue sends them to the server. Reads use a paged request that
 * loads ids block by block and converts the stored JSON back to BuddyBeacon objects.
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
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.BuddyBeaconRepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.buddybeacon.Buddy;
import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon;
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Beacons only arrive from the server, so every local write entry point and every server write
 * hook throws instead of producing a request.
 */
public class BuddyBeaconRepository extends Repository<BuddyBeacon> {

    private static final String KEY_SHARE_LINK = "share_link";
    private static final String KEY_USER_ID = "user_id";
    /**
     * Queue keys that handleQueue matches to decide which server call handles a batch of queued
     * entries; the two KEY_ constants name the single field in each queued JSON object.
     */
    private static final String QUEUE_KEY_SHARE_LINKS = "sync_queue_share_links";
    private static final String QUEUE_KEY_UNFOLLOW_USER_IDS = "sync_queue_unfollow_user_ids";

    public BuddyBeaconRepository(@NonNull OAX oa) {
        super(oa, Type.BUDDY_BEACON);
    }

    @NonNull
    @Override
    public BuddyBeacon newItem(@NonNull Bundle bundle) {
        // Beacons are never built from a Bundle here, so any caller of newItem gets an exception.
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    @NonNull
    @Override
    public BaseRequest<BuddyBeacon> create(BuddyBeacon o) {
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @NonNull
    @Override
    public BaseRequest<BuddyBeacon> update(BuddyBeacon o) {
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @NonNull
    @Override
    public BaseRequest<BuddyBeacon> delete(BuddyBeacon o) {
        throw new UnsupportedOperationException("delete() is not available for this repository");
    }

    @NonNull
    @Override
    public BaseRequest<List<String>> deleteByIds(Collection<String> ids) {
        throw new UnsupportedOperationException("deleteByIds() is not available for this repository");
    }

    @NonNull
    private BaseRequest<List<BuddyBeacon>> loadBuddyBeaconsByLocalIds(List<String> ids) {
        // Runs the lookup by local ids inside a blocking request and maps the stored JSON to
        // beacons through from().
        return getOA().util().block(() -> from(getSyncEngine().loadJsonsByLocalIds(ids, false)));
    }

    @NonNull
    private BaseRequest<List<BuddyBeacon>> loadBuddyBeaconsByBackendIds(List<String> ids) {
        return getOA().util().block(() -> from(getSyncEngine().loadJsonsByBackendIds(ids, false)));
    }

    @NonNull
    private List<BuddyBeacon> from(@NonNull List<SyncDatabaseObject> input) {
        List<BuddyBeacon> buddyBeacons = new ArrayList<>();

        for (SyncDatabaseObject u : input) {
            ObjectNode json = u.getJson();
            BuddyBeacon buddyBeacon = ObjectMappers.getSharedValidatingMapper().convertValue(json, BuddyBeacon.class);
            buddyBeacons.add(buddyBeacon);
        }

        CollectionUtils.removeNulls(buddyBeacons);
        return buddyBeacons;
    }

    @NonNull
    public PageableRequest<BuddyBeacon> loadBuddyBeacons(@NonNull BuddyBeaconRepositoryQuery query) {
        return loadBuddyBeacons(query, null);
    }

    @NonNull
    public PageableRequest<BuddyBeacon> loadBuddyBeacons(@NonNull BuddyBeaconRepositoryQuery query,
                                                         @Nullable CachingOptions cachingOptions) {
        // The pager takes the total from query.mCount, fetches one block of ids per page through
        // the skip/limit query, then loads that block by backend or local ids depending on
        // query.mUseBackendIds.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                ids -> query.mUseBackendIds ? loadBuddyBeaconsByBackendIds(ids) : loadBuddyBeaconsByLocalIds(ids),
                (skip, limit) -> loadIds(query.newBlockQuery(skip, limit), cachingOptions));
    }

    /**
     * Follow a user/beacon using the given share-link key.
     *
     * @param key the share-link key
     */
    @NonNull
    public BaseRequest<Boolean> followUsingShareLink(String key) {
        // Wraps the single key in a list so it goes through the same queueing path as several
        // keys.
        return followUsingShareLinks(CollectionUtils.wrap(key));
    }

    /**
     * Follow users/beacons using the given share-link keys.
     *
     * @param keys the share-link keys
     */
    @NonNull
    public BaseRequest<Boolean> followUsingShareLinks(List<String> keys) {
        return getOA().util().block(() -> {
            List<FifoQueueObject> objects = new ArrayList<>();

            // Null and empty keys are skipped. If every key is skipped, the request returns false
            // and nothing is queued; otherwise it returns the result of adding the objects to the
            // queue.
            for (String share_link : keys) {
                if (share_link == null || share_link.isEmpty()) {
                    continue;
                }
                ObjectNode objectNode = ObjectMappers.getSharedValidatingMapper().createObjectNode();
                objectNode.put(KEY_SHARE_LINK, share_link);
                // Each key becomes its own queue entry tagged BEFORE. handleQueue later removes
                // duplicates and follows each link one at a time.
                objects.add(new FifoQueueObject(QUEUE_KEY_SHARE_LINKS, SyncEngineQueueStore.Tag.BEFORE, objectNode));
            }

            // Nothing to do?
            if (objects.isEmpty()) {
                return false;
            }

            // Queue the changes
            return getSyncEngine().addObjectsToQueue(objects);
        });
    }

    /**
     * Stop following the user/beacon.
     *
     * @param userId The user id that should not be followed anymore.
     */
    @NonNull
    public BaseRequest<Boolean> unfollow(String userId) {
        return unfollow(CollectionUtils.wrap(userId));
    }

    /**
     * Stop following the users/beacons.
     *
     * @param userIds The user ids that should not be followed anymore, e.g.: [ "foo", "bar" ]
     */
    @NonNull
    public BaseRequest<Boolean> unfollow(List<String> userIds) {
        return getOA().util().block(() -> {
            List<FifoQueueObject> objects = new ArrayList<>();

            // Same filtering as for share links: null or empty ids are skipped, and a list with no
            // usable id gives false without touching the queue.
            for (String user_id : userIds) {
                if (user_id == null || user_id.isEmpty()) {
                    continue;
                }
                ObjectNode objectNode = ObjectMappers.getSharedValidatingMapper().createObjectNode();
                objectNode.put(KEY_USER_ID, user_id);
                // Each id is queued separately, but handleQueue later sends all queued ids for
                // this key in one unfollow call.
                objects.add(new FifoQueueObject(QUEUE_KEY_UNFOLLOW_USER_IDS, SyncEngineQueueStore.Tag.BEFORE, objectNode));
            }

            // Nothing to do?
            if (objects.isEmpty()) {
                return false;
            }

            // Queue the changes
            return getSyncEngine().addObjectsToQueue(objects);
        });
    }

    @Override
    protected boolean syncShouldStart(@NonNull SyncTrigger syncTrigger) {
        // Both the base rule and the app resource flag must be true. Setting the flag to false
        // turns off beacon sync even when the base class would allow it.
        return super.syncShouldStart(syncTrigger) && getOA().getContext().getResources().getBoolean(AppResources.BoolResources.SYNC_BUDDY_BEACONS);
    }

    /**
     * Shared state between the two fetch steps. fetchAllIds sets it, and fetchObjectsFromServer
     * reads it to know which buddies to build beacons for, so it only holds data after a
     * successful fetchAllIds.
     */
    @Nullable
    private List<Buddy> mCachedBuddies = null;

    @NonNull
    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        // A result with data counts as success even if it also carries an error. Without data,
        // only NOT_LOGGED_IN is reported as such; a null result or any other error is reported as
        // NETWORK_ERROR.
        CommunityResult<List<Buddy>> communityResult = getOA().buddyBeacon().fetchFollowingList().sync();
        if (communityResult != null && communityResult.getData() != null) {
            List<ResultIdObject> res = new ArrayList<>();
            for (IdObject io : communityResult.getData()) {
                // Every id gets the current time as its timestamp, not a time from the server, so
                // each listed id carries a fresh time on every sync.
                res.add(new ResultIdObject(io.getId(), TimestampUtils.iso8601Timestamp()));
            }

            // Needed again in fetchObjectsFromServer()
            mCachedBuddies = communityResult.getData();

            Log.d(getType().mIdentifier, "fetchAllIds(): loaded " + res.size() + " ids");
            return new SyncData<>(res, null);
        } else if (communityResult != null && communityResult.getError() != null && communityResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        // Guards the call order. If fetchAllIds has not stored buddies, or stored 3 buddies while
        // 2 ids are passed here, the step fails with CONTINUE_WITH_OBJECT_ERROR instead of
        // building beacons for a mismatched list.
        if (mCachedBuddies == null || mCachedBuddies.size() != ids.size()) {
            Log.e(BuddyBeaconRepository.class.getName(), "Wrong call order: fetchAllIds() was not called or delivered an invalid result");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // The error mapping mirrors fetchAllIds: data means success, NOT_LOGGED_IN is passed on,
        // and anything else becomes NETWORK_ERROR.
        CommunityResult<List<BuddyBeaconMessage>> communityResult = getOA().buddyBeacon().fetchLastLocations(ids).sync();
        if (communityResult != null && communityResult.getData() != null) {
            List<ResultObject> resultObjects = new ArrayList<>();

            // Output follows the order of the cached following list, not the order of the returned
            // messages, and has one beacon per cached buddy.
            for (Buddy buddy : mCachedBuddies) {
                String id = buddy.getId();

                // Find the last location whose buddy has the same id
                BuddyBeaconMessage matchingBuddyBeaconMessage = null;
                // Linear search per buddy: messages without a buddy are ignored, and the first
                // message whose buddy id matches wins.
                for (BuddyBeaconMessage it : communityResult.getData()) {
                    if (it.getBuddy() == null) {
                        continue;
                    }
                    if (buddy.getId().equals(it.getBuddy().getId())) {
                        matchingBuddyBeaconMessage = it;
                        break;
                    }
                }

                // No location found: use a message that only holds the buddy
                if (matchingBuddyBeaconMessage == null) {
                    // A followed user with no known location still gets a beacon, holding only the
                    // buddy, so the stored list keeps every followed user.
                    matchingBuddyBeaconMessage = BuddyBeaconMessage.builder()
                            .buddy(buddy)
                            .build();
                }

                BuddyBeacon beacon = BuddyBeacon.builder()
                        .message(matchingBuddyBeaconMessage)
                        .id(id)
                        .build();

                // Prepare a new ResultObject
                ObjectNode currentJsonObjectNode = getDbJson().asJson(beacon);
                // The message time serves as the object's timestamp. A buddy-only message built
                // above may have no time, so a fixed placeholder is used in that case.
                String messageDateTime = beacon.getMessage().getMessageDateTime();
                // Just for safety
                if (messageDateTime == null) {
                    messageDateTime = "missing_timestamp";
                }
                // The same JSON node is passed in both JSON positions of the ResultObject.
                resultObjects.add(new ResultObject(id, currentJsonObjectNode, currentJsonObjectNode, messageDateTime));
            }

            Log.d(getType().mIdentifier, "fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids");
            return new SyncData<>(resultObjects, null);
        } else if (communityResult != null && communityResult.getError() != null && communityResult.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Nullable
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @NonNull ObjectNode objectNode) {
        // Server-side deletes, creates and updates are never used for beacons; reaching any of
        // these three hooks throws.
        throw new IllegalStateException("deleteObjectOnServer must not be called for the purchases");
    }

    @Nullable
    @Override
    protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode itemJsonObject, @Nullable String originalId) {
        throw new IllegalStateException("createObjectOnServer must not be called for the purchases");
    }

    @Nullable
    @Override
    protected SyncData<ResultObject> updateObjectOnServer(@NonNull String id, @NonNull ObjectNode objectNode,
                                                          @NonNull List<SyncPatch> patches, @Nullable String objOriginalRevisionHistory) {
        throw new IllegalStateException("updateObjectOnServer must not be called for the purchases");
    }

    @Nullable
    @Override
    protected SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String queueKey,
                                    @NonNull List<ObjectNode> objects) {
        SyncError syncError = null;
        if (QUEUE_KEY_SHARE_LINKS.equals(queueKey)) {
            // A LinkedHashSet drops repeated links while keeping the order they were queued in, so
            // a link queued twice is followed once.
            Set<String> share_links = new LinkedHashSet<>();
            for (ObjectNode objectNode : objects) {
                String option_share_link = objectNode.path(KEY_SHARE_LINK).asText(null);
                if (option_share_link != null && !option_share_link.isEmpty()) {
                    share_links.add(option_share_link);
                }
            }
            for (String share_link : share_links) {
                CommunityResult<Boolean> result = getOA().buddyBeacon().followUsingShareLink(share_link).sync();
                // Only the last link's result is returned. mapResultToSyncError produces
                // NETWORK_ERROR, NOT_LOGGED_IN, null or QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY, so
                // the loop stops on the first network or login failure. A rejected link lets the
                // loop continue to the next one.
                syncError = mapResultToSyncError(result);

                // Stop on errors that don't allow continuing with the next share link
                if (syncError != null && syncError != SyncError.QUEUE_FAILED_CONTINUE_SYNC
                        && syncError != SyncError.QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY) {
                    break;
                }
            }

        } else if (QUEUE_KEY_UNFOLLOW_USER_IDS.equals(queueKey)) {
            // Repeated ids are removed in queued order, and all of them are sent in one call.
            Set<String> user_ids = new LinkedHashSet<>();
            for (ObjectNode objectNode : objects) {
                String option_user_id = objectNode.path(KEY_USER_ID).asText(null);
                if (option_user_id != null && !option_user_id.isEmpty()) {
                    user_ids.add(option_user_id);
                }
            }
            // If no queued object held a usable id, no call is made and the method returns null.
            if (!user_ids.isEmpty()) {
                CommunityResult<Boolean> result = getOA().buddyBeacon().unfollow(new ArrayList<>(user_ids)).sync();
                syncError = mapResultToSyncError(result);
            }
        }

        return syncError;
    }

    @Nullable
    private SyncError mapResultToSyncError(@Nullable CommunityResult<Boolean> result) {
        // A null result means the call produced nothing and is treated as a network failure.
        if (result == null) {
            return SyncError.NETWORK_ERROR;
        } else if (result.getError() != null && result.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            return SyncError.NOT_LOGGED_IN;
        } else if (result.getError() == null && result.getData() != null && result.getData()) {
            return null;
        }
        // Any other outcome asks the engine to go on with the sync, using the error value that
        // carries CLEAR_KEY in its name.
        return SyncError.QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY;
    }

    @Override
    protected List<FilterSuggestion> generateSuggestions(IdListResponse output, RepositoryQuery query) {
        // Suggestions for beacon queries are the category suggestions built from the sync engine
        // and the listed ids.
        return FilterSuggestionGenerator.generateCategorySuggestions(getSyncEngine(), output, query);
    }
}
