/*
 * One option of a FilterUI: the display title, the value sent in the query and whether it is
 * preselected. It is read from JSON through its Builder, with newBuilder() for edited copies.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * One selectable value of a filter setting.
 */
@JsonDeserialize(builder = FilterValue.Builder.class)
public class FilterValue implements Validatable {

    private final String mTitle;
    private final String mValue;
    /**
     * Primitive, so an option whose JSON lacks "default" is not preselected. Nothing here stops
     * several options from being default at once.
     */
    private final boolean mDefault;

    private FilterValue(Builder builder) {
        mTitle = builder.mTitle;
        mValue = builder.mValue;
        mDefault = builder.mDefault;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("value")
    public String getValue() {
        return mValue;
    }

    /**
     * True when the value is selected unless the user chose otherwise.
     */
    @JsonProperty("default")
    public boolean isDefault() {
        return mDefault;
    }

    /**
     * Only the query value is required, so an option without a title still counts as valid.
     */
    @Override
    @JsonIgnore
    public boolean isValid() {
        return mValue != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mTitle;
        private String mValue;
        private boolean mDefault;

        public Builder() {
        }

        /**
         * Copies all three fields. Each is a String or a primitive, so the builder shares nothing
         * mutable with the option.
         */
        public Builder(FilterValue value) {
            mTitle = value.mTitle;
            mValue = value.mValue;
            mDefault = value.mDefault;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("value")
        public Builder value(String value) {
            mValue = value;
            return this;
        }

        /**
         * A method cannot be named default, a Java keyword, so the setter is named isDefault; the
         * annotation maps the "default" key to it.
         */
        @JsonProperty("default")
        public Builder isDefault(boolean value) {
            mDefault = value;
            return this;
        }

        public FilterValue build() {
            return new FilterValue(this);
        }
    }
}
