/*
 * Describes how a filter setting is presented: a widget Type, a FilterUIGroup it belongs to, and
 * the FilterValue options it offers, all read from JSON through its Builder. The values list is
 * frozen in a copy at build time. The nested Type enum maps the raw JSON strings to constants.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * How a filter setting is shown and the values it offers.
 */
@JsonDeserialize(builder = FilterUI.Builder.class)
public class FilterUI {

    private final Type mType;
    private final FilterUIGroup mGroup;
    private final List<FilterValue> mValues;

    private FilterUI(Builder builder) {
        mType = builder.mType;
        mGroup = builder.mGroup;
        // A null list becomes empty and the copy is unmodifiable. getValues() can therefore be
        // iterated without a null check, and edits to the builder's list do not reach the built
        // object.
        mValues = builder.mValues != null ? Collections.unmodifiableList(new ArrayList<>(builder.mValues)) : Collections.emptyList();
    }

    @JsonProperty("type")
    public Type getType() {
        return mType;
    }

    @JsonProperty("group")
    public FilterUIGroup getGroup() {
        return mGroup;
    }

    @JsonProperty("values")
    public List<FilterValue> getValues() {
        return mValues;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Type mType;
        private FilterUIGroup mGroup;
        private List<FilterValue> mValues;

        public Builder() {
        }

        public Builder(FilterUI value) {
            mType = value.mType;
            mGroup = value.mGroup;
            mValues = value.mValues;
        }

        @JsonProperty("type")
        public Builder type(Type value) {
            mType = value;
            return this;
        }

        @JsonProperty("group")
        public Builder group(FilterUIGroup value) {
            mGroup = value;
            return this;
        }

        @JsonProperty("values")
        public Builder values(List<FilterValue> value) {
            mValues = value;
            return this;
        }

        public FilterUI build() {
            return new FilterUI(this);
        }
    }

    public enum Type {
        @JsonProperty("select")
        SELECT("select"),

        @JsonProperty("range")
        RANGE("range"),

        @JsonProperty("toggle")
        TOGGLE("toggle");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Linear scan over the three constants. An unknown string or null returns null instead of
         * throwing: from("range") gives RANGE, from("slider") gives null.
         */
        public static Type from(String rawValue) {
            for (Type value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }
}
