package com.zendelix.sdk;

import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.LogoutResult;
import com.zendelix.sdk.objects.community.authentication.ResendActivationResult;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;

/**
 * Login, logout and the stored session of the community user.
 */
public interface CommunityUserModule extends BaseModule {

    /**
     * True if a session is active or stored credentials allow a login.
     */
    BaseRequest<Boolean> canAutoLogin();

    BaseRequest<LoginResult> autoLogin();

    /**
     * @param validateToken whether an active session's token is checked with the server
     */
    BaseRequest<LoginResult> autoLogin(boolean validateToken);

    /**
     * Stores user name and password for a later {@link #autoLogin()}.
     */
    void prepareLogin(String username, String password);

    void prepareLogin(String username);

    /**
     * Stores a session that was obtained elsewhere, optionally followed by an auto-login.
     */
    BaseRequest<LoginResult> prepareLogin(Session session, boolean doAutoLogin);

    String getUserName();

    BaseRequest<LoginResult> login(String username, String password);

    BaseRequest<LogoutResult> logout();

    BaseRequest<LoginResult> singleSignOnLogin(SingleSignOnProvider provider, String token);

    BaseRequest<LoginResult> singleSignOnLogin(SingleSignOnProvider provider, String token, boolean autoCreateAccount);

    BaseRequest<ResendActivationResult> resendActivationEmail(String username);
}
