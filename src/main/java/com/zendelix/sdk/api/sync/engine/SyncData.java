package com.zendelix.sdk.api.sync.engine;

import androidx.annotation.Nullable;

/**
 * The answer of a repository's server call during a sync: the data, or the error that stopped it.
 */
public class SyncData<T> {

    private final T mData;
    private final SyncError mError;

    public SyncData(@Nullable T data, @Nullable SyncError error) {
        mData = data;
        mError = error;
    }

    public static <T> SyncData<T> create(@Nullable T data, @Nullable SyncError error) {
        return new SyncData<>(data, error);
    }

    @Nullable
    public T getData() {
        return mData;
    }

    @Nullable
    public SyncError getError() {
        return mError;
    }
}
