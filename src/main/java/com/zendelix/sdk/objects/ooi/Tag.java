/*
 * Immutable tag value, an IdObject subclass with a name, a title and an icon URL, made through its
 * nested Builder, which Jackson also uses when reading JSON. Builder extends IdObject.BaseBuilder,
 * so both the Tag constructor and the Builder copy constructor first pass through super for the
 * inherited part, then copy the three own fields. newBuilder() seeds a Builder from an existing
 * Tag so an altered copy can be built while the original stays as it was.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * A property, seal or rule of an ooi.
 */
@JsonDeserialize(builder = Tag.Builder.class)
public class Tag extends IdObject {

    private final String mName;
    private final String mTitle;
    private final String mIconUrl;

    public String getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    private Tag(Builder builder) {
        // Java requires this super call before the own fields are set; it hands the builder to
        // IdObject for whatever that class keeps.
        super(builder);
        mName = builder.mName;
        mTitle = builder.mTitle;
        mIconUrl = builder.mIconUrl;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, Tag> {

        private String mName;
        private String mTitle;
        private String mIconUrl;

        public Builder() {
        }

        public Builder(Tag value) {
            super(value);
            mName = value.mName;
            mTitle = value.mTitle;
            mIconUrl = value.mIconUrl;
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

        @JsonProperty("iconUrl")
        public Builder iconUrl(String value) {
            mIconUrl = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Tag build() {
            return new Tag(this);
        }
    }
}
