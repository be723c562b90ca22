package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * The icon of a category: its id names the image, the color tints it (e.g. "#cc3300").
 */
@JsonDeserialize(builder = Icon.Builder.class)
public class Icon extends IdObject {

    private final String mColor;
    private final String mUrl;

    private Icon(Builder builder) {
        super(builder);
        mColor = builder.mColor;
        mUrl = builder.mUrl;
    }

    /**
     * Where the icon's image is, if it is no icon font icon.
     */
    @JsonProperty("url")
    public String getUrl() {
        return mUrl;
    }

    @JsonProperty("color")
    public String getColor() {
        return mColor;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, Icon> {

        private String mColor;
        private String mUrl;

        @JsonProperty("url")
        public Builder url(String value) {
            mUrl = value;
            return this;
        }

        @JsonProperty("color")
        public Builder color(String value) {
            mColor = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Icon build() {
            return new Icon(this);
        }
    }
}
