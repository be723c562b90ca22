/*
 * Immutable description of a data provider: an IdObject plus a name, a url, and two IdObject
 * references for logo and favicon. Jackson fills the Builder through the annotated setters and
 * calls build(). The private constructor hands the builder to IdObject before taking the four
 * local fields, and newBuilder() copies them all back into a Builder. Validity rests on the name
 * alone.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * The source (data provider) of an ooi.
 */
@JsonDeserialize(builder = Source.Builder.class)
public class Source extends IdObject {

    private final String mName;
    private final String mUrl;
    /**
     * Logo and favicon are kept as bare IdObject references, so this class holds no image data of
     * its own.
     */
    private final IdObject mLogo;
    private final IdObject mFavicon;

    public String getName() {
        return mName;
    }

    public String getUrl() {
        return mUrl;
    }

    public IdObject getLogo() {
        return mLogo;
    }

    public IdObject getFavicon() {
        return mFavicon;
    }

    /**
     * Valid when it has a name.
     */
    @Override
    public boolean isValid() {
        // Only a null name fails. Any non-null name passes, whether or not an id, url or logo is
        // present.
        return mName != null;
    }

    private Source(Builder builder) {
        super(builder);
        mName = builder.mName;
        mUrl = builder.mUrl;
        mLogo = builder.mLogo;
        mFavicon = builder.mFavicon;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, Source> {

        private String mName;
        private String mUrl;
        private IdObject mLogo;
        private IdObject mFavicon;

        public Builder() {
        }

        public Builder(Source value) {
            super(value);
            mName = value.mName;
            mUrl = value.mUrl;
            mLogo = value.mLogo;
            mFavicon = value.mFavicon;
        }

        @JsonProperty("name")
        public Builder name(String value) {
            mName = value;
            return this;
        }

        @JsonProperty("url")
        public Builder url(String value) {
            mUrl = value;
            return this;
        }

        @JsonProperty("logo")
        public Builder logo(IdObject value) {
            mLogo = value;
            return this;
        }

        @JsonProperty("favicon")
        public Builder favicon(IdObject value) {
            mFavicon = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Source build() {
            return new Source(this);
        }
    }
}
