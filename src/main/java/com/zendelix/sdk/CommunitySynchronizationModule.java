/*
 * Declares sync requests for the user's content, most kinds following one cycle: fetch an
 * IdListAnswer, batch-load objects by id, then create from JSON, or update or delete by id. Most
 * writes answer a SyncAnswer of the object and deletes a Boolean, inside a CommunityResult within
 * a BaseRequest. The invalidate calls return the same types as the matching loaders in
 * ContentsModule, ContentsModule.RelatedModule and CommunityRecommendationsModule. track and three
 * of the invalidate calls skip the CommunityResult wrapper.
 */
package com.zendelix.sdk;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.community.UserRecommendationsQuery;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.contentreach.ContentReachAspect;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;

import java.util.List;

/**
 * The logged-in user's own content: id lists with timestamps, loading with edit rights, create,
 * update and delete, media uploads, profile and offline maps. Every call needs a session and
 * answers {@link CommunityResult.Error#NOT_LOGGED_IN} without one.
 */
public interface CommunitySynchronizationModule extends BaseModule {

    /**
     * The profile has no id list or id parameter: its IdListAnswer comes from
     * loadProfileTimestamp, and updateProfile takes only JSON.
     */
    BaseRequest<CommunityResult<User>> loadProfile();

    BaseRequest<CommunityResult<SyncAnswer<User>>> updateProfile(ObjectNode json);

    BaseRequest<CommunityResult<IdListAnswer>> loadProfileTimestamp();

    /**
     * Tours set the pattern the following kinds repeat: an IdListAnswer of ids, a batch load
     * taking an id list, create from JSON, and update and delete by tour id.
     */
    BaseRequest<CommunityResult<IdListAnswer>> loadTourIds();

    BaseRequest<CommunityResult<List<Tour>>> loadTours(List<String> ids);

    /**
     * Create has no id parameter and, like update, answers a SyncAnswer typed to Tour; delete
     * answers only a Boolean.
     */
    BaseRequest<CommunityResult<SyncAnswer<Tour>>> createTour(ObjectNode json);

    BaseRequest<CommunityResult<SyncAnswer<Tour>>> updateTour(String tourId, ObjectNode json);

    BaseRequest<CommunityResult<Boolean>> deleteTour(String tourId);

    /**
     * Tracks repeat the tour cycle with Track types.
     */
    BaseRequest<CommunityResult<IdListAnswer>> loadTrackIds();

    BaseRequest<CommunityResult<List<Track>>> loadTracks(List<String> ids);

    BaseRequest<CommunityResult<SyncAnswer<Track>>> createTrack(ObjectNode json);

    BaseRequest<CommunityResult<SyncAnswer<Track>>> updateTrack(String trackId, ObjectNode json);

    BaseRequest<CommunityResult<Boolean>> deleteTrack(String trackId);

    /**
     * Baskets repeat the cycle and add a separate starring sub-cycle below it.
     */
    BaseRequest<CommunityResult<IdListAnswer>> loadBasketIds();

    BaseRequest<CommunityResult<List<Basket>>> loadBaskets(List<String> ids);

    BaseRequest<CommunityResult<SyncAnswer<Basket>>> createBasket(ObjectNode json);

    BaseRequest<CommunityResult<SyncAnswer<Basket>>> updateBasket(String basketId, ObjectNode json);

    BaseRequest<CommunityResult<Boolean>> deleteBasket(String basketId);

    /**
     * Starring keeps its own id list; star and unstar answer an IdListAnswer rather than the
     * Boolean that delete answers.
     */
    BaseRequest<CommunityResult<IdListAnswer>> loadStarredBasketIds();

    BaseRequest<CommunityResult<IdListAnswer>> starBasket(String basketId);

    BaseRequest<CommunityResult<IdListAnswer>> unstarBasket(String basketId);

    /**
     * Comments repeat the cycle with Comment types.
     */
    BaseRequest<CommunityResult<IdListAnswer>> loadCommentIds();

    BaseRequest<CommunityResult<List<Comment>>> loadComments(List<String> ids);

    BaseRequest<CommunityResult<SyncAnswer<Comment>>> createComment(ObjectNode json);

    BaseRequest<CommunityResult<SyncAnswer<Comment>>> updateComment(String commentId, ObjectNode json);

    BaseRequest<CommunityResult<Boolean>> deleteComment(String commentId);

    /**
     * Conditions repeat the cycle with Condition types.
     */
    BaseRequest<CommunityResult<IdListAnswer>> loadConditionIds();

    BaseRequest<CommunityResult<List<Condition>>> loadConditions(List<String> ids);

    BaseRequest<CommunityResult<SyncAnswer<Condition>>> createCondition(ObjectNode json);

    BaseRequest<CommunityResult<SyncAnswer<Condition>>> updateCondition(String conditionId, ObjectNode json);

    BaseRequest<CommunityResult<Boolean>> deleteCondition(String conditionId);

    /**
     * Poi repeats the cycle with Poi types.
     */
    BaseRequest<CommunityResult<IdListAnswer>> loadPoiIds();

    BaseRequest<CommunityResult<List<Poi>>> loadPois(List<String> ids);

    BaseRequest<CommunityResult<SyncAnswer<Poi>>> createPoi(ObjectNode json);

    BaseRequest<CommunityResult<SyncAnswer<Poi>>> updatePoi(String poiId, ObjectNode json);

    BaseRequest<CommunityResult<Boolean>> deletePoi(String poiId);

    /**
     * Gastronomy repeats the cycle; note the plural loadGastronomies.
     */
    BaseRequest<CommunityResult<IdListAnswer>> loadGastronomyIds();

    BaseRequest<CommunityResult<List<Gastronomy>>> loadGastronomies(List<String> ids);

    BaseRequest<CommunityResult<SyncAnswer<Gastronomy>>> createGastronomy(ObjectNode json);

    BaseRequest<CommunityResult<SyncAnswer<Gastronomy>>> updateGastronomy(String gastronomyId, ObjectNode json);

    BaseRequest<CommunityResult<Boolean>> deleteGastronomy(String gastronomyId);

    /**
     * Challenges have no create, update or delete here; signup answers the Challenge itself and
     * leave answers a Boolean.
     */
    BaseRequest<CommunityResult<IdListAnswer>> loadChallengeIds();

    BaseRequest<CommunityResult<List<Challenge>>> loadChallenges(List<String> ids);

    BaseRequest<CommunityResult<Challenge>> signupChallenge(String challengeId);

    BaseRequest<CommunityResult<Boolean>> leaveChallenge(String challengeId);

    /**
     * Purchases expose only an id list, with no batch load in this interface.
     */
    BaseRequest<CommunityResult<IdListAnswer>> loadPurchaseIds();

    /**
     * Images can be listed and loaded, but creation takes an ooiId, and no update or delete is
     * declared for images or documents.
     */
    BaseRequest<CommunityResult<IdListAnswer>> loadImageIds();

    BaseRequest<CommunityResult<List<Image>>> loadImages(List<String> ids);

    BaseRequest<CommunityResult<SyncAnswer<Image>>> createImage(String ooiId, ObjectNode json);

    /**
     * Documents have only a create call, tied to an object by ooiId like images, and no id list of
     * their own.
     */
    BaseRequest<CommunityResult<SyncAnswer<Document>>> createDocument(String ooiId, ObjectNode json);

    /**
     * Offline maps break the SyncAnswer pattern: create and update answer a Boolean, so seeing the
     * stored map needs a further loadOfflineMaps call.
     */
    BaseRequest<CommunityResult<IdListAnswer>> loadOfflineMapIds();

    BaseRequest<CommunityResult<List<OfflineMap>>> loadOfflineMaps(List<String> ids);

    BaseRequest<CommunityResult<Boolean>> createOfflineMap(ObjectNode json);

    BaseRequest<CommunityResult<Boolean>> updateOfflineMap(String offlineMapId, ObjectNode json);

    BaseRequest<CommunityResult<Boolean>> deleteOfflineMap(String offlineMapId);

    /**
     * Takes a list of object ids rather than a kind, and answers the same IdListAnswer type that
     * the per-kind id calls return.
     */
    BaseRequest<CommunityResult<IdListAnswer>> loadTimestamps(List<String> ooiIds);

    /**
     * Returns the same BaseRequest of OoiDetailed as ContentsModule.loadOoi, and the typed variant
     * below matches loadOoi with an OoiType.
     */
    BaseRequest<OoiDetailed> invalidateCachedOoi(String id);

    BaseRequest<OoiDetailed> invalidateCachedOoiWithType(String id, OoiType ooiType);

    /**
     * Takes the object id alongside the RelatedQuery and returns the IdListResponse type that
     * RelatedModule.findIds yields.
     */
    BaseRequest<IdListResponse> invalidateCachedRelatedContentIds(String id, RelatedQuery relatedQuery);

    /**
     * Same return type as CommunityRecommendationsModule.findIds for the same query type,
     * including the CommunityResult wrapper.
     */
    BaseRequest<CommunityResult<IdListResponse>> invalidateCachedUserRecommendationIds(UserRecommendationsQuery recommendationsQuery);

    /**
     * Same signature as ContentReachModule.track, and like it not wrapped in CommunityResult.
     */
    BaseRequest<Boolean> track(List<ContentReachAspect> aspects);

    /**
     * Unlike ContentsModule.loadOois, which returns a PageableRequest, this batch form answers one
     * CommunityResult holding the whole list.
     */
    BaseRequest<CommunityResult<List<OoiDetailed>>> loadOois(List<String> ids);

    BaseRequest<CommunityResult<List<OoiSnippet>>> loadOoiSnippets(List<String> ids);
}
