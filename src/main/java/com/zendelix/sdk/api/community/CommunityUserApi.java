/*
 * Manages community user sign-in by composing request chains: each public entry point first
 * consults the locally stored session and only then falls back to stored credentials or to the
 * login, logout, single sign-on, activation-email and token-validation endpoints. In these chains
 * a ChainedRequest hands one result to with() to choose the next request, a Transform request maps
 * a response into a result type, and block requests run local storage work. Session fields are
 * kept under the KEY_ constants through getValue/setValue, while the password lives only in an
 * encrypted preferences file. Successful logins store the session, clear the OAX cache and send a
 * local broadcast; logouts wipe the stored values and the password and send their own broadcast.
 */
package com.zendelix.sdk.api.community;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityUserModule;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.RequestFactoryX;
import com.zendelix.sdk.api.Response;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.TransformRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.community.authentication.AuthenticateResponse;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.LogoutResult;
import com.zendelix.sdk.objects.community.authentication.ResendActivationResult;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;
import com.zendelix.sdk.utils.Pair;
import com.zendelix.sdk.utils.TimestampUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

/**
 * API wrapper for user logins and sessions.
 */
public class CommunityUserApi extends BaseApiX implements CommunityUserModule {

    /**
     * The name of the encrypted preferences file used to store the password.
     */
    private static final String ENCRYPTED_PREFERENCES_FILENAME = "community_user_api_encrypted_preferences";

    /**
     * The key used to store the user's id.
     */
    private static final String KEY_USER_ID = "user_id";
    /**
     * Keys under which the session fields are written and read through getValue/setValue;
     * restoreSession needs the id, account id, logon org id and token to be non-empty before it
     * rebuilds a Session.
     */
    private static final String KEY_USER_NAME = "user_name";
    /**
     * Used only inside the encrypted preferences file, never with setValue, so the password is not
     * stored alongside the other session values.
     */
    private static final String KEY_PASSWORD = "user_password";
    private static final String KEY_LAST_LOGIN = "last_login";
    private static final String KEY_TOKEN = "user_token";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_LOGON_ORG_ID = "logon_org_id";
    private static final String KEY_TOKEN_EXPIRES_AT = "token_expires_at";
    private static final String KEY_MIGRATED_DATA = "migrated_data";
    private static final String KEY_MIGRATED_TOKEN = "migrated_token";

    /**
     * Shared by every instance for the life of the process; generateCommunitySecret fills it on
     * first use and all later login requests send the same value.
     */
    private static String secret;

    public CommunityUserApi(OAX oax, Configuration configuration) {
        super(oax, configuration);
    }

    @Override
    public CachingOptions getDefaultCachingOptions() {
        // Every request in this class passes these options, so login, logout and validation
        // responses are never served from a cache.
        return CachingOptions.builder().policy(CachingOptions.Policy.DONT_CACHE).build();
    }

    @Override
    public BaseRequest<Boolean> canAutoLogin() {
        // Resolves to true without any network call when an active stored session exists,
        // otherwise to whether loadUsernameAndPassword can produce credentials (a user name, a
        // non-empty password and a last login that is missing or under 180 days old).
        return new ChainedRequest<LoginResult, Boolean>(sessionLogin()) {

            @Override
            public BaseRequest<Boolean> with(@NonNull LoginResult result) {
                if (result.isSuccess()) {
                    return RequestFactory.createResultRequest(true);
                }

                // A null pair means no usable credentials, which maps to false.
                return new TransformOptionalRequest<Pair<String, String>, Boolean>(loadUsernameAndPassword()) {
                    @Override
                    public Boolean to(@Nullable Pair<String, String> data) {
                        return data != null;
                    }
                };
            }
        };
    }

    @Override
    public BaseRequest<LoginResult> autoLogin() {
        return autoLogin(false);
    }

    @Override
    public BaseRequest<LoginResult> autoLogin(final boolean validateToken) {
        // Order of preference: an active stored session, then a login with stored credentials, and
        // finally a failed result when neither exists.
        return new ChainedRequest<LoginResult, LoginResult>(sessionLogin()) {

            @Override
            public BaseRequest<LoginResult> with(@NonNull LoginResult result) {
                if (result.isSuccess()) {
                    // With validation the stored token is checked against the server, which may
                    // trigger a logout and a fresh login with saved credentials; without it the
                    // local session is trusted as is.
                    if (validateToken) {
                        return validateActiveSession(result.getSession());
                    } else {
                        return RequestFactory.createResultRequest(result);
                    }
                }

                // Reached only when no active session exists; login() will still try the session
                // again for this user name before going to the network.
                return new ChainedOptionalRequest<Pair<String, String>, LoginResult>(loadUsernameAndPassword()) {
                    @Override
                    public BaseRequest<LoginResult> with(@Nullable Pair<String, String> data) {
                        if (data != null) {
                            return login(data.first, data.second);
                        }

                        return new ResultRequest<>(LoginResult.fail());
                    }
                };
            }
        };
    }

    @Override
    public void prepareLogin(@NonNull String username, @NonNull String password) {
        // Saving the name and password here lets autoLogin and canAutoLogin pick them up later
        // without a session.
        setValue(KEY_USER_NAME, username);
        storePassword(password);
    }

    @Override
    public void prepareLogin(@NonNull String username) {
        setValue(KEY_USER_NAME, username);
    }

    @Override
    public BaseRequest<LoginResult> prepareLogin(Session session, boolean doAutoLogin) {
        // A null session fails immediately and leaves the stored state untouched.
        if (session == null) {
            return RequestFactory.createResultRequest(LoginResult.fail());
        }

        // The password is null here, so storeSession keeps an already stored password only when
        // the session belongs to the same user name and clears it otherwise.
        BaseRequest<LoginResult> loginRequest = finishLogin(LoginResult.success(session), session.getUsername(), null);
        if (!doAutoLogin) {
            return loginRequest;
        }

        // With auto login the freshly stored session is passed through autoLogin(true), so its
        // token is validated on the server before success is reported.
        return new ChainedOptionalRequest<LoginResult, LoginResult>(loginRequest) {

            @Override
            public BaseRequest<LoginResult> with(@Nullable LoginResult result) {
                if (result != null && result.isSuccess()) {
                    return autoLogin(true);
                }

                return RequestFactory.createResultRequest(LoginResult.fail());
            }
        };
    }

    @Nullable
    @Override
    public String getUserName() {
        return getValue(KEY_USER_NAME);
    }

    @Override
    public BaseRequest<LoginResult> login(@NonNull final String username, @NonNull final String password) {
        // The first check is limited to this user name: an active session for the same user is
        // returned as is, without a network login.
        return new ChainedRequest<LoginResult, LoginResult>(sessionLogin(username)) {

            @Override
            public BaseRequest<LoginResult> with(@NonNull LoginResult result) {
                if (result.isSuccess()) {
                    return RequestFactory.createResultRequest(result);
                }

                // Built once and reused by both branches below; finishLogin stores the session
                // together with the given password on success.
                BaseRequest<LoginResult> loginRequest = new ChainedRequest<LoginResult, LoginResult>(webLogin(username, password)) {

                    @Override
                    public BaseRequest<LoginResult> with(@NonNull LoginResult result) {
                        return finishLogin(result, username, password);
                    }
                };

                // Here the user-specific check has failed, so an active session found without a
                // name filter must belong to a different stored user, which is logged out before
                // the new login.
                return new ChainedRequest<LoginResult, LoginResult>(sessionLogin()) {

                    @Override
                    public BaseRequest<LoginResult> with(@NonNull LoginResult result) {
                        if (result.isSuccess()) {
                            // Logout first then login with username/password
                            return new ChainedRequest<LogoutResult, LoginResult>(logout()) {

                                @Override
                                public BaseRequest<LoginResult> with(@NonNull LogoutResult result) {
                                    return loginRequest;
                                }
                            };
                        }

                        // Just login with username/password
                        return loginRequest;
                    }
                };
            }
        };
    }

    @Override
    public BaseRequest<LogoutResult> logout() {
        // The server logout runs only when an active session exists; either way the local state is
        // cleared by finishLogout.
        return new ChainedOptionalRequest<LoginResult, LogoutResult>(sessionLogin()) {

            @Override
            public BaseRequest<LogoutResult> with(@Nullable LoginResult result) {

                if (result != null && result.isSuccess()) {
                    return new ChainedOptionalRequest<LogoutResult, LogoutResult>(webLogout()) {

                        @Override
                        public BaseRequest<LogoutResult> with(@Nullable LogoutResult result) {
                            // A missing server response is treated as a successful logout, so
                            // local data is still wiped when the response carries nothing.
                            return finishLogout(result == null ? LogoutResult.SUCCESS : result);
                        }
                    };
                }

                // Session didn't have a valid token anyway
                return finishLogout(LogoutResult.SUCCESS);
            }
        };
    }

    @Override
    public BaseRequest<LoginResult> singleSignOnLogin(@NonNull SingleSignOnProvider provider, @NonNull String token) {
        return singleSignOnLogin(provider, token, true);
    }

    @Override
    public BaseRequest<LoginResult> singleSignOnLogin(@NonNull SingleSignOnProvider provider, @NonNull String token,
            boolean autoCreateAccount) {
        // An existing session is logged out before logging in with the provider.
        BaseRequest<LoginResult> loginRequest = new ChainedRequest<LoginResult, LoginResult>(singleSignOnWebLogin(provider, token,
                autoCreateAccount)) {

            @Override
            public BaseRequest<LoginResult> with(@NonNull LoginResult result) {
                // A failed provider login may carry no session, so the user name passed on can be
                // null; finishLogin only uses it for the network-error fallback.
                String username = result.getSession() != null ? result.getSession().getUsername() : null;
                return finishLogin(result, username, null);
            }
        };

        // Unlike login(), any active session is logged out here, even one for the same user,
        // because the provider decides which account is signed in.
        return new ChainedRequest<LoginResult, LoginResult>(sessionLogin()) {
            @Override
            public BaseRequest<LoginResult> with(@NonNull LoginResult result) {
                if (result.isSuccess()) {
                    return new ChainedRequest<LogoutResult, LoginResult>(logout()) {
                        @Override
                        public BaseRequest<LoginResult> with(@NonNull LogoutResult result) {
                            return loginRequest;
                        }
                    };
                }
                return loginRequest;
            }
        };
    }

    /**
     * Called only with a session that sessionLogin just reported as active, so the session is
     * non-null here.
     */
    private BaseRequest<LoginResult> validateActiveSession(final Session session) {
        return new ChainedRequest<LoginResult, LoginResult>(validateToken(session.getUsername(), session.getToken())) {

            @Override
            public BaseRequest<LoginResult> with(@NonNull LoginResult loginResult) {
                // A network error keeps the stored session usable offline; only an explicit
                // rejection from the server leads to logout and re-login.
                if (loginResult.isSuccess() || loginResult.getType() == LoginResult.Type.NETWORK_ERROR) {
                    return RequestFactory.createResultRequest(loginResult);
                }

                // The token was rejected: logout and log back in with the saved credentials, if they
                // belong to the same user.

                return new ChainedOptionalRequest<Pair<String, String>, LoginResult>(loadUsernameAndPassword()) {
                    @Override
                    public BaseRequest<LoginResult> with(@Nullable final Pair<String, String> data) {
                        // The credentials are read before logout, because finishLogout clears the
                        // stored user name and password.
                        return new ChainedOptionalRequest<LogoutResult, LoginResult>(logout()) {
                            @Override
                            public BaseRequest<LoginResult> with(@Nullable LogoutResult result) {
                                // Re-login happens only when the saved user name matches the
                                // rejected session's user; otherwise the original failed result is
                                // returned after logout, leaving the user signed out.
                                if (data != null && session.getUsername() != null
                                        && session.getUsername().equals(data.first) && data.second != null) {
                                    return login(data.first, data.second);
                                }

                                return RequestFactory.createResultRequest(loginResult);
                            }
                        };
                    }
                };
            }
        };
    }

    private BaseRequest<LoginResult> validateToken(final String username, final String token) {
        // Uses the token validation endpoint; a successful response is turned into a LoginResult
        // and stored by handleSessionUpdate.
        return handleSessionUpdate(username, RequestFactory.createSingleResultRequest(createBaseRequest(
                createValidateTokenRequest(token), new TypeReference<Response<AuthenticateResponse, AuthenticateResponse>>() {
                },
                getDefaultCachingOptions())));
    }

    /**
     * Stores whatever session the server returns with a null password, so the encrypted password
     * survives only if the returned user name equals the stored one.
     */
    protected BaseRequest<LoginResult> handleSessionUpdate(final String username,
            final BaseRequest<AuthenticateResponse> sessionRequest) {
        return new ChainedOptionalRequest<AuthenticateResponse, LoginResult>(sessionRequest) {

            @Override
            public BaseRequest<LoginResult> with(@Nullable final AuthenticateResponse authenticateResponse) {
                return createBlockRequest(new Block<LoginResult>() {
                    @Override
                    public LoginResult get() {
                        // The authenticate response may be null when the request produced nothing;
                        // LoginResult.create receives it together with the caller's user name.
                        LoginResult loginResult = LoginResult.create(authenticateResponse, username);
                        if (loginResult.isSuccess()) {
                            Session session = loginResult.getSession();
                            storeSession(session, null);
                        }
                        return loginResult;
                    }
                });
            }
        };
    }

    @Nullable
    public Session getActiveSession() {
        return getActiveSession(null);
    }

    @Nullable
    private Session getActiveSession(@Nullable String username) {
        // With a user name the stored session is returned only when the stored name matches; null
        // accepts any stored user.
        Session session = restoreSession(username);
        // Session.isActive decides whether a restored session still counts; inactive sessions are
        // treated like no session at all.
        if (session != null && session.isActive()) {
            return session;
        }

        return null;
    }

    private BaseRequest<LogoutResult> finishLogout(final LogoutResult result) {
        return createBlockRequest(new Block<LogoutResult>() {
            @Override
            public LogoutResult get() {
                // Clears the stored session values and then the password, so a later canAutoLogin
                // resolves to false until credentials are prepared again.
                clearValues();
                clearPassword();

                // Notify listeners via local broadcast
                LocalBroadcastManager.getInstance(getOAX().getContext()).sendBroadcast(
                        new Intent("com.zendelix.sdk.UserDidLogout"));

                return result;
            }
        });
    }

    private BaseRequest<LoginResult> finishLogin(final LoginResult loginResult, final String username, final String password) {
        return createBlockRequest(new Block<LoginResult>() {
            @Override
            public LoginResult get() {
                // On success the session and password are stored before the cache is cleared and
                // the broadcast is sent, so listeners see the new user's data.
                if (loginResult.isSuccess()) {
                    Session session = loginResult.getSession();
                    storeSession(session, password);

                    // Cleared because any cached responses may belong to the previous user.
                    getOAX().clearCache();
                    // Notify listeners via local broadcast
                    LocalBroadcastManager.getInstance(getOAX().getContext()).sendBroadcast(
                            new Intent("com.zendelix.sdk.UserDidLogin"));

                    return loginResult;
                }

                // Offline fallback: when the network fails, a stored session for this user is
                // accepted if its last login is under 180 days old, even if isActive would reject
                // it.
                if (loginResult.getType() == LoginResult.Type.NETWORK_ERROR) {
                    Session session = restoreSession(username);
                    // Example: a last login 30 days ago passes and yields success with the stored
                    // session; one 200 days ago fails and the network error is returned.
                    if (session != null && isValidLoginInterval(session.getLastLogin())) {
                        return LoginResult.success(session);
                    }
                } else if (loginResult.getType() == LoginResult.Type.NOT_ACTIVATED && username != null && password != null) {
                    prepareLogin(username, password);
                }

                return loginResult;
            }
        });
    }

    private boolean isValidLoginInterval(@Nullable String lastLogin) {
        // A missing timestamp stays at zero, so the difference to now is decades and the interval
        // check fails.
        long time = 0;
        if (lastLogin != null) {
            time = TimestampUtils.millisFromIso8601Timestamp(lastLogin);
        }

        // Example: a login 179 days ago gives 179 days of milliseconds, under the 180-day limit,
        // so it is valid; 181 days is not.
        return (System.currentTimeMillis() - time) < TimeUnit.DAYS.toMillis(180);
    }

    @Nullable
    private Session restoreSession(@Nullable String username) {
        String storedUserName = getValue(KEY_USER_NAME);

        // Without a stored user name no session can be rebuilt, whatever the other keys hold.
        if (storedUserName != null) {
            if (username == null || username.equals(storedUserName)) {
                String storedUserId = getValue(KEY_USER_ID);
                String accountId = getValue(KEY_ACCOUNT_ID);
                String logonOrgId = getValue(KEY_LOGON_ORG_ID);
                String lastLogin = getValue(KEY_LAST_LOGIN);
                String token = getValue(KEY_TOKEN);
                String tokenExpiresAt = getValue(KEY_TOKEN_EXPIRES_AT);

                // Last login and token expiry may be null; only these four values are required,
                // and an empty string counts as missing.
                if (storedUserId != null && !storedUserId.isEmpty()
                        && accountId != null && !accountId.isEmpty()
                        && logonOrgId != null && !logonOrgId.isEmpty()
                        && token != null && !token.isEmpty()) {
                    return new Session(storedUserName, storedUserId, accountId, logonOrgId, lastLogin, token, tokenExpiresAt);
                }
            }
        }

        return null;
    }

    private void storeSession(@Nullable Session session, @Nullable String password) {
        if (session == null) {
            return;
        }

        // The password is not part of these values. It lives only in the encrypted preferences;
        // a null password (session refresh, single sign-on) keeps the stored one only when it
        // belongs to the same user.
        Map<String, String> storageValues = new HashMap<>();
        // All values go in one setValues call so the session fields are written together.
        storageValues.put(KEY_USER_NAME, session.getUsername());
        storageValues.put(KEY_USER_ID, session.getUserId());
        storageValues.put(KEY_ACCOUNT_ID, session.getAccountId());
        storageValues.put(KEY_LOGON_ORG_ID, session.getLogonOrgId());
        storageValues.put(KEY_LAST_LOGIN, session.getLastLogin());
        storageValues.put(KEY_TOKEN_EXPIRES_AT, session.getTokenExpiresAt());
        storageValues.put(KEY_TOKEN, session.getToken());

        // Read before setValues overwrites the user name; reading it afterwards would always match
        // the new session and never clear another user's password.
        String previousUserName = getValue(KEY_USER_NAME);
        setValues(storageValues);
        if (password != null) {
            storePassword(password);
        } else if (previousUserName == null || !previousUserName.equals(session.getUsername())) {
            clearPassword();
        }
    }

    private BaseRequest<Pair<String, String>> loadUsernameAndPassword() {
        return createBlockRequest(new Block<Pair<String, String>>() {
            @Override
            public Pair<String, String> get() {
                // An empty or missing user name means no credentials, even if a password is still
                // stored.
                String username = getValue(KEY_USER_NAME);
                if (username != null && !username.isEmpty()) {
                    String password = loadPassword();
                    if (password != null && !password.isEmpty()) {
                        // A last login that is present but older than 180 days rejects the
                        // credentials, while a missing one accepts them because a local login may
                        // never have stored a session.
                        String lastLogin = getValue(KEY_LAST_LOGIN);
                        // Local login that might have no session data
                        if (lastLogin == null || isValidLoginInterval(lastLogin)) {
                            return new Pair<>(username, password);
                        }
                    }
                }

                return null;
            }
        });
    }

    private BaseRequest<LoginResult> sessionLogin() {
        return sessionLogin(null);
    }

    /**
     * Performs no network work: it only checks the stored session and reports success or failure.
     */
    private BaseRequest<LoginResult> sessionLogin(@Nullable final String username) {
        return createBlockRequest(new Block<LoginResult>() {
            @Override
            public LoginResult get() {
                // With a non-null user name a stored session of another user counts as no session.
                Session session = getActiveSession(username);
                if (session != null) {
                    return LoginResult.success(session);
                }
                return LoginResult.fail();
            }
        });
    }

    private BaseRequest<LoginResult> webLogin(@Nullable final String username, @NonNull String password) {
        BaseRequest<AuthenticateResponse> httpRequest = RequestFactory.createSingleResultRequest(
                createBaseRequest(createLoginRequest(username, password),
                        new TypeReference<Response<AuthenticateResponse, AuthenticateResponse>>() {
                        },
                        getDefaultCachingOptions()));

        // The optional transform lets a missing response reach LoginResult.create as null instead
        // of ending the chain.
        return new TransformOptionalRequest<AuthenticateResponse, LoginResult>(httpRequest) {
            @Override
            public LoginResult to(AuthenticateResponse authenticateResponse) {
                return LoginResult.create(authenticateResponse, username);
            }
        };
    }

    private BaseRequest<LogoutResult> webLogout() {
        BaseRequest<AuthenticateResponse> httpRequest = RequestFactory.createSingleResultRequest(
                createBaseRequest(createLogoutRequest(),
                        new TypeReference<Response<AuthenticateResponse, AuthenticateResponse>>() {
                        },
                        getDefaultCachingOptions()));

        // This transform expects a non-null response; logout() handles a missing result as success
        // in its own chain.
        return new TransformRequest<AuthenticateResponse, LogoutResult>(httpRequest) {
            @Override
            public LogoutResult to(@NonNull AuthenticateResponse authenticateResponse) {
                return LogoutResult.create(authenticateResponse);
            }
        };
    }

    private BaseRequest<LoginResult> singleSignOnWebLogin(@NonNull SingleSignOnProvider provider, @NonNull String token,
            boolean autoCreateAccount) {
        BaseRequest<AuthenticateResponse> httpRequest = RequestFactory.createSingleResultRequest(
                createBaseRequest(createSingleSignOnLoginRequest(provider, token, autoCreateAccount),
                        new TypeReference<Response<AuthenticateResponse, AuthenticateResponse>>() {
                        },
                        getDefaultCachingOptions()));

        return new TransformOptionalRequest<AuthenticateResponse, LoginResult>(httpRequest) {
            @Override
            public LoginResult to(@Nullable AuthenticateResponse authenticateResponse) {
                String userName = null;
                // Either level of the response may be missing, in which case no user name is
                // known.
                if (authenticateResponse != null && authenticateResponse.getData() != null) {
                    userName = authenticateResponse.getData().getUser();
                }
                // Fall back to a placeholder user name if none is provided
                return LoginResult.create(authenticateResponse, userName == null ? "-" : userName);
            }
        };
    }

    private Request createLoginRequest(@Nullable final String username, @NonNull String password) {
        // Create JSON POST content in the following format:
        // {
        // "username": "...",
        // "password": "...",
        // "secret": "..."
        // }

        ObjectNode postData = ObjectMappers.getSharedMapper().createObjectNode()
                .put("username", username)
                .put("password", password)
                .put("secret", generateCommunitySecret());

        // Build the URI to <base>/community/login

        UriBuilder uriBuilder = getLoginUriBuilder();

        return createHttpPost(uriBuilder, postData);
    }

    private Request createSingleSignOnLoginRequest(@NonNull SingleSignOnProvider provider, @NonNull String token,
            boolean autoCreateAccount) {
        // Create JSON POST content in the following format:
        // {
        // "idToken"|"accessToken": "...",
        // "secret": "..."
        // }

        ObjectNode postData = ObjectMappers.getSharedMapper().createObjectNode();
        // Apple and Google sign-in send the token as an id token, Facebook as an access token; any
        // other provider sends only the secret.
        switch (provider) {
            case APPLE:
            case GOOGLE:
                postData.put("idToken", token);
                break;
            case FACEBOOK:
                postData.put("accessToken", token);
                break;
        }
        // The same process-wide secret that password logins send.
        postData.put("secret", generateCommunitySecret());

        // Build the URI to <base>/community/<provider>/login

        UriBuilder uriBuilder = getBaseUriBuilder()
                .appendPath("community")
                .appendPath(provider.mRawValue)
                .appendPath("login")
                .appendQueryParameter("autoCreateAccount", Boolean.toString(autoCreateAccount));

        return createHttpPost(uriBuilder, postData);
    }

    private Request createLogoutRequest() {
        ObjectNode postData = ObjectMappers.getSharedMapper().createObjectNode();

        // The token is added only when an active session exists; otherwise the body is an empty
        // JSON object.
        Session session = getActiveSession();
        if (session != null) {
            postData.put("token", session.getToken());
        }

        return createHttpPost(getLogoutUriBuilder(), postData);
    }

    private Request createValidateTokenRequest(String token) {
        // Unlike the community endpoints this path is token/validation, built from
        // getBaseUriBuilder(false).
        UriBuilder uriBuilder = getBaseUriBuilder(false)
                .appendPath("token")
                .appendPath("validation");

        // The token travels in headers built by RequestFactoryX rather than in a body, since this
        // is a GET request.
        return createHttpGet(uriBuilder, RequestFactoryX.createHeaders(token));
    }

    private UriBuilder getLoginUriBuilder() {
        return getBaseUriBuilder()
                .appendPath("community")
                .appendPath("login");
    }

    private UriBuilder getLogoutUriBuilder() {
        return getBaseUriBuilder()
                .appendPath("community")
                .appendPath("logout");
    }

    // -- User did request an account activation email again --

    @Override
    public BaseRequest<ResendActivationResult> resendActivationEmail(final @NonNull String username) {
        // The response type is the same authenticate envelope used by login, converted into a
        // ResendActivationResult.
        BaseRequest<AuthenticateResponse> httpRequest = RequestFactory.createSingleResultRequest(
                createBaseRequest(createResendActivationEmailRequest(username),
                        new TypeReference<Response<AuthenticateResponse, AuthenticateResponse>>() {
                        },
                        getDefaultCachingOptions()));

        // The non-optional transform converts the server response without touching any stored
        // state.
        return new TransformRequest<AuthenticateResponse, ResendActivationResult>(httpRequest) {
            @Override
            public ResendActivationResult to(@NonNull AuthenticateResponse authenticateResponse) {
                return ResendActivationResult.create(authenticateResponse);
            }
        };
    }

    private Request createResendActivationEmailRequest(String username) {
        // Create JSON POST content in the following format:
        // {
        // "username": "...",
        // }

        ObjectNode postData = ObjectMappers.getSharedMapper().createObjectNode()
                .put("username", username);

        // Build the URI to <base>/community/resendactivationemail

        UriBuilder uriBuilder = getBaseUriBuilder()
                .appendPath("community")
                .appendPath("resendactivationemail");

        return createHttpPost(uriBuilder, postData);
    }

    /**
     * Generates a random secret that is sent with login requests. It is created once and reused.
     *
     * @return the random secret
     */
    private static String generateCommunitySecret() {
        // Checked without synchronization; the first caller creates the value and later callers
        // reuse it.
        if (secret == null) {
            // A 130-bit random number rendered in base 32 is usually about 26 characters, but a
            // small value gives fewer.
            String randomNumber = new BigInteger(130, new SecureRandom()).toString(32);
            String concatenated = randomNumber + "mybuffer";
            // The fixed suffix guarantees at least eight characters, so the substring cannot fail;
            // a random value rendered as "5" still yields eight characters starting with "5".
            secret = concatenated.substring(0, 8);
        }
        return secret;
    }

    // -- Password helpers --

    private void storePassword(@Nullable String password) {
        // Null means remove, so callers can pass an absent password without leaving an older one
        // behind.
        if (password == null) {
            clearPassword();
            return;
        }

        SharedPreferences encryptedPreferences = getEncryptedSharedPreferences();
        // If the encrypted file cannot be opened the password is silently not saved, and
        // loadPassword will return null.
        if (encryptedPreferences != null) {
            encryptedPreferences.edit().putString(KEY_PASSWORD, password).apply();
        }
    }

    @Nullable
    private String loadPassword() {
        SharedPreferences encryptedPreferences = getEncryptedSharedPreferences();
        if (encryptedPreferences != null) {
            // Returns null when no password was stored, which loadUsernameAndPassword treats as no
            // credentials.
            return encryptedPreferences.getString(KEY_PASSWORD, null);
        }

        return null;
    }

    private void clearPassword() {
        SharedPreferences encryptedPreferences = getEncryptedSharedPreferences();
        if (encryptedPreferences != null) {
            encryptedPreferences.edit().remove(KEY_PASSWORD).apply();
        }
    }

    // Opens the encrypted preferences file (AES256-SIV keys, AES256-GCM values)
    @Nullable
    private SharedPreferences getEncryptedSharedPreferences() {
        try {
            // Creates the preferences on every call, using a master key that MasterKeys creates on
            // first use and reuses afterwards.
            return EncryptedSharedPreferences.create(
                    ENCRYPTED_PREFERENCES_FILENAME,
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    getOAX().getContext(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            // Any failure is only printed; callers then get null and skip storing, loading or
            // clearing the password.
            e.printStackTrace();
        }

        return null;
    }
}
