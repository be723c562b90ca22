package com.zendelix.sdk.objects.community.synchronization;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.api.BaseAnswer;

import java.util.Collections;
import java.util.List;

/**
 * The answer of creating or updating the user's own content: the object as the server stored it,
 * under {@code contents}, and any errors.
 *
 * @param <T> the type of the object
 */
public class SyncAnswer<T> extends BaseAnswer {

    private final List<T> mContents;

    @JsonCreator
    public SyncAnswer(@Nullable @JsonProperty("contents") List<T> contents,
            @Nullable @JsonProperty("errors") List<BaseAnswer.Error> errors) {
        super(errors);
        mContents = contents != null ? contents : Collections.emptyList();
    }

    @JsonProperty("contents")
    public List<T> getContents() {
        return mContents;
    }

    /**
     * The stored object, or null when the server sent none.
     */
    @Nullable
    public T getObject() {
        return mContents.isEmpty() ? null : mContents.get(0);
    }
}
