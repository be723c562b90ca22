/*
 * Routes CMS add-on actions for a community user through the shared community services: switching
 * the logon organization, and loading, creating, updating and deleting facilities and tasks.
 * Session-bound calls are built inside RequestFactoryX session creators, which receive a Session
 * and build the HTTP request with its token. Id listing, item loading and deletion are handed to
 * the community synchronization API taken from getOAX().communityX(), while the login result goes
 * to the community user API for session handling. The facility and task methods mirror each other
 * and differ only in OoiType and element class.
 */
package com.zendelix.sdk.api.community;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CmsCommunityAddonModule;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ContentsModule;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.RequestFactoryX;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.authentication.AuthenticateResponse;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Task;

import java.util.List;

import okhttp3.Request;

/**
 * Needs an OAX whose communityX() supplies the concrete CommunityUserApi and
 * CommunitySynchronizationApi, because both private helpers cast to those classes.
 */
public class CmsCommunityAddonApi extends BaseApiX
        implements CmsCommunityAddonModule {

    public CmsCommunityAddonApi(OAX oax, Configuration configuration) {
        super(oax, configuration);
    }

    /**
     * Sets the logon organization using an existing session.
     *
     * @param logonOrganizationId The id of the logon organization.
     * @return A login result containing the new session.
     */
    @Override
    public BaseRequest<LoginResult> setLogonOrganization(String logonOrganizationId) {
        return RequestFactoryX.createOptionalSessionBasedRequest(getOAX(), new RequestFactoryX.SessionRequestCreator<LoginResult>() {
            @Override
            public BaseRequest<LoginResult> request(Session session) {
                // Without a session there is no token for the header, so the else branch returns
                // an already completed request carrying LoginResult.fail() and no server call is
                // made.
                if (session != null) {
                    // The response is parsed as an AuthenticateResponse and uses caching policy
                    // UPDATE, not the module defaults from getDefaultCachingOptions.
                    BaseRequest loginResultRequest = RequestFactory.createSingleResultRequest(
                            createBaseRequest(createSetLogonOrganizationRequest(logonOrganizationId, session.getToken()),
                                    new TypeReference<Response<AuthenticateResponse, AuthenticateResponse>>() {
                                    },
                                    CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(-1).build()
                            ));
                    // The single-result request goes to the user API together with the session's
                    // username, and the LoginResult request returned from there is what the caller
                    // receives; the new session is handled there, not in this class.
                    return getCommunityUserApi().handleSessionUpdate(session.getUsername(), loginResultRequest);
                } else {
                    return RequestFactory.createResultRequest(LoginResult.fail());
                }
            }
        });
    }

    /**
     * Creates an API request to set the logon organization.
     * <p>
     * {@code cms/:projectId/setLogonOrg}
     *
     * @param logonOrganizationId The id of the logon organization.
     * @param token               The session token.
     * @return The {@link Request}.
     */
    private Request createSetLogonOrganizationRequest(String logonOrganizationId, String token) {
        // Builds a GET to cms/<projectId>/setLogonOrg with the organization as the logonOrgId
        // query parameter; for example project "p1" and organization "42" give
        // cms/p1/setLogonOrg?logonOrgId=42 under the base URI, with the token carried in the
        // headers from RequestFactoryX.createHeaders.
        return createHttpGet(getBaseUriBuilder(false)
                .appendPath("cms")
                .appendPath(getConfiguration().getProjectId())
                .appendPath("setLogonOrg")
                .appendQueryParameter("logonOrgId", logonOrganizationId),
                RequestFactoryX.createHeaders(token));
    }

    //
    // Session stuff
    //

    private CommunityUserApi getCommunityUserApi() {
        // The cast throws ClassCastException if communityX().user() returns anything other than a
        // CommunityUserApi.
        return (CommunityUserApi) getOAX().communityX().user();
    }

    //
    // Facility
    //

    @Override
    public BaseRequest<CommunityResult<IdListAnswer>> loadFacilityIds() {
        // Id listing needs no code here: the synchronization API builds the whole request from the
        // OoiType.
        return getCommunitySynchronizationApi().loadIds(OoiType.FACILITY);
    }

    @Override
    public BaseRequest<CommunityResult<List<Facility>>> loadFacilities(List<String> mappingIds) {
        // The synchronization API drives the load and calls the provider with a ContentsModule and
        // a list of ids; the provider only chooses the typed contents call, here loadFacilities.
        return getCommunitySynchronizationApi().loadOoisWithToken(mappingIds,
                new CommunitySynchronizationApi.OoiRequestProvider<Facility>() {
                    @Override
                    public BaseRequest<List<Facility>> provideRequest(ContentsModule contentsModule, List<String> ids) {
                        return contentsModule.loadFacilities(ids);
                    }
                });
    }

    @Override
    public BaseRequest<CommunityResult<SyncAnswer<Facility>>> createFacility(ObjectNode payload) {
        // The creator reads session.getToken() without a null check, and the factory wraps its
        // SyncAnswer result into the CommunityResult that the method returns.
        return RequestFactoryX.createSessionBasedRequest(getOAX(), new RequestFactoryX.SessionRequestCreator<SyncAnswer<Facility>>() {
            @Override
            public BaseRequest<SyncAnswer<Facility>> request(Session session) {
                // The POST itself is built by the synchronization API from the OoiType, the JSON
                // payload and the token; this method only fixes the response type and the caching
                // options.
                return RequestFactory.createSingleResultRequest(
                        createBaseRequest(getCommunitySynchronizationApi().createPostContentRequest(OoiType.FACILITY, payload, session.getToken()),
                                new TypeReference<Response<SyncAnswer<Facility>, SyncAnswer<Facility>>>() {
                                },
                                getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<SyncAnswer<Facility>>> updateFacility(String mappingId, ObjectNode payload) {
        // Same flow as createFacility, but the synchronization API builds a PUT addressed by
        // mappingId.
        return RequestFactoryX.createSessionBasedRequest(getOAX(), new RequestFactoryX.SessionRequestCreator<SyncAnswer<Facility>>() {
            @Override
            public BaseRequest<SyncAnswer<Facility>> request(Session session) {
                return RequestFactory.createSingleResultRequest(
                        createBaseRequest(getCommunitySynchronizationApi().createPutContentRequest(OoiType.FACILITY, mappingId, payload, session.getToken()),
                                new TypeReference<Response<SyncAnswer<Facility>, SyncAnswer<Facility>>>() {
                                },
                                getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> deleteFacility(String mappingId) {
        // Deletion, including any session handling, is left entirely to the synchronization API.
        return getCommunitySynchronizationApi().deleteContentRequest(OoiType.FACILITY, mappingId);
    }

    //
    // Task
    //

    @Override
    public BaseRequest<CommunityResult<IdListAnswer>> loadTaskIds() {
        // The task methods follow the facility ones, using OoiType.TASK and
        // contentsModule.loadTasks.
        return getCommunitySynchronizationApi().loadIds(OoiType.TASK);
    }

    @Override
    public BaseRequest<CommunityResult<List<Task>>> loadTasks(List<String> mappingIds) {
        return getCommunitySynchronizationApi().loadOoisWithToken(mappingIds,
                new CommunitySynchronizationApi.OoiRequestProvider<Task>() {
                    @Override
                    public BaseRequest<List<Task>> provideRequest(ContentsModule contentsModule, List<String> ids) {
                        return contentsModule.loadTasks(ids);
                    }
                });
    }

    @Override
    public BaseRequest<CommunityResult<SyncAnswer<Task>>> createTask(ObjectNode payload) {
        return RequestFactoryX.createSessionBasedRequest(getOAX(), new RequestFactoryX.SessionRequestCreator<SyncAnswer<Task>>() {
            @Override
            public BaseRequest<SyncAnswer<Task>> request(Session session) {
                return RequestFactory.createSingleResultRequest(
                        createBaseRequest(getCommunitySynchronizationApi().createPostContentRequest(OoiType.TASK, payload, session.getToken()),
                                new TypeReference<Response<SyncAnswer<Task>, SyncAnswer<Task>>>() {
                                },
                                getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<SyncAnswer<Task>>> updateTask(String mappingId, ObjectNode payload) {
        return RequestFactoryX.createSessionBasedRequest(getOAX(), new RequestFactoryX.SessionRequestCreator<SyncAnswer<Task>>() {
            @Override
            public BaseRequest<SyncAnswer<Task>> request(Session session) {
                return RequestFactory.createSingleResultRequest(
                        createBaseRequest(getCommunitySynchronizationApi().createPutContentRequest(OoiType.TASK, mappingId, payload, session.getToken()),
                                new TypeReference<Response<SyncAnswer<Task>, SyncAnswer<Task>>>() {
                                },
                                getDefaultCachingOptions()));
            }
        });
    }

    @Override
    public BaseRequest<CommunityResult<Boolean>> deleteTask(String mappingId) {
        return getCommunitySynchronizationApi().deleteContentRequest(OoiType.TASK, mappingId);
    }

    private CommunitySynchronizationApi getCommunitySynchronizationApi() {
        // The cast throws ClassCastException unless communityX().synchronization() returns a
        // CommunitySynchronizationApi; the module is looked up on every call rather than stored.
        return (CommunitySynchronizationApi) getOAX().communityX().synchronization();
    }

    @Override
    public CachingOptions getDefaultCachingOptions() {
        // Delegated so that create and update calls here use the same caching options as the
        // synchronization API.
        return getCommunitySynchronizationApi().getDefaultCachingOptions();
    }

}
