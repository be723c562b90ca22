package com.zendelix.sdk.objects.community.authentication;

import androidx.annotation.Nullable;

import com.zendelix.sdk.utils.TimestampUtils;

/**
 * A logged-in user's session: who is logged in and the token sent with community calls. Times are
 * ISO 8601 timestamps.
 */
public class Session {

    private final String mUsername;
    private final String mUserId;
    private final String mAccountId;
    private final String mLogonOrgId;
    private final String mLastLogin;
    private final String mToken;
    private final String mTokenExpiresAt;

    public Session(String username, String userId, String accountId, String logonOrgId, @Nullable String lastLogin,
            String token, @Nullable String tokenExpiresAt) {
        mUsername = username;
        mUserId = userId;
        mAccountId = accountId;
        mLogonOrgId = logonOrgId;
        mLastLogin = lastLogin;
        mToken = token;
        mTokenExpiresAt = tokenExpiresAt;
    }

    public String getUsername() {
        return mUsername;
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

    @Nullable
    public String getLastLogin() {
        return mLastLogin;
    }

    public String getToken() {
        return mToken;
    }

    @Nullable
    public String getTokenExpiresAt() {
        return mTokenExpiresAt;
    }

    /**
     * A session is active while it has a token that has not expired; a token without expiry time
     * stays active.
     */
    public boolean isActive() {
        if (mToken == null || mToken.isEmpty()) {
            return false;
        }
        if (mTokenExpiresAt == null || mTokenExpiresAt.isEmpty()) {
            return true;
        }
        return TimestampUtils.millisFromIso8601Timestamp(mTokenExpiresAt) > System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "Session{username=" + mUsername + ", userId=" + mUserId + ", active=" + isActive() + "}";
    }
}
