/*
 * Holds one titled entry of a platform reference list as an immutable IdObject, built in code or
 * by Jackson through the Builder's title setter, with newBuilder() starting a changed copy from an
 * existing entry.
 */
package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * An entry of the platform's reference lists (image licenses, countries, languages, signpost poles ...).
 */
@JsonDeserialize(builder = PlatformDataObject.Builder.class)
public class PlatformDataObject extends IdObject {

    private final String mTitle;

    private PlatformDataObject(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        // Valid only with both an id, as reported by hasId() from IdObject, and a title; the title
        // is checked only for being non-null, not for its content.
        return hasId() && mTitle != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, PlatformDataObject> {

        private String mTitle;

        public Builder() {
        }

        public Builder(PlatformDataObject value) {
            super(value);
            // Takes the title over, so a builder made by newBuilder() starts from this entry's
            // values.
            mTitle = value.mTitle;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public PlatformDataObject build() {
            return new PlatformDataObject(this);
        }
    }
}
