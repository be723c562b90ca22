package com.zendelix.sdk.objects.community;

import androidx.annotation.Nullable;

/**
 * The result of a community call: its data, or the reason there is none (for example no user is
 * logged in, so no request was sent).
 *
 * @param <T> the type of the data
 */
public class CommunityResult<T> {

    public enum Error {
        NOT_LOGGED_IN,
        NETWORK_ERROR,
        UNKNOWN
    }

    private final T mData;
    private final Error mError;

    public CommunityResult(@Nullable T data, @Nullable Error error) {
        mData = data;
        mError = error;
    }

    @Nullable
    public T getData() {
        return mData;
    }

    @Nullable
    public Error getError() {
        return mError;
    }

    @Override
    public String toString() {
        return "CommunityResult{data=" + mData + ", error=" + mError + "}";
    }
}
