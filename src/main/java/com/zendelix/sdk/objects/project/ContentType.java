/*
 * Pairs a content type of the project, an OoiType, with its display title as an immutable IdObject
 * that Jackson fills through the Builder's title and type setters. Unlike PlatformDataObject and
 * OutdoorQualificationCountry, which require an id and a title, isValid() here checks only the
 * type.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A content type the project offers (tours, pois ...), with its title.
 */
@JsonDeserialize(builder = ContentType.Builder.class)
public class ContentType extends IdObject {

    private final String mTitle;
    private final OoiType mType;

    private ContentType(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
        mType = builder.mType;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("type")
    public OoiType getType() {
        return mType;
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        // Neither the id nor the title is required: an object with a null title but a set type is
        // valid, and one without a type is not, whatever else it holds.
        return mType != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, ContentType> {

        private String mTitle;
        private OoiType mType;

        public Builder() {
        }

        public Builder(ContentType value) {
            super(value);
            mTitle = value.mTitle;
            // Both fields are taken over, so a builder from newBuilder() can change one and keep
            // the other.
            mType = value.mType;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("type")
        public Builder type(OoiType value) {
            mType = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public ContentType build() {
            return new ContentType(this);
        }
    }
}
