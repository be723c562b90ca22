package com.zendelix.sdk.objects.community.authentication;

import androidx.annotation.Nullable;

/**
 * The outcome of asking for the account activation mail again.
 */
public enum ResendActivationResult {
    SUCCESS,
    FAIL;

    public static ResendActivationResult create(@Nullable AuthenticateResponse response) {
        return response != null && !response.hasErrors() ? SUCCESS : FAIL;
    }
}
