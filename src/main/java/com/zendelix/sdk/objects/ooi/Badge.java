/*
 * Immutable badge with a title and a list of image references held as IdObject entries. It is
 * built through the Builder that Jackson uses for title and images. It extends IdObject, and the
 * builder plugs into IdObject.BaseBuilder through self().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A badge that challenges award, with its images.
 */
@JsonDeserialize(builder = Badge.Builder.class)
public class Badge extends IdObject {

    private final String mTitle;
    private final List<IdObject> mImages;

    public String getTitle() {
        return mTitle;
    }

    public List<IdObject> getImages() {
        return mImages;
    }

    private Badge(Builder builder) {
        super(builder);
        mTitle = builder.mTitle;
        // The images list passes through CollectionUtils.safeCopy here, as it also does in
        // Builder(Badge), instead of being stored as the builder's own reference.
        mImages = CollectionUtils.safeCopy(builder.mImages);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, Badge> {

        private String mTitle;
        private List<IdObject> mImages;

        public Builder() {
        }

        public Builder(Badge value) {
            super(value);
            mTitle = value.mTitle;
            mImages = CollectionUtils.safeCopy(value.mImages);
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("images")
        public Builder images(List<IdObject> value) {
            // Stores the list as given; it passes through safeCopy only in build().
            mImages = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Badge build() {
            return new Badge(this);
        }
    }
}
