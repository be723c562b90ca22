/*
 * Immutable holder of one country id string, read from the "countryId" JSON key through the nested
 * Builder; newBuilder() seeds a builder from an existing instance so a changed copy can be built.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Values the app sets on the user profile.
 */
@JsonDeserialize(builder = UserClientEdit.Builder.class)
public class UserClientEdit {

    private final String mCountryId;

    public String getCountryId() {
        return mCountryId;
    }

    private UserClientEdit(Builder builder) {
        // Stored as given with no format check; null when the key was absent or countryId() was
        // never called.
        mCountryId = builder.mCountryId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mCountryId;

        public Builder() {
        }

        public Builder(UserClientEdit value) {
            mCountryId = value.mCountryId;
        }

        @JsonProperty("countryId")
        public Builder countryId(String value) {
            mCountryId = value;
            return this;
        }

        public UserClientEdit build() {
            return new UserClientEdit(this);
        }
    }
}
