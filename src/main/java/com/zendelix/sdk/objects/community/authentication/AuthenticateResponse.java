package com.zendelix.sdk.objects.community.authentication;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.api.BaseAnswer;

import java.util.List;

/**
 * The answer of the login, logout, token validation and activation mail calls:
 * {@code {"data": {"user": ..., "userId": ..., "accountId": ..., "logonOrgId": ..., "token": ...,
 * "tokenExpiresAt": ...}, "errors": [{"code": ..., "message": ...}]}}. Error codes:
 * {@code notActivated}, {@code wrongUsername}, {@code wrongPassword}, {@code invalidToken}.
 */
public class AuthenticateResponse extends BaseAnswer {

    private final Data mData;

    @JsonCreator
    public AuthenticateResponse(@Nullable @JsonProperty("data") Data data,
            @Nullable @JsonProperty("errors") List<BaseAnswer.Error> errors) {
        super(errors);
        mData = data;
    }

    @Nullable
    public Data getData() {
        return mData;
    }

    /**
     * The first error code the server sent, or null.
     */
    @Nullable
    public String getErrorCode() {
        return getErrors().isEmpty() ? null : getErrors().get(0).getCode();
    }

    /**
     * The message of the first error the server sent, or null.
     */
    @Nullable
    public String getErrorMessage() {
        return getErrors().isEmpty() ? null : getErrors().get(0).getMessage();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {

        private final String mUser;
        private final String mUserId;
        private final String mAccountId;
        private final String mLogonOrgId;
        private final String mToken;
        private final String mTokenExpiresAt;

        @JsonCreator
        public Data(@JsonProperty("user") String user, @JsonProperty("userId") String userId,
                @JsonProperty("accountId") String accountId, @JsonProperty("logonOrgId") String logonOrgId,
                @JsonProperty("token") String token, @JsonProperty("tokenExpiresAt") String tokenExpiresAt) {
            mUser = user;
            mUserId = userId;
            mAccountId = accountId;
            mLogonOrgId = logonOrgId;
            mToken = token;
            mTokenExpiresAt = tokenExpiresAt;
        }

        /**
         * The user name.
         */
        public String getUser() {
            return mUser;
        }

        public String getUserId() {
            return mUserId;
        }

        public String getAccountId() {
            return mAccountId;
        }

        public String getLogonOrgId() {
            return mLogonOrgId;
        }

        public String getToken() {
            return mToken;
        }

        public String getTokenExpiresAt() {
            return mTokenExpiresAt;
        }
    }
}
