package com.zendelix.sdk.api.sync;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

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
import com.zendelix.sdk.api.community.UserRecommendationsQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.ooi.ChallengeParticipant;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A {@link Repository} implementation for {@link Challenge}s the user has signed up for.
 */
public class ChallengesRepository extends Repository<Challenge> {

    /**
     * Creates a new repository for {@link Challenge}s for internal use (in other
     * implementations and in the sync engine).
     *
     * @param oa the main entry point to the SDK
     */
    protected ChallengesRepository(OAX oa) {
        super(oa, Type.CHALLENGES);
    }

    /**
     * This method is not available for this repository.
     */
    @Nullable
    @Override
    public Challenge newItem(@Nullable Bundle properties) {
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    /**
     * This method is not available for this repository.
     */
    @Nullable
    @Override
    public BaseRequest<Challenge> create(@Nullable Challenge item) {
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    /**
     * This method is not available for this repository. Challenges can only be left (see {@link #leave(Challenge)}).
     */
    @Nullable
    @Override
    public BaseRequest<Challenge> update(@Nullable Challenge item) {
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    /**
     * Signup for a challenge (snippet). The snippet has to be loaded from the server.
     *
     * @param challengeSnippet the {@link ChallengeSnippet} to sign up for
     * @return the request representing this operation, after execution the response will contain the signup status
     */
    @Nullable
    public BaseRequest<Boolean> signup(@Nullable final ChallengeSnippet challengeSnippet) {
        final String backendId = SyncUtils.getBackendId(challengeSnippet);

        // The null check on backendId must come first: it also covers a null snippet, so isValid()
        // is only called on a non-null snippet.
        if (backendId == null || SyncUtils.isLocalId(backendId) || !challengeSnippet.isValid()) {
            return new ResultRequest<>(false);
        }

        // The full challenge is loaded because the signup below needs its goal, which the snippet
        // is not used for.
        final BaseRequest<Challenge> loadChallengeRequest = getOA().contents().loadChallenge(challengeSnippet.getId());

        if (loadChallengeRequest != null) {
            return new ChainedOptionalRequest<Challenge, Boolean>(loadChallengeRequest) {
                @Nullable
                @Override
                public BaseRequest<Boolean> with(@Nullable Challenge response) {
                    if (response != null) {
                        // This calls the Challenge overload, not this method, since the response
                        // is typed as Challenge.
                        return signup(response);
                    }

                    return new ResultRequest<>(false);
                }
            };
        }

        return new ResultRequest<>(false);
    }

    /**
     * Signup for a challenge. The challenge has to be loaded from the server.
     *
     * @param challenge the {@link Challenge} to sign up for
     * @return the request representing this operation, after execution the response will contain the signup status
     */
    @Nullable
    public BaseRequest<Boolean> signup(@Nullable final Challenge challenge) {
        final String backendId = SyncUtils.getBackendId(challenge);

        // Local ids have never reached the server, so only challenges with a real backend id can
        // be signed up for; a null challenge yields a null backend id and returns false here.
        if (backendId == null || SyncUtils.isLocalId(backendId) || !challenge.isValid()) {
            return new ResultRequest<>(false);
        }

        final String localId = getSyncEngine().generateId();

        // The copy carries the backend id as its id and a freshly generated localId, plus a
        // participant record with the challenge's goal and the current time as the signup date.
        Challenge c = challenge.newBuilder()
                .id(backendId)
                // Store the localId
                .set("localId", localId)
                .challengeParticipant(
                        ChallengeParticipant.builder()
                                .challengeId(backendId)
                                .goal(challenge.getGoal())
                                .signupDateTime(TimestampUtils.iso8601Timestamp())
                                .build())
                .build();

        // A final copy is needed because the anonymous Block below captures it.
        final Challenge updatedChallenge = c;

        return new TransformOptionalRequest<Challenge, Boolean>(
                getOA().util().block(new Block<Challenge>() {
                    @Override
                    public Challenge get() {
                        // We can return early if there is already an existing local object with the backendId
                        if (getSyncEngine().containsBackendId(backendId)) {
                            return null;
                        }

                        // The one-second timestamp is derived from TimeUnit.SECONDS.toMillis(1) =
                        // 1000 ms after the epoch, so it is older than any real server timestamp.
                        String lastModifiedAt = TimestampUtils.iso8601Timestamp(TimeUnit.SECONDS.toMillis(1));

                        ObjectNode responseNode = getSyncEngine().create(
                                null,
                                getDbJson().asJson(updatedChallenge),
                                getDbJson().asSnippetJson(updatedChallenge),
                                lastModifiedAt);

                        // A null response node means the sync engine did not store the object, so
                        // no broadcast is sent and the request reports false.
                        if (responseNode != null) {
                            // Cached ids are refreshed before the broadcast so listeners see the
                            // new challenge when they reload.
                            refreshCachedIds();
                            sendCreateBroadcast(localId, backendId);

                            return getDbJson().fromJson(responseNode, Challenge.class);
                        }

                        return null;
                    }
                })
        ) {
            @Nullable
            @Override
            public Boolean to(@Nullable Challenge response) {
                return response != null;
            }
        };
    }

    /**
     * Leave a challenge by deleting it from this repository.
     *
     * @param ooi the {@link Challenge} to leave
     * @return the request representing this operation, after execution the response will indicate the success or failure of the leave action
     */
    @Nullable
    public BaseRequest<Boolean> leave(@Nullable final Challenge ooi) {
        BaseRequest<Challenge> deleteRequest = delete(ooi);

        if (deleteRequest != null) {
            return new ChainedOptionalRequest<Challenge, Boolean>(deleteRequest) {
                @Nullable
                @Override
                public BaseRequest<Boolean> with(@Nullable Challenge response) {
                    // The leave only counts as successful if the delete request delivered the
                    // removed challenge.
                    return new ResultRequest<>(response != null);
                }
            };
        }

        return new ResultRequest<>(false);
    }

    /**
     * Loads an array of {@link ChallengeSnippet}s from the repository based on the supplied {@link ChallengesRepositoryQuery}.
     *
     * @param query a {@link ChallengesRepositoryQuery}
     * @return a {@link PageableRequest} that will deliver the loaded snippets
     */
    @Nullable
    public PageableRequest<ChallengeSnippet> loadChallengeSnippets(
            @Nullable ChallengesRepositoryQuery query) {
        return loadChallengeSnippets(query, null);
    }

    /**
     * Loads an array of {@link Challenge}s from the repository based on the supplied {@link ChallengesRepositoryQuery}.
     *
     * @param query a {@link ChallengesRepositoryQuery}
     * @return a {@link PageableRequest} that will deliver the loaded challenges
     */
    @Nullable
    public PageableRequest<Challenge> loadChallenges(
            @Nullable ChallengesRepositoryQuery query) {
        return loadChallenges(query, null);
    }

    /**
     * Loads an array of {@link ChallengeSnippet}s from the repository based on the supplied {@link ChallengesRepositoryQuery}
     * and {@link CachingOptions}.
     *
     * @param query          a {@link ChallengesRepositoryQuery}
     * @param cachingOptions the {@link CachingOptions} used for loading the snippets from server
     * @return a {@link PageableRequest} that will deliver the loaded snippets
     */
    @Nullable
    public PageableRequest<ChallengeSnippet> loadChallengeSnippets(
            @Nullable final ChallengesRepositoryQuery query,
            @Nullable final CachingOptions cachingOptions) {

        // The query must not be null even though it is annotated @Nullable: both its count and
        // newBlockQuery are dereferenced.
        return RequestFactory.createChainedPagerRequest(query.mCount, new Pager.DataProvider<ChallengeSnippet>() {
            @Nullable
            @Override
            public BaseRequest<List<ChallengeSnippet>> provideRequest(@NonNull List<String> ids) {
                return getOA().contents().loadChallengeSnippets(ids, cachingOptions);
            }
        }, new Pager.IdProvider<IdListResponse>() {
            @Nullable
            @Override
            public BaseRequest<IdListResponse> provideRequest(int index, int size) {
                // Ids are loaded in blocks of the pager's index and size, and the snippets for
                // each block are then fetched by id.
                return loadIds(query.newBlockQuery(index, size), cachingOptions);
            }
        });
    }

    /**
     * Loads an array of {@link Challenge}s from the repository based on the supplied {@link ChallengesRepositoryQuery}
     * and {@link CachingOptions}.
     *
     * @param query          a {@link ChallengesRepositoryQuery}
     * @param cachingOptions the {@link CachingOptions} used for loading the challenges from server
     * @return a {@link PageableRequest} that will deliver the loaded challenges
     */
    @Nullable
    public PageableRequest<Challenge> loadChallenges(
            @Nullable final ChallengesRepositoryQuery query,
            @Nullable final CachingOptions cachingOptions) {

        return RequestFactory.createChainedPagerRequest(query.mCount, new Pager.DataProvider<Challenge>() {
            @Nullable
            @Override
            public BaseRequest<List<Challenge>> provideRequest(@NonNull List<String> ids) {
                return getOA().contents().loadChallenges(ids, cachingOptions);
            }
        }, new Pager.IdProvider<IdListResponse>() {
            @Nullable
            @Override
            public BaseRequest<IdListResponse> provideRequest(int index, int size) {
                // Ids are paged here the same way as for snippets, but full challenges are loaded
                // for each block.
                return loadIds(query.newBlockQuery(index, size), cachingOptions);
            }
        });
    }

    @Nullable
    @WorkerThread
    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        CommunityResult<IdListAnswer> response = getOA().communityX().synchronization().loadChallengeIds().sync();

        if (response != null && response.getData() != null) {
            IdListAnswer idListAnswer = response.getData();
            List<ResultIdObject> serverIds = new ArrayList<>();

            // Each id is paired with its last-modified timestamp so the sync engine can tell which
            // objects changed.
            for (IdObject challengeSnippet : idListAnswer.getContents()) {
                String ts = SyncUtils.getLastModifiedAt(challengeSnippet);
                if (ts == null) {
                    // A placeholder keeps the entry instead of dropping it when the server sends
                    // no timestamp, so the id still takes part in the sync.
                    ts = "missing_timestamp";
                }

                serverIds.add(new ResultIdObject(challengeSnippet.getId(), ts));
            }

            Log.d(getType().mIdentifier, "fetchAllIds(): loaded " + serverIds.size() + " ids");
            return new SyncData<>(serverIds, null);
        } else if (response != null && response.getError() != null && response.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Nullable
    @WorkerThread
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        CommunityResult<List<Challenge>> response = getOA().communityX().synchronization().loadChallenges(ids).sync();

        if (response != null && response.getData() != null) {
            List<Challenge> serverObjects = response.getData();
            List<ResultObject> result = new ArrayList<>();

            for (Challenge object : serverObjects) {
                result.add(new ResultObject(
                        object.getId(),
                        getDbJson().asJson(object),
                        getDbJson().asSnippetJson(object),
                        SyncUtils.getMetaLastModifiedAt(object)));
            }

            Log.d(getType().mIdentifier, "fetchObjectsFromServer(): loaded " + result.size() + " ids");
            return SyncData.create(result, null);
        } else if (response != null && response.getError() != null && response.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NOT_LOGGED_IN");
            return SyncData.create(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NETWORK_ERROR");
            return SyncData.create(null, SyncError.NETWORK_ERROR);
        }
    }

    @Nullable
    @WorkerThread
    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @NonNull ObjectNode lastServerState) {
        // In case of challenges the delete actually means leaving the challenge.
        CommunityResult<Boolean> response = getOA().communityX().synchronization().leaveChallenge(id).sync();

        // Success needs a true payload and no error; a false payload falls through to the network
        // error branch.
        if (response != null && response.getData() != null && response.getData() && response.getError() == null) {
            Log.d(getType().mIdentifier, "deleteObjectOnServer(): successfully deleted/left challenge " + id);

            // After leaving, the cached recommendation ids for challenges are out of date and must
            // be reloaded.
            invalidateCachedObjects();

            // No server state is returned for a left challenge, so the result carries only the id.
            return SyncData.create(new DeleteResultObject(id, null), null);
        } else if (response != null && response.getError() != null && response.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "deleteObjectOnServer(): error NOT_LOGGED_IN");
            return SyncData.create(null, SyncError.NOT_LOGGED_IN);
        } else {
            // The log says the sync continues, but the error returned is NETWORK_ERROR.
            Log.e(getType().mIdentifier, "deleteObjectOnServer(): error UNKNOWN_ERROR -> continue");

            return SyncData.create(null, SyncError.NETWORK_ERROR);
        }
    }

    @Nullable
    @WorkerThread
    @Override
    protected SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode object, @NonNull String lastModifiedAt) {
        // Creating a challenge on the server means signing up for it.
        String id = object.path("id").asText(null);
        // Without an id there is nothing to sign up for, so only this object is skipped and the
        // sync goes on.
        if (id == null) {
            return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        CommunityResult<Challenge> signupResponse = getOA().communityX().synchronization().signupChallenge(id).sync();

        // The stored object is replaced by the server's signup answer, but it keeps the
        // lastModifiedAt the sync engine passed in.
        if (signupResponse != null && signupResponse.getData() != null && signupResponse.getError() == null) {
            // A new signup also changes the challenge recommendations, so their cached ids are
            // invalidated.
            invalidateCachedObjects();

            Log.d(getType().mIdentifier, "createObjectOnServer(): successfully created/signed up for challenge " + id);

            return SyncData.create(new ResultObject(
                    id,
                    getDbJson().asJson(signupResponse.getData()),
                    getDbJson().asSnippetJson(signupResponse.getData()),
                    lastModifiedAt), null);

        } else if (signupResponse != null && signupResponse.getError() != null && signupResponse.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "createObjectOnServer(): error NOT_LOGGED_IN");
            return SyncData.create(null, SyncError.NOT_LOGGED_IN);
        } else {
            // Any failure other than NOT_LOGGED_IN is reported as NETWORK_ERROR.
            Log.e(getType().mIdentifier, "createObjectOnServer(): error UNKNOWN_ERROR -> continue");
            return SyncData.create(null, SyncError.NETWORK_ERROR);
        }

    }

    @Override
    protected boolean prioritizeLocalDeletesOverRemoteUpdates() {
        // A local leave wins over a server-side change, so a challenge the user left is not
        // restored by a remote update.
        return true;
    }

    @Nullable
    @Override
    protected SyncData<ResultObject> updateObjectOnServer(@NonNull String id, @NonNull ObjectNode object, @NonNull List<SyncPatch> changes, @NonNull String lastModifiedAt) {
        // Challenges can not be updated on the server; skip the object instead of failing the sync.
        Log.e(ChallengesRepository.class.getName(), "updateObjectOnServer must not be called for the challenges");
        // Only create (signup) and delete (leave) have server counterparts for challenges.
        return SyncData.create(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String id, List<ObjectNode> result) {
        // Returning null reports no error for any queued entry of this repository.
        return null;
    }

    private void invalidateCachedObjects() {
        // This runs synchronously and is only called from the @WorkerThread sync methods above.
        getOA().communityX().synchronization()
                .invalidateCachedUserRecommendationIds(UserRecommendationsQuery.builder().type(UserRecommendationsQuery.Type.CHALLENGES).build())
                .sync();
    }
}
