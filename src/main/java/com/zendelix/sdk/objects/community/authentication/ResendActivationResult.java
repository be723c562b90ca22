package com.zendelix.sdk.objects.community.authentication;

import androidx.annotation.Nullable;

/**
 * The outcome of asking for the account activation mail again, with the server's message.
 */
public class ResendActivationResult {

    private final boolean mSuccess;
    private final String mMessage;

    private ResendActivationResult(boolean success, @Nullable String message) {
        mSuccess = success;
        mMessage = message;
    }

    /**
     * An answer without errors is a success; the message is the first error's, if any.
     */
    public static ResendActivationResult create(@Nullable AuthenticateResponse response) {
        return new ResendActivationResult(response != null && !response.hasErrors(),
            response != null ? response.getErrorMessage() : null);
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    @Nullable
    public String getMessage() {
        return mMessage;
    }
}
