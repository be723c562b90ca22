/*
 * Declares helper operations: device ids, combinators that chain, sequence or wrap requests, and
 * raw HTTP helpers that fetch validated JSON, tile lists or input streams. Block turns one
 * request's result into the value of the next step. PlainJsonResponse lets a bare JSON object body
 * pass as an ApiResponse with a single item.
 */
package com.zendelix.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import okhttp3.HttpUrl;

/**
 * The module interface of {@link com.zendelix.sdk.api.util.UtilImpl}.
 */
public interface UtilModule extends BaseModule
{
    String uniqueDeviceId();

    String uniqueDeviceIdForAppVersion();

    <T, V> BaseRequest<V> after(@NonNull BaseRequest<T> request, @NonNull Block<T, V> block);

    <T, V> BaseRequest<V> afterOptional(@NonNull BaseRequest<T> request, @NonNull Block<T, V> block);

    <T> BaseRequest<T> before(@NonNull BaseRequest<T> request, @NonNull Runnable block);

    /**
     * The Runnable form yields a BaseRequest of Void; the Block overload below yields the block's
     * own result type.
     */
    BaseRequest<Void> block(@NonNull Runnable block);

    <T> BaseRequest<T> block(@NonNull com.zendelix.sdk.api.Block<T> block);

    <T> BaseRequest<List<T>> iterativeResults(@NonNull List<BaseRequest<T>> requests);

    <T> BaseRequest<Void> iterative(@NonNull List<? extends BaseRequest<? extends T>> requests);

    /**
     * Takes a prebuilt OkHttp request and gives the body as a Jackson ObjectNode.
     */
    BaseRequest<ObjectNode> validatedJson(@NonNull okhttp3.Request request);

    BaseRequest<ObjectNode> validatedJson(@NonNull okhttp3.Request request, @Nullable CachingOptions cachingOptions);

    /**
     * Addressed by an HttpUrl rather than a full OkHttp Request.
     */
    BaseRequest<ObjectNode> tileList(@NonNull HttpUrl url);

    BaseRequest<ObjectNode> tileList(@NonNull HttpUrl url, @Nullable CachingOptions cachingOptions);

    /**
     * Gives the response body as a stream instead of parsed JSON.
     */
    BaseRequest<InputStream> inputStream(@NonNull okhttp3.Request request);

    BaseRequest<InputStream> inputStream(@NonNull okhttp3.Request request, @Nullable CachingOptions cachingOptions);

    /**
     * Turns the result of one request into the result of the next step.
     */
    interface Block<T, V>
    {
        /**
         * Maps a T to a V; after and afterOptional take a Block as their second argument.
         */
        V process(T object);
    }

    /**
     * Any JSON object body, handed over as it is.
     */
    final class PlainJsonResponse implements ApiResponse<ObjectNode>
    {
        private final ObjectNode mJson;

        /**
         * DELEGATING mode hands the whole body to this constructor as one ObjectNode instead of
         * mapping named properties.
         */
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        public PlainJsonResponse(ObjectNode json)
        {
            mJson = json;
        }

        @Override
        public List<ObjectNode> get()
        {
            // A null node yields an empty list rather than a list holding null, so iteration
            // through ApiResponse sees zero items.
            return mJson != null ? Collections.singletonList(mJson) : Collections.emptyList();
        }
    }
}
