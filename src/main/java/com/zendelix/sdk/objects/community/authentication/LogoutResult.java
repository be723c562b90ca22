package com.zendelix.sdk.objects.community.authentication;

import androidx.annotation.Nullable;

/**
 * The outcome of a logout.
 */
public enum LogoutResult {
    SUCCESS,
    FAIL;

    /**
     * An answer without errors is a success.
     */
    public static LogoutResult create(@Nullable AuthenticateResponse response) {
        return response != null && !response.hasErrors() ? SUCCESS : FAIL;
    }
}
