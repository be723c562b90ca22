/*
 * Builds the authenticated HTTP requests that read and write a signed-in user's synchronized data:
 * profile, per-type content ID lists, tours, tracks, baskets, comments, conditions, POIs,
 * gastronomies, challenges, images, documents, offline maps and timestamps. Most public methods
 * hand an anonymous SessionRequestCreator to createSessionBasedRequest, which calls it with a
 * Session whose token is turned into headers and yields a CommunityResult. The private request
 * helpers assemble okhttp Requests from getBaseUriBuilder paths. Full objects are loaded by
 * delegating to a contents module mutated to carry the token headers. Cache invalidation re-issues
 * loads with an UPDATE caching policy.
 */
package com.zendelix.sdk.api.community;

import static com.zendelix.sdk.api.RequestFactory.createSingleResultRequest;
import static com.zendelix.sdk.api.RequestFactoryX.createOptionalSessionBasedRequest;
import static com.zendelix.sdk.api.RequestFactoryX.createSessionBasedRequest;

import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunitySynchronizationModule;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ContentsModule;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.Constants;
import com.zendelix.sdk.api.ContentsAnswer;
import com.zendelix.sdk.api.EmptyAnswer;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactoryX;
import com.zendelix.sdk.api.RequestFactoryX.SessionRequestCreator;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.contents.DisplayOption;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.coroutine.CachingOptions.Policy;
import com.zendelix.sdk.api.coroutine.RequestDelegate;
import com.zendelix.sdk.api.coroutine.RequestHandler;
import com.zendelix.sdk.api.util.ModuleUtils;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.authentication.Session;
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
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.Pair;
import com.zendelix.sdk.utils.UriBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

/**
 * Implementation of {@link com.zendelix.sdk.CommunitySynchronizationModule}.
 */
public class CommunitySynchronizationApi extends BaseApiX implements CommunitySynchronizationModule {

    /**
     * Sent as the "count" query parameter of every ID-list request built by createLoadIdsRequest,
     * so each such call asks for up to 20000 IDs in one response (count=20000).
     */
    private static final int ID_REQUEST_MAX_SIZE = 20000;

    /**
     * Initializes the synchronization module.
     *
     * @param oax  The OAX object with all relevant infos
     * @param conf The OAX configuration
     */
    public CommunitySynchronizationApi(OAX oax, Configuration conf) {
        super(oax, conf);
    }

    /**
     * Loads the sync profile for the current session.
     */
    @Override
    public BaseRequest<CommunityResult<User>> loadProfile() {
        // The creator runs only once createSessionBasedRequest supplies a Session. Its token goes
        // into the headers of a GET on sync/user/profile. createBaseRequest parses the body as a
        // ContentsAnswer and yields a list, and createSingleResultRequest narrows that list to the
        // one User this method returns.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<User>() {
            @Override
            public BaseRequest<User> request(Session session) {
                return createSingleResultRequest(
                    createBaseRequest(
                        createLoadProfileRequest(session.getToken()),
                        new TypeReference<Response<ContentsAnswer<User>, User>>() {},
                        getDefaultCachingOptions()
                    )
                );
            }
        });
    }

    /**
     * Updates the user sync profile with the given JSON.
     *
     * @param json The update content to apply
     */
    @Override
    public BaseRequest<CommunityResult<SyncAnswer<User>>> updateProfile(final ObjectNode json) {
        // The update is a PUT on user/profile, without the "sync" prefix used when loading. The
        // body is the caller's JSON as given, and the reply is parsed as a SyncAnswer wrapping the
        // updated User.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<SyncAnswer<User>>() {
            @Override
            public BaseRequest<SyncAnswer<User>> request(Session session) {
                return createSingleResultRequest(
                    createBaseRequest(
                        createPutProfileRequest(json, session.getToken()),
                        new TypeReference<Response<SyncAnswer<User>, SyncAnswer<User>>>() {},
                        getDefaultCachingOptions()
                    )
                );
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<IdListAnswer>> loadProfileTimestamp() {
        // Issues a GET on sync/user/slice with the session token. The reply is parsed directly as
        // an IdListAnswer rather than as a list of users.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<IdListAnswer>() {
            @Override
            public BaseRequest<IdListAnswer> request(Session session) {
                return createSingleResultRequest(
                    createBaseRequest(
                        createLoadProfileTimestampRequest(session.getToken()),
                        new TypeReference<Response<IdListAnswer, IdListAnswer>>() {},
                        getDefaultCachingOptions()
                    )
                );
            }
        });
    }

    private Request createLoadProfileRequest(String token) {
        // Path is base/sync/user/profile. The token headers come from
        // RequestFactoryX.createHeaders.
        return createHttpGet(getBaseUriBuilder().appendPath("sync").appendPath("user").appendPath("profile"),
            RequestFactoryX.createHeaders(token));
    }

    private Request createPutProfileRequest(ObjectNode json, String token) {
        // PUT on base/user/profile with the JSON node as the request body.
        return createHttpPut(getBaseUriBuilder().appendPath("user").appendPath("profile"),
            RequestFactoryX.createHeaders(token), json);
    }

    private Request createLoadProfileTimestampRequest(String token) {
        // Path is base/sync/user/slice, read with the same token headers as the profile load.
        return createHttpGet(getBaseUriBuilder().appendPath("sync").appendPath("user").appendPath("slice"),
            RequestFactoryX.createHeaders(token));
    }

    @Override
    public BaseRequest<CommunityResult<IdListAnswer>> loadTourIds() {
        // Delegates to loadIds, which sends the type's raw value as the "type" query parameter of
        // a sync/user/content request.
        return loadIds(OoiType.TOUR);
    }

    @Override
    public BaseRequest<CommunityResult<List<Tour>>> loadTours(List<String> ids) {
        // Goes through the protected loadOoisWithToken, which adds edit=true. The anonymous
        // provider only decides which ContentsModule loader receives the token-scoped module and
        // the IDs.
        return loadOoisWithToken(ids, new OoiRequestProvider<Tour>() {
            @Override
            public BaseRequest<List<Tour>> provideRequest(ContentsModule module, List<String> ids) {
                return module.loadTours(ids);
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<SyncAnswer<Tour>>> createTour(final ObjectNode json) {
        // Creating content is a POST on base/{raw type value} carrying the JSON. The server's
        // reply is parsed as a SyncAnswer<Tour>, so no separate load is needed to see the stored
        // tour.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<SyncAnswer<Tour>>() {
            @Override
            public BaseRequest<SyncAnswer<Tour>> request(Session session) {
                return createSingleResultRequest(createBaseRequest(createPostContentRequest(OoiType.TOUR, json, session.getToken()),
                    new TypeReference<Response<SyncAnswer<Tour>, SyncAnswer<Tour>>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<SyncAnswer<Tour>>> updateTour(final String tourId, final ObjectNode json) {
        // Updating is a PUT on base/{raw type}/{tourId}. tourId and json are final because the
        // anonymous creator reads them later, once the session is available.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<SyncAnswer<Tour>>() {
            @Override
            public BaseRequest<SyncAnswer<Tour>> request(Session session) {
                return createSingleResultRequest(createBaseRequest(
                    createPutContentRequest(OoiType.TOUR, tourId, json, session.getToken()),
                    new TypeReference<Response<SyncAnswer<Tour>, SyncAnswer<Tour>>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> deleteTour(String tourId) {
        // deleteContentRequest sends DELETE base/{raw type}/{id}. The empty reply is mapped to a
        // Boolean inside the CommunityResult.
        return deleteContentRequest(OoiType.TOUR, tourId);
    }

    @Override
    public BaseRequest<CommunityResult<IdListAnswer>> loadTrackIds() {
        // Same ID-list path as tours, with the TRACK raw value as the "type" parameter.
        return loadIds(OoiType.TRACK);
    }

    @Override
    public BaseRequest<CommunityResult<List<Track>>> loadTracks(List<String> ids) {
        // Loads tracks through the token-scoped contents module with edit=true.
        return loadOoisWithToken(ids, new OoiRequestProvider<Track>() {
            @Override
            public BaseRequest<List<Track>> provideRequest(ContentsModule module, List<String> ids) {
                return module.loadTracks(ids);
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<SyncAnswer<Track>>> createTrack(final ObjectNode json) {
        // POST on base/{TRACK raw value}, reply parsed as SyncAnswer<Track>.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<SyncAnswer<Track>>() {
            @Override
            public BaseRequest<SyncAnswer<Track>> request(Session session) {
                return createSingleResultRequest(
                    createBaseRequest(createPostContentRequest(OoiType.TRACK, json, session.getToken()),
                        new TypeReference<Response<SyncAnswer<Track>, SyncAnswer<Track>>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<SyncAnswer<Track>>> updateTrack(final String trackId, final ObjectNode json) {
        // PUT on base/{TRACK raw value}/{trackId} with the caller's JSON as body.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<SyncAnswer<Track>>() {
            @Override
            public BaseRequest<SyncAnswer<Track>> request(Session session) {
                return createSingleResultRequest(createBaseRequest(
                    createPutContentRequest(OoiType.TRACK, trackId, json, session.getToken()),
                    new TypeReference<Response<SyncAnswer<Track>, SyncAnswer<Track>>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> deleteTrack(String trackId) {
        return deleteContentRequest(OoiType.TRACK, trackId);
    }

    @Override
    public BaseRequest<CommunityResult<IdListAnswer>> loadBasketIds() {
        // Lists the user's own baskets. Starred baskets come from loadStarredBasketIds, which uses
        // a different type string.
        return loadIds(OoiType.BASKET);
    }

    @Override
    public BaseRequest<CommunityResult<List<Basket>>> loadBaskets(List<String> ids) {
        return loadOoisWithToken(ids, new OoiRequestProvider<Basket>() {
            @Override
            public BaseRequest<List<Basket>> provideRequest(ContentsModule module, List<String> ids) {
                return module.loadBaskets(ids);
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<SyncAnswer<Basket>>> createBasket(final ObjectNode json) {
        // POST on base/{BASKET raw value}, reply parsed as SyncAnswer<Basket>.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<SyncAnswer<Basket>>() {
            @Override
            public BaseRequest<SyncAnswer<Basket>> request(Session session) {
                return createSingleResultRequest(
                    createBaseRequest(createPostContentRequest(OoiType.BASKET, json, session.getToken()),
                        new TypeReference<Response<SyncAnswer<Basket>, SyncAnswer<Basket>>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<SyncAnswer<Basket>>> updateBasket(final String basketId, final ObjectNode json) {
        // PUT on base/{BASKET raw value}/{basketId} with the caller's JSON as body.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<SyncAnswer<Basket>>() {
            @Override
            public BaseRequest<SyncAnswer<Basket>> request(Session session) {
                return createSingleResultRequest(createBaseRequest(
                    createPutContentRequest(OoiType.BASKET, basketId, json, session.getToken()),
                    new TypeReference<Response<SyncAnswer<Basket>, SyncAnswer<Basket>>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> deleteBasket(String basketId) {
        return deleteContentRequest(OoiType.BASKET, basketId);
    }

    @Override
    public BaseRequest<CommunityResult<IdListAnswer>> loadStarredBasketIds() {
        // "starred" is not an OoiType, so this call skips the enum overload and passes the literal
        // straight to the private loadIds(String).
        return loadIds("starred");
    }

    @Override
    public BaseRequest<CommunityResult<IdListAnswer>> starBasket(final String basketId) {
        // POST list/{basketId}/star with no body. The reply is read as an IdListAnswer rather than
        // a basket.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<IdListAnswer>() {
            @Override
            public BaseRequest<IdListAnswer> request(Session session) {
                return createSingleResultRequest(createBaseRequest(createStarBasketRequest(basketId, session.getToken()),
                    new TypeReference<Response<IdListAnswer, IdListAnswer>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<IdListAnswer>> unstarBasket(final String basketId) {
        // Reverses starBasket with a DELETE on the same list/{basketId}/star path, expecting an
        // IdListAnswer back.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<IdListAnswer>() {
            @Override
            public BaseRequest<IdListAnswer> request(Session session) {
                return createSingleResultRequest(createBaseRequest(createUnstarBasketRequest(basketId, session.getToken()),
                    new TypeReference<Response<IdListAnswer, IdListAnswer>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    private Request createStarBasketRequest(String basketId, String token) {
        // The path segment is "list", not the BASKET type value used for create and update.
        return createHttpPost(getBaseUriBuilder().appendPath("list").appendPath(basketId).appendPath("star"),
            RequestFactoryX.createHeaders(token));
    }

    private Request createUnstarBasketRequest(String basketId, String token) {
        // Same path as the star request, so only the HTTP method tells the two apart.
        return createHttpDelete(getBaseUriBuilder().appendPath("list").appendPath(basketId).appendPath("star"),
            RequestFactoryX.createHeaders(token));
    }

    @Override
    public BaseRequest<CommunityResult<IdListAnswer>> loadCommentIds() {
        return loadIds(OoiType.COMMENT);
    }

    @Override
    public BaseRequest<CommunityResult<List<Comment>>> loadComments(List<String> ids) {
        // Comments load through the token-scoped contents module with edit=true, like the other
        // user content types.
        return loadOoisWithToken(ids, new OoiRequestProvider<Comment>() {
            @Override
            public BaseRequest<List<Comment>> provideRequest(ContentsModule module, List<String> ids) {
                return module.loadComments(ids);
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<SyncAnswer<Comment>>> createComment(final ObjectNode json) {
        // POST on base/{COMMENT raw value}, reply parsed as SyncAnswer<Comment>.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<SyncAnswer<Comment>>() {
            @Override
            public BaseRequest<SyncAnswer<Comment>> request(Session session) {
                return createSingleResultRequest(
                    createBaseRequest(createPostContentRequest(OoiType.COMMENT, json, session.getToken()),
                        new TypeReference<Response<SyncAnswer<Comment>, SyncAnswer<Comment>>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<SyncAnswer<Comment>>> updateComment(final String commentId, final ObjectNode json) {
        // PUT on base/{COMMENT raw value}/{commentId}.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<SyncAnswer<Comment>>() {
            @Override
            public BaseRequest<SyncAnswer<Comment>> request(Session session) {
                return createSingleResultRequest(createBaseRequest(
                    createPutContentRequest(OoiType.COMMENT, commentId, json, session.getToken()),
                    new TypeReference<Response<SyncAnswer<Comment>, SyncAnswer<Comment>>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> deleteComment(String commentId) {
        return deleteContentRequest(OoiType.COMMENT, commentId);
    }

    @Override
    public BaseRequest<CommunityResult<IdListAnswer>> loadConditionIds() {
        return loadIds(OoiType.CONDITION);
    }

    @Override
    public BaseRequest<CommunityResult<List<Condition>>> loadConditions(List<String> ids) {
        // Conditions use the same edit-enabled, token-scoped contents loading.
        return loadOoisWithToken(ids, new OoiRequestProvider<Condition>() {
            @Override
            public BaseRequest<List<Condition>> provideRequest(ContentsModule module, List<String> ids) {
                return module.loadConditions(ids);
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<SyncAnswer<Condition>>> createCondition(final ObjectNode json) {
        // POST on base/{CONDITION raw value}, reply parsed as SyncAnswer<Condition>.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<SyncAnswer<Condition>>() {
            @Override
            public BaseRequest<SyncAnswer<Condition>> request(Session session) {
                return createSingleResultRequest(
                    createBaseRequest(createPostContentRequest(OoiType.CONDITION, json, session.getToken()),
                        new TypeReference<Response<SyncAnswer<Condition>, SyncAnswer<Condition>>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<SyncAnswer<Condition>>> updateCondition(final String conditionId, final ObjectNode json) {
        // PUT on base/{CONDITION raw value}/{conditionId}.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<SyncAnswer<Condition>>() {
            @Override
            public BaseRequest<SyncAnswer<Condition>> request(Session session) {
                return createSingleResultRequest(createBaseRequest(
                    createPutContentRequest(OoiType.CONDITION, conditionId, json, session.getToken()),
                    new TypeReference<Response<SyncAnswer<Condition>, SyncAnswer<Condition>>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> deleteCondition(String conditionId) {
        return deleteContentRequest(OoiType.CONDITION, conditionId);
    }

    @Override
    public BaseRequest<CommunityResult<IdListAnswer>> loadPoiIds() {
        return loadIds(OoiType.POI);
    }

    @Override
    public BaseRequest<CommunityResult<List<Poi>>> loadPois(List<String> ids) {
        // POIs use the same edit-enabled, token-scoped contents loading.
        return loadOoisWithToken(ids, new OoiRequestProvider<Poi>() {
            @Override
            public BaseRequest<List<Poi>> provideRequest(ContentsModule module, List<String> ids) {
                return module.loadPois(ids);
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<SyncAnswer<Poi>>> createPoi(final ObjectNode json) {
        // POST on base/{POI raw value}, reply parsed as SyncAnswer<Poi>.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<SyncAnswer<Poi>>() {
            @Override
            public BaseRequest<SyncAnswer<Poi>> request(Session session) {
                return createSingleResultRequest(createBaseRequest(createPostContentRequest(OoiType.POI, json, session.getToken()),
                    new TypeReference<Response<SyncAnswer<Poi>, SyncAnswer<Poi>>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<SyncAnswer<Poi>>> updatePoi(final String poiId, final ObjectNode json) {
        // PUT on base/{POI raw value}/{poiId}.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<SyncAnswer<Poi>>() {
            @Override
            public BaseRequest<SyncAnswer<Poi>> request(Session session) {
                return createSingleResultRequest(createBaseRequest(
                    createPutContentRequest(OoiType.POI, poiId, json, session.getToken()),
                    new TypeReference<Response<SyncAnswer<Poi>, SyncAnswer<Poi>>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> deletePoi(String poiId) {
        return deleteContentRequest(OoiType.POI, poiId);
    }

    @Override
    public BaseRequest<CommunityResult<IdListAnswer>> loadGastronomyIds() {
        return loadIds(OoiType.GASTRONOMY);
    }

    @Override
    public BaseRequest<CommunityResult<List<Gastronomy>>> loadGastronomies(List<String> ids) {
        // Gastronomies use the same edit-enabled, token-scoped contents loading.
        return loadOoisWithToken(ids, new OoiRequestProvider<Gastronomy>() {
            @Override
            public BaseRequest<List<Gastronomy>> provideRequest(ContentsModule module, List<String> ids) {
                return module.loadGastronomies(ids);
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<SyncAnswer<Gastronomy>>> createGastronomy(final ObjectNode json) {
        // POST on base/{GASTRONOMY raw value}, reply parsed as SyncAnswer<Gastronomy>.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<SyncAnswer<Gastronomy>>() {
            @Override
            public BaseRequest<SyncAnswer<Gastronomy>> request(Session session) {
                return createSingleResultRequest(
                    createBaseRequest(createPostContentRequest(OoiType.GASTRONOMY, json, session.getToken()),
                        new TypeReference<Response<SyncAnswer<Gastronomy>, SyncAnswer<Gastronomy>>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<SyncAnswer<Gastronomy>>> updateGastronomy(final String gastronomyId, final ObjectNode json) {
        // PUT on base/{GASTRONOMY raw value}/{gastronomyId}.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<SyncAnswer<Gastronomy>>() {
            @Override
            public BaseRequest<SyncAnswer<Gastronomy>> request(Session session) {
                return createSingleResultRequest(createBaseRequest(
                    createPutContentRequest(OoiType.GASTRONOMY, gastronomyId, json, session.getToken()),
                    new TypeReference<Response<SyncAnswer<Gastronomy>, SyncAnswer<Gastronomy>>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> deleteGastronomy(String gastronomyId) {
        return deleteContentRequest(OoiType.GASTRONOMY, gastronomyId);
    }

    @Override
    public BaseRequest<CommunityResult<IdListAnswer>> loadChallengeIds() {
        return loadIds(OoiType.CHALLENGE);
    }

    @Override
    public BaseRequest<CommunityResult<List<Challenge>>> loadChallenges(List<String> ids) {
        // Challenges are read through the contents module with edit=true. Unlike the other types,
        // this section offers signup and leave rather than create, update and delete.
        return loadOoisWithToken(ids, new OoiRequestProvider<Challenge>() {
            @Override
            public BaseRequest<List<Challenge>> provideRequest(ContentsModule module, List<String> ids) {
                return module.loadChallenges(ids);
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<Challenge>> signupChallenge(final String challengeId) {
        // The signup reply is parsed as a ContentsAnswer<Challenge>, and createSingleResultRequest
        // reduces it to the single challenge returned.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<Challenge>() {
            @Override
            public BaseRequest<Challenge> request(Session session) {
                return createSingleResultRequest(createBaseRequest(createSignupChallengeRequest(challengeId, session.getToken()),
                    new TypeReference<Response<ContentsAnswer<Challenge>, Challenge>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> leaveChallenge(final String challengeId) {
        // Leaving expects an empty answer, which is mapped to a Boolean.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<Boolean>() {
            @Override
            public BaseRequest<Boolean> request(Session session) {
                return createSingleResultRequest(createBaseRequest(createLeaveChallengeRequest(challengeId, session.getToken()),
                    new TypeReference<Response<EmptyAnswer, Boolean>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    private Request createSignupChallengeRequest(String challengeId, String token) {
        // POST on challenge/{challengeId}/signup with no body.
        return createHttpPost(getBaseUriBuilder().appendPath("challenge").appendPath(challengeId).appendPath("signup"),
            RequestFactoryX.createHeaders(token));
    }

    private Request createLeaveChallengeRequest(String challengeId, String token) {
        // The leave path ends in "leave" rather than reusing "signup", and uses DELETE.
        return createHttpDelete(getBaseUriBuilder().appendPath("challenge").appendPath(challengeId).appendPath("leave"),
            RequestFactoryX.createHeaders(token));
    }

    @Override
    public BaseRequest<CommunityResult<IdListAnswer>> loadPurchaseIds() {
        // "purchase" is a raw type string with no OoiType counterpart, so it goes to the private
        // string overload.
        return loadIds("purchase");
    }

    @Override
    public BaseRequest<CommunityResult<IdListAnswer>> loadImageIds() {
        return loadIds(OoiType.IMAGE);
    }

    @Override
    public BaseRequest<CommunityResult<List<Image>>> loadImages(List<String> ids) {
        // Images load through the token-scoped contents module with edit=true.
        return loadOoisWithToken(ids, new OoiRequestProvider<Image>() {
            @Override
            public BaseRequest<List<Image>> provideRequest(ContentsModule module, List<String> ids) {
                return module.loadImages(ids);
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<SyncAnswer<Image>>> createImage(final String ooiId, final ObjectNode json) {
        // Attaches an image to the content object named by ooiId rather than creating standalone
        // content. The request is built first and then handed to createBaseRequest.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<SyncAnswer<Image>>() {
            @Override
            public BaseRequest<SyncAnswer<Image>> request(Session session) {
                Request request = createPostImageRequest(ooiId, json, session.getToken());
                return createSingleResultRequest(createBaseRequest(request,
                    new TypeReference<Response<SyncAnswer<Image>, SyncAnswer<Image>>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<SyncAnswer<Document>>> createDocument(final String ooiId, final ObjectNode json) {
        // Attaches a document to ooiId in the same way createImage attaches images, with the reply
        // parsed as SyncAnswer<Document>.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<SyncAnswer<Document>>() {
            @Override
            public BaseRequest<SyncAnswer<Document>> request(Session session) {
                Request request = createPostDocumentRequest(ooiId, json, session.getToken());
                return createSingleResultRequest(createBaseRequest(request,
                    new TypeReference<Response<SyncAnswer<Document>, SyncAnswer<Document>>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    private Request createPostImageRequest(String ooiId, ObjectNode json, String token) {
        // The path is base/{ooiId}/media/images, with no type segment before the ID.
        UriBuilder uriBuilder = getBaseUriBuilder().appendPath(ooiId).appendPath("media").appendPath("images");
        // The single JSON object is wrapped in a one-element array from the shared mapper. The
        // body is therefore [ {...} ] rather than {...}.
        ArrayNode arrayNode = ObjectMappers.getSharedMapper().createArrayNode().add(json);
        return createHttpPost(uriBuilder, RequestFactoryX.createHeaders(token), arrayNode);
    }

    private Request createPostDocumentRequest(String ooiId, ObjectNode json, String token) {
        // Same shape as the image upload, except the last path segment is "documents".
        UriBuilder uriBuilder = getBaseUriBuilder().appendPath(ooiId).appendPath("media").appendPath("documents");
        ArrayNode arrayNode = ObjectMappers.getSharedMapper().createArrayNode().add(json);
        return createHttpPost(uriBuilder, RequestFactoryX.createHeaders(token), arrayNode);
    }

    @Override
    public BaseRequest<CommunityResult<IdListAnswer>> loadOfflineMapIds() {
        // Offline map IDs are listed with the literal type string "offlinemap".
        return loadIds("offlinemap");
    }

    @Override
    public BaseRequest<CommunityResult<List<OfflineMap>>> loadOfflineMaps(final List<String> ids) {
        // Offline maps are not fetched through the contents module. They come from
        // user/profile/offlinemap requests built here with the session token.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<List<OfflineMap>>() {
            @Override
            public BaseRequest<List<OfflineMap>> request(Session session) {
                final List<Request> requests = new ArrayList<>();
                // IDs are cut into blocks whose size comes from Constants for snippet display, and
                // each block becomes one GET. For example, with a block size of 50, 120 IDs give
                // three requests of 50, 50 and 20.
                for (List<String> idBlock : CollectionUtils.splitBy(ids, Constants.ooiRequestBlockSize(DisplayOption.SNIPPET))) {
                    requests.add(createLoadOfflineMapsRequest(idBlock, session.getToken()));
                }

                // All block requests go into one createBaseRequest, which yields the combined
                // List<OfflineMap>. It is therefore returned without createSingleResultRequest.
                return createBaseRequest(requests, new TypeReference<Response<ContentsAnswer<OfflineMap>, OfflineMap>>() {},
                    getDefaultCachingOptions());
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> createOfflineMap(final ObjectNode json) {
        // Creation goes through createPostOfflineMapRequest, so the wire request is the PUT built
        // for updates. An empty reply is reported as a Boolean.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<Boolean>() {
            @Override
            public BaseRequest<Boolean> request(Session session) {
                return createSingleResultRequest(createBaseRequest(createPostOfflineMapRequest(json, session.getToken()),
                    new TypeReference<Response<EmptyAnswer, Boolean>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> updateOfflineMap(String offlineMapId, final ObjectNode json) {
        // The request is built from the JSON and token: a PUT on user/profile/offlinemap whose
        // body is the JSON wrapped in a one-element array.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<Boolean>() {
            @Override
            public BaseRequest<Boolean> request(Session session) {
                return createSingleResultRequest(createBaseRequest(createPutOfflineMapRequest(json, session.getToken()),
                    new TypeReference<Response<EmptyAnswer, Boolean>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> deleteOfflineMap(final String offlineMapId) {
        // DELETE on user/profile/offlinemap/{offlineMapId}, with an empty reply mapped to a
        // Boolean.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<Boolean>() {
            @Override
            public BaseRequest<Boolean> request(Session session) {
                return createSingleResultRequest(createBaseRequest(createDeleteOfflineMapRequest(offlineMapId, session.getToken()),
                    new TypeReference<Response<EmptyAnswer, Boolean>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<IdListAnswer>> loadTimestamps(final List<String> ooiIds) {
        // Fetches per-object timestamps for arbitrary content IDs, not only the user's own, using
        // the session token.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<IdListAnswer>() {
            @Override
            public BaseRequest<IdListAnswer> request(Session session) {
                // Pages hold at most 100 IDs, so 250 IDs become three GETs of 100, 100 and 50.
                // Each page becomes one comma-joined path segment.
                List<List<String>> pages = CollectionUtils.splitBy(ooiIds, 100);
                List<Request> requests = new ArrayList<>();

                for (List<String> page : pages) {
                    requests.add(createLoadTimestampsRequest(page, session.getToken()));
                }

                // The page requests are combined by one createBaseRequest into a single
                // List<IdObject>. This list is then reshaped rather than narrowed.
                BaseRequest<List<IdObject>> request = createBaseRequest(requests,
                    new TypeReference<Response<ContentsAnswer<IdObject>, IdObject>>() {}, getDefaultCachingOptions());
                // TransformRequest wraps the list request and converts its result in to(). Callers
                // therefore receive an IdListAnswer, the same shape as the ID-list calls.
                return new TransformRequest<List<IdObject>, IdListAnswer>(request) {
                    @Override
                    public IdListAnswer to(List<IdObject> models) {
                        // Builds the answer from the models, null, the number of models and 0. For
                        // example, 250 returned objects give a third argument of 250.
                        return new IdListAnswer(models, null, models.size(), 0);
                    }
                };
            }
        });
    }

    @Override
    public BaseRequest<OoiDetailed> invalidateCachedOoi(String id) {
        // Built with the same UPDATE policy and maxStale of -1 as getDefaultCachingOptions, but
        // assembled here directly.
        final CachingOptions options = CachingOptions.builder()
            .policy(Policy.UPDATE)
            .maxStale(-1)
            .build();

        // Mutates the shared contents module with no extra headers or parameters but with these
        // caching options. The reload therefore runs anonymously under the UPDATE policy.
        ContentsModule scopedModule = ModuleUtils.mutate(getOA().contents(), null, null, options);

        // Loading the object again through the scoped module is how the cached entry gets
        // re-requested. The returned request yields the freshly loaded OoiDetailed.
        return scopedModule.loadOoi(id);
    }

    @Override
    public BaseRequest<OoiDetailed> invalidateCachedOoiWithType(String id, OoiType ooiType) {
        final CachingOptions options = CachingOptions.builder()
            .policy(Policy.UPDATE)
            .maxStale(-1)
            .build();

        // Same scoped contents module as invalidateCachedOoi. The caller's OoiType is passed on to
        // the typed loader.
        ContentsModule scopedModule = ModuleUtils.mutate(getOA().contents(), null, null, options);

        return scopedModule.loadOoi(id, ooiType);
    }

    @Override
    public BaseRequest<IdListResponse> invalidateCachedRelatedContentIds(String id, RelatedQuery relatedQuery) {
        final CachingOptions options = CachingOptions.builder()
            .policy(Policy.UPDATE)
            .maxStale(-1)
            .build();

        // The caller's paging is replaced: a query with startIndex 40 and count 20 is sent as
        // startIndex 0 and count 500. The reloaded ID list therefore covers the first 500 related
        // entries.
        RelatedQuery newRelatedQuery = relatedQuery.newBuilder()
            .count(500)
            .startIndex(0)
            .build();

        // The related-content module is mutated with the UPDATE caching options and no extra
        // headers or parameters before findIds runs.
        return ModuleUtils.mutate(getOA().contents().related(), null, null, options).findIds(newRelatedQuery);
    }

    @Override
    public BaseRequest<CommunityResult<IdListResponse>> invalidateCachedUserRecommendationIds(UserRecommendationsQuery recommendationsQuery) {
        final CachingOptions options = CachingOptions.builder()
            .policy(Policy.UPDATE)
            .maxStale(-1)
            .build();

        // As with related content, the recommendation query is reset to the first 500 results,
        // whatever page the caller held.
        UserRecommendationsQuery newRecommendationsQuery = recommendationsQuery.newBuilder()
            .count(500)
            .startIndex(0)
            .build();

        // Reaches the recommendations module through getOAX().communityX() rather than the
        // contents module. This call returns a CommunityResult, unlike the other invalidation
        // methods.
        return ModuleUtils.mutate(getOAX().communityX().recommendations(), null, null, options)
            .findIds(newRecommendationsQuery);
    }

    @Override
    public BaseRequest<Boolean> track(final List<ContentReachAspect> aspects) {
        // createOptionalSessionBasedRequest is used, so the creator may receive a null session.
        // Tracking then proceeds without authentication instead of failing.
        return createOptionalSessionBasedRequest(getOAX(), new SessionRequestCreator<Boolean>() {
            @Override
            public BaseRequest<Boolean> request(Session session) {
                if (session != null) {
                    // With a session, the content-reach module gets the token headers and an empty
                    // parameter map before tracking the aspects.
                    return ModuleUtils.mutate(getOA().contentReach(), RequestFactoryX.createHeaders(session.getToken()),
                        new HashMap<>(), getDefaultCachingOptions()).track(aspects);
                }

                // Without a session, the module is mutated with null headers and parameters but
                // keeps the default caching options.
                return ModuleUtils.mutate(getOA().contentReach(), null, null, getDefaultCachingOptions()).track(aspects);
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<List<OoiDetailed>>> loadOois(List<String> ids) {
        // Passes false for setEditParameter, so the generic loadOois call runs with the token but
        // without edit=true.
        return loadOoisWithToken(false, ids, new OoiRequestProvider<OoiDetailed>() {
            @Override
            public BaseRequest<List<OoiDetailed>> provideRequest(ContentsModule module, List<String> ids) {
                return module.loadOois(ids);
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<List<OoiSnippet>>> loadOoiSnippets(List<String> ids) {
        // Snippets also load with the token but without the edit parameter.
        return loadOoisWithToken(false, ids, new OoiRequestProvider<OoiSnippet>() {
            @Override
            public BaseRequest<List<OoiSnippet>> provideRequest(ContentsModule module, List<String> ids) {
                return module.loadOoiSnippets(ids);
            }
        });
    }

    // region Generic helper

    protected BaseRequest<CommunityResult<IdListAnswer>> loadIds(OoiType type) {
        // Converts the enum to its raw string so enum types and literal types like "starred" or
        // "purchase" share one request path.
        return loadIds(type.mRawValue);
    }

    private BaseRequest<CommunityResult<IdListAnswer>> loadIds(final String typeString) {
        // Every ID-list call funnels here: a GET on sync/user/content with the type and the fixed
        // count. The reply is parsed directly as an IdListAnswer.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<IdListAnswer>() {
            @Override
            public BaseRequest<IdListAnswer> request(Session session) {
                return createSingleResultRequest(createBaseRequest(createLoadIdsRequest(typeString, session.getToken()),
                    new TypeReference<Response<IdListAnswer, IdListAnswer>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    protected <T> BaseRequest<CommunityResult<List<T>>> loadOoisWithToken(final List<String> ids,
            final OoiRequestProvider<T> provider) {
        // The protected entry point always asks for edit=true. Only loadOois and loadOoiSnippets
        // reach the private overload with false.
        return loadOoisWithToken(true, ids, provider);
    }

    private <T> BaseRequest<CommunityResult<List<T>>> loadOoisWithToken(final boolean setEditParameter, final List<String> ids,
            final OoiRequestProvider<T> provider) {
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<List<T>>() {
            @Override
            public BaseRequest<List<T>> request(Session session) {
                // A new map is built for each request, so the edit flag from one call never leaks
                // into another.
                Map<String, String> parameters = new HashMap<>();
                if (setEditParameter) {
                    parameters.put("edit", "true");
                }

                // ModuleUtils.mutate gives a contents module carrying the token headers, the
                // parameters and default caching options. Any request the provider makes through
                // it is authenticated.
                ContentsModule module = ModuleUtils.mutate(getOA().contents(),
                    RequestFactoryX.createHeaders(session.getToken()), parameters, getDefaultCachingOptions());
                // The provider receives the scoped module and the caller's IDs unchanged. It only
                // picks the loader, so batching is left to the contents module.
                return provider.provideRequest(module, ids);
            }
        });
    }

    protected BaseRequest<CommunityResult<Boolean>> deleteContentRequest(final OoiType type, final String id) {
        // Shared by every per-type delete. The type's raw value and the ID form the path, and an
        // empty answer becomes the Boolean result.
        return createSessionBasedRequest(getOAX(), new SessionRequestCreator<Boolean>() {
            @Override
            public BaseRequest<Boolean> request(Session session) {
                return createSingleResultRequest(createBaseRequest(createDeleteContentRequest(type, id, session.getToken()),
                    new TypeReference<Response<EmptyAnswer, Boolean>>() {}, getDefaultCachingOptions()));
            }
        });
    }

    // endregion Generic helper

    // region Request creation

    private Request createLoadIdsRequest(String typeString, String token) {
        // For example, type "tour" would produce sync/user/content?type=tour&count=20000. The
        // count value comes from ID_REQUEST_MAX_SIZE.
        return createHttpGet(
            getBaseUriBuilder().appendPath("sync").appendPath("user").appendPath("content")
                .appendQueryParameter("type", typeString).appendQueryParameter("count", Integer.toString(ID_REQUEST_MAX_SIZE)),
            RequestFactoryX.createHeaders(token));
    }

    private Request createLoadOfflineMapsRequest(List<String> ids, String token) {
        // The block's IDs are joined with commas into a single path token. IDs "a" and "b" give
        // user/profile/offlinemap/a,b.
        return createHttpGet(
            getBaseUriBuilder().appendPath("user").appendPath("profile").appendPath("offlinemap")
                .appendPath(UriBuilder.joinTokens(",", ids)),
            RequestFactoryX.createHeaders(token));
    }

    /**
     * The body and path are exactly those of the update request.
     */
    private Request createPostOfflineMapRequest(ObjectNode json, String token) {
        // Offline maps are created with the same PUT request used for updates
        return createPutOfflineMapRequest(json, token);
    }

    private Request createPutOfflineMapRequest(ObjectNode json, String token) {
        // Path is base/user/profile/offlinemap, with no ID segment.
        UriBuilder uriBuilder = getBaseUriBuilder().appendPath("user").appendPath("profile").appendPath("offlinemap");
        // Wraps the JSON entity in an array
        ArrayNode arrayNode = ObjectMappers.getSharedMapper().createArrayNode().add(json);
        return createHttpPut(uriBuilder, RequestFactoryX.createHeaders(token), arrayNode);
    }

    private Request createDeleteOfflineMapRequest(String offlineMapId, String token) {
        // Unlike the PUT, the delete names the map by appending its ID as the last path segment.
        return createHttpDelete(
            getBaseUriBuilder().appendPath("user").appendPath("profile").appendPath("offlinemap").appendPath(offlineMapId),
            RequestFactoryX.createHeaders(token));
    }

    private Request createLoadTimestampsRequest(List<String> ooiIds, String token) {
        // Each page of at most 100 IDs is joined with commas into the segment after
        // sync/ooi/content.
        return createHttpGet(
            getBaseUriBuilder().appendPath("sync").appendPath("ooi").appendPath("content")
                .appendPath(UriBuilder.joinTokens(",", ooiIds)),
            RequestFactoryX.createHeaders(token));
    }

    private Request createDeleteContentRequest(OoiType ooiType, String ooiId, String token) {
        // The type's raw value becomes the first path segment, giving DELETE base/{type}/{id}.
        return createHttpDelete(getBaseUriBuilder().appendPath(ooiType.mRawValue).appendPath(ooiId),
            RequestFactoryX.createHeaders(token));
    }

    protected final Request createPutContentRequest(OoiType ooiType, String ooiId, ObjectNode json, String token) {
        // Final so subclasses can reuse the update URL scheme, base/{type}/{id}, without changing
        // it. The JSON is sent unwrapped, unlike the media and offline-map bodies.
        return createHttpPut(getBaseUriBuilder().appendPath(ooiType.mRawValue).appendPath(ooiId),
            RequestFactoryX.createHeaders(token), json);
    }

    protected final Request createPostContentRequest(OoiType ooiType, ObjectNode json, String token) {
        // Create posts to the type's collection path with no ID. The server's SyncAnswer carries
        // the stored object back.
        return createHttpPost(getBaseUriBuilder().appendPath(ooiType.mRawValue),
            RequestFactoryX.createHeaders(token), json);
    }

    // endregion Request creation

    @Override
    public CachingOptions getDefaultCachingOptions() {
        // A new CachingOptions is built on every call, with policy UPDATE and maxStale -1. Every
        // session-based request in this class passes it to createBaseRequest or
        // ModuleUtils.mutate.
        return CachingOptions.builder()
            .policy(Policy.UPDATE)
            .maxStale(-1)
            .build();
    }

    // region Helpers

    /**
     * A RequestDelegate that intercepts GET requests and lets subclasses modify them.
     */
    private abstract static class WrapRequestDelegate implements RequestDelegate {

        /**
         * The delegate this wrapper forwards to. When it is null, requests go straight to the
         * RequestHandler instead.
         */
        private RequestDelegate mWrappedDelegate;

        /**
         * Private, so only nested subclasses inside this class can create instances.
         */
        private WrapRequestDelegate(RequestDelegate wrappedDelegate) {
            mWrappedDelegate = wrappedDelegate;
        }

        // Overridden from RequestDelegate

        @Override
        public InputStream request(RequestHandler requestHandler, Request httpRequest, CachingOptions cachingOptions) throws IOException {
            // Only GET requests are offered to modifyRequest. POST, PUT and DELETE pass through
            // with their original request and caching options.
            if (httpRequest.method().equals("GET")) {
                // The hook may replace both the request and its caching options. Both halves of
                // the pair are taken before the call is forwarded.
                Pair<Request, CachingOptions> modifiedRequest = modifyRequest(httpRequest, cachingOptions);
                Request modifiedHttpRequest = modifiedRequest.first;
                cachingOptions = modifiedRequest.second;
                // Logs the URL before and after modification at debug level under the
                // "WrapRequestDelegate" tag.
                Log.d("WrapRequestDelegate",
                    "intercepted request: " + httpRequest.url().toString() + ", modified to " + modifiedHttpRequest.url()
                        .toString());
                httpRequest = modifiedHttpRequest;
            }

            // Chains to the wrapped delegate when one was given, so several wrappers can stack.
            // Otherwise the RequestHandler performs the request directly.
            if (mWrappedDelegate != null) {
                return mWrappedDelegate.request(requestHandler, httpRequest, cachingOptions);
            } else {
                return requestHandler.request(httpRequest, cachingOptions);
            }
        }

        /**
         * Subclasses return the request to send and the caching options to use. The caller reads
         * both, so neither half of the pair may be left null.
         */
        protected abstract Pair<Request, CachingOptions> modifyRequest(Request request, CachingOptions cachingOptions);
    }

    /**
     * Lets loadOoisWithToken stay generic over the result type. Each implementation only names the
     * ContentsModule loader to call on the token-scoped module.
     */
    protected interface OoiRequestProvider<T> {

        BaseRequest<List<T>> provideRequest(ContentsModule contents, List<String> ids);
    }

}
