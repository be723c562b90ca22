package com.zendelix.sdk.objects.community.authentication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.utils.TimestampUtils;

/**
 * The outcome of a login or session validation, with the session on success.
 */
public class LoginResult {

    public enum Type {
        SUCCESS,
        FAIL,
        NETWORK_ERROR,
        NOT_ACTIVATED,
        WRONG_USERNAME,
        WRONG_PASSWORD,
        INVALID_TOKEN;

        /**
         * The type for an error code of {@link AuthenticateResponse}; unknown codes give FAIL.
         */
        static Type fromErrorCode(@Nullable String code) {
            if (code == null) {
                return FAIL;
            }
            switch (code) {
                case "notActivated":
                    return NOT_ACTIVATED;
                case "wrongUsername":
                    return WRONG_USERNAME;
                case "wrongPassword":
                    return WRONG_PASSWORD;
                case "invalidToken":
                    return INVALID_TOKEN;
                default:
                    return FAIL;
            }
        }
    }

    private final Type mType;
    private final Session mSession;
    private final String mMessage;

    private LoginResult(@NonNull Type type, @Nullable Session session, @Nullable String message) {
        mType = type;
        mSession = session;
        mMessage = message;
    }

    public static LoginResult success(@NonNull Session session) {
        return new LoginResult(Type.SUCCESS, session, null);
    }

    public static LoginResult fail() {
        return new LoginResult(Type.FAIL, null, null);
    }

    public static LoginResult fail(@NonNull Type type) {
        return new LoginResult(type, null, null);
    }

    /**
     * Reads the server's answer: no answer is a network error, an answer with a token a success
     * (the login time is now), any other answer a failure of the kind its error code names.
     */
    public static LoginResult create(@Nullable AuthenticateResponse response, @Nullable String username) {
        if (response == null) {
            return fail(Type.NETWORK_ERROR);
        }
        AuthenticateResponse.Data data = response.getData();
        if (!response.hasErrors() && data != null && data.getToken() != null && !data.getToken().isEmpty()) {
            String user = data.getUser() != null ? data.getUser() : username;
            return success(new Session(user, data.getUserId(), data.getAccountId(), data.getLogonOrgId(),
                TimestampUtils.iso8601Timestamp(), data.getToken(), data.getTokenExpiresAt()));
        }
        return new LoginResult(Type.fromErrorCode(response.getErrorCode()), null, response.getErrorMessage());
    }

    public boolean isSuccess() {
        return mType == Type.SUCCESS && mSession != null;
    }

    @NonNull
    public Type getType() {
        return mType;
    }

    /**
     * The server's message about a failed login, if it sent one.
     */
    @Nullable
    public String getMessage() {
        return mMessage;
    }

    @Nullable
    public Session getSession() {
        return mSession;
    }

    @Override
    public String toString() {
        return "LoginResult{" + mType + "}";
    }
}
