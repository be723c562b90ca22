/*
 * Names the group a filter setting is shown in, with a display title and whether the group allows
 * one or several selections. It is read from JSON through its Builder, with newBuilder() for
 * edited copies. There is no isValid(), so any field may come back null.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The group a filter is shown in.
 */
@JsonDeserialize(builder = FilterUIGroup.Builder.class)
public class FilterUIGroup {

    private final String mName;
    private final String mTitle;
    /**
     * Null when the JSON has no "type"; nothing here defaults it to single select.
     */
    private final Type mType;

    private FilterUIGroup(Builder builder) {
        mName = builder.mName;
        mTitle = builder.mTitle;
        mType = builder.mType;
    }

    @JsonProperty("name")
    public String getName() {
        return mName;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("type")
    public Type getType() {
        return mType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mName;
        private String mTitle;
        private Type mType;

        public Builder() {
        }

        public Builder(FilterUIGroup value) {
            mName = value.mName;
            mTitle = value.mTitle;
            mType = value.mType;
        }

        @JsonProperty("name")
        public Builder name(String value) {
            mName = value;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("type")
        public Builder type(Type value) {
            mType = value;
            return this;
        }

        /**
         * Copies the fields as they are, with no check that name or type is set.
         */
        public FilterUIGroup build() {
            return new FilterUIGroup(this);
        }
    }

    public enum Type {
        @JsonProperty("singleSelect")
        SINGLE_SELECT("singleSelect"),

        @JsonProperty("multiSelect")
        MULTI_SELECT("multiSelect");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Returns the constant whose raw value equals the argument, for example "multiSelect"
         * gives MULTI_SELECT. Case matters, so "multiselect" or null gives null.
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
