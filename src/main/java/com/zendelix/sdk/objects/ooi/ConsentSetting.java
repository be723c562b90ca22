/*
 * Immutable single consent flag made of an optional title, a key and a boolean value, read from
 * the JSON keys title, key and value through its Builder and checked by isValid() as part of
 * Validatable. The value is false when neither the JSON nor the caller sets it, because the
 * builder keeps it in a primitive boolean.
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Represents single user consent
 */
@JsonDeserialize(builder = ConsentSetting.Builder.class)
public class ConsentSetting implements Validatable {

    @Nullable
    private final String mTitle;

    @NonNull
    private final String mKey;

    private final boolean mValue;

    /**
     * Title that will be shown in ui
     */
    @Nullable
    public String getTitle() {
        return mTitle;
    }

    /**
     * The unique name
     */
    @NonNull
    public String getKey() {
        return mKey;
    }

    public boolean getValue() {
        return mValue;
    }

    @Override
    public boolean isValid() {
        // Only the key is checked, because key() accepts null and build() does not check it. A
        // setting built without a key is still created but reports false here, whatever its title
        // and value.
        return mKey != null;
    }

    private ConsentSetting(@NonNull Builder builder) {
        mTitle = builder.mTitle;
        mKey = builder.mKey;
        mValue = builder.mValue;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mTitle;

        @NonNull
        private String mKey;

        private boolean mValue;

        public Builder() {
            // Nothing to do
        }

        /**
         * Copies all three fields, so newBuilder().value(true).build() yields a setting that
         * differs from this one only in its value.
         */
        public Builder(@NonNull ConsentSetting value) {
            mTitle = value.mTitle;
            mKey = value.mKey;
            mValue = value.mValue;
        }

        @JsonProperty("title")
        public Builder title(@Nullable String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("key")
        public Builder key(@Nullable String value) {
            mKey = value;
            return this;
        }

        @JsonProperty("value")
        public Builder value(boolean value) {
            mValue = value;
            return this;
        }

        @NonNull
        public ConsentSetting build() {
            return new ConsentSetting(this);
        }
    }
}
