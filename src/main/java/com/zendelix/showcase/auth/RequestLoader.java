package com.zendelix.showcase.auth;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;

/**
 * A loader that runs the SDK request of {@link #createRequest} on a background thread and keeps its result; a
 * started loader with a result delivers it again instead of loading anew.
 */
public abstract class RequestLoader<T> extends AsyncTaskLoader<T> {

    private final OAX oax;
    private T result;
    private boolean loaded;

    protected RequestLoader(@NonNull Context context) {
        super(context);
        oax = new OAX(context.getApplicationContext());
    }

    protected abstract BaseRequest<T> createRequest(@NonNull OAX oax);

    protected OAX getOax() {
        return oax;
    }

    @Nullable
    @Override
    public T loadInBackground() {
        final BaseRequest<T> request = createRequest(oax);
        return request != null ? request.sync() : null;
    }

    @Override
    public void deliverResult(@Nullable T data) {
        result = data;
        loaded = true;
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (loaded) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        result = null;
        loaded = false;
    }
}
