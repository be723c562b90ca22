/*
 * Immutable filter suggestion read from JSON through its Builder: a title, a result count and a
 * color for display, an active flag, and the query Parameters that applying it sets. build()
 * freezes the parameter list in a copy, and newBuilder() hands that frozen list back to a fresh
 * Builder for edited copies.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A filter offered with a search result, e.g. a category with its number of results.
 */
@JsonDeserialize(builder = FilterSuggestion.Builder.class)
public class FilterSuggestion implements Validatable {

    private final String mTitle;
    /**
     * Not parsed: the count is passed through exactly as the JSON gave it.
     */
    private final String mCount;
    private final String mColor;
    /**
     * Primitive, so a suggestion whose JSON omits "active" reads as not active.
     */
    private final boolean mActive;
    private final List<Parameter> mParameters;

    private FilterSuggestion(Builder builder) {
        mTitle = builder.mTitle;
        mCount = builder.mCount;
        mColor = builder.mColor;
        mActive = builder.mActive;
        // The copy is wrapped unmodifiable, so later changes to the builder's list stay out of the
        // suggestion. A null list becomes empty, which isValid() then rejects.
        mParameters = builder.mParameters != null ? Collections.unmodifiableList(new ArrayList<>(builder.mParameters)) : Collections.emptyList();
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    /**
     * Number of results, as text.
     */
    @JsonProperty("count")
    public String getCount() {
        return mCount;
    }

    @JsonProperty("color")
    public String getColor() {
        return mColor;
    }

    /**
     * True when the suggested parameters are already set.
     */
    @JsonProperty("active")
    public boolean isActive() {
        return mActive;
    }

    @JsonProperty("parameters")
    public List<Parameter> getParameters() {
        return mParameters;
    }

    /**
     * Needs a title and at least one parameter. The parameters' own isValid() is not called, so a
     * parameter with a null name still counts.
     */
    @Override
    @JsonIgnore
    public boolean isValid() {
        return mTitle != null && !mParameters.isEmpty();
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mTitle;
        private String mCount;
        private String mColor;
        private boolean mActive;
        private List<Parameter> mParameters;

        public Builder() {
        }

        public Builder(FilterSuggestion value) {
            mTitle = value.mTitle;
            mCount = value.mCount;
            mColor = value.mColor;
            mActive = value.mActive;
            mParameters = value.mParameters;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("count")
        public Builder count(String value) {
            mCount = value;
            return this;
        }

        @JsonProperty("color")
        public Builder color(String value) {
            mColor = value;
            return this;
        }

        @JsonProperty("active")
        public Builder isActive(boolean value) {
            mActive = value;
            return this;
        }

        @JsonProperty("parameters")
        public Builder parameters(List<Parameter> value) {
            mParameters = value;
            return this;
        }

        public FilterSuggestion build() {
            return new FilterSuggestion(this);
        }
    }
}
