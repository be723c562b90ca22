/*
 * Immutable banner data read from JSON through its Builder. Jackson creates a Builder, calls the
 * setter whose @JsonProperty name matches each key, then build() copies every builder field into
 * the final fields. The getters carry the same property names, so writing a banner back out yields
 * the keys it was read from. newBuilder() starts a Builder pre-filled from an existing banner, so
 * a copy with one field changed is newBuilder().title(...).build(). The nested Icon uses the same
 * builder pattern with a single name field.
 */
package com.zendelix.sdk.objects.community.incentives;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * The partner banner shown on the user's page.
 */
@JsonDeserialize(builder = ViewRangerBanner.Builder.class)
public class ViewRangerBanner implements Validatable {

    private final String mTitle;
    private final String mText;
    /**
     * Primitive, so a banner whose JSON lacks "textColorLight" ends up false rather than null.
     */
    private final boolean mTextColorLight;
    private final String mBgColor;
    private final Icon mIcon;
    /**
     * Button text and URL are set independently: nothing ties one to the other, and either may be
     * null.
     */
    private final String mButtonText;
    private final String mButtonUrl;

    /**
     * Reachable only through Builder.build(). No field is checked here, so an incomplete banner
     * can be built and has to be screened with isValid().
     */
    private ViewRangerBanner(Builder builder) {
        mTitle = builder.mTitle;
        mText = builder.mText;
        mTextColorLight = builder.mTextColorLight;
        mBgColor = builder.mBgColor;
        mIcon = builder.mIcon;
        mButtonText = builder.mButtonText;
        mButtonUrl = builder.mButtonUrl;
    }

    @JsonProperty("title")
    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("text")
    public String getText() {
        return mText;
    }

    /**
     * True when the banner needs light text (dark background).
     */
    @JsonProperty("textColorLight")
    public boolean getTextColorLight() {
        return mTextColorLight;
    }

    /**
     * The background color, e.g. "#1a1a1a".
     */
    @JsonProperty("bgColor")
    public String getBgColor() {
        return mBgColor;
    }

    @JsonProperty("icon")
    public Icon getIcon() {
        return mIcon;
    }

    @JsonProperty("buttonText")
    public String getButtonText() {
        return mButtonText;
    }

    @JsonProperty("buttonUrl")
    public String getButtonUrl() {
        return mButtonUrl;
    }

    /**
     * Only title and icon are required. The icon's own name and both button fields are not
     * checked, so a valid banner can still carry button text with no URL.
     */
    @Override
    @JsonIgnore
    public boolean isValid() {
        return mTitle != null && mIcon != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mTitle;
        private String mText;
        private boolean mTextColorLight;
        private String mBgColor;
        private Icon mIcon;
        private String mButtonText;
        private String mButtonUrl;

        public Builder() {
        }

        /**
         * Copies every field, including the Icon reference, so the builder and the old banner
         * share one Icon. Icon has only a final field and no setters, so that sharing cannot
         * change the banner.
         */
        public Builder(ViewRangerBanner value) {
            mTitle = value.mTitle;
            mText = value.mText;
            mTextColorLight = value.mTextColorLight;
            mBgColor = value.mBgColor;
            mIcon = value.mIcon;
            mButtonText = value.mButtonText;
            mButtonUrl = value.mButtonUrl;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("text")
        public Builder text(String value) {
            mText = value;
            return this;
        }

        @JsonProperty("textColorLight")
        public Builder textColorLight(boolean value) {
            mTextColorLight = value;
            return this;
        }

        @JsonProperty("bgColor")
        public Builder bgColor(String value) {
            mBgColor = value;
            return this;
        }

        @JsonProperty("icon")
        public Builder icon(Icon value) {
            mIcon = value;
            return this;
        }

        @JsonProperty("buttonText")
        public Builder buttonText(String value) {
            mButtonText = value;
            return this;
        }

        @JsonProperty("buttonUrl")
        public Builder buttonUrl(String value) {
            mButtonUrl = value;
            return this;
        }

        public ViewRangerBanner build() {
            return new ViewRangerBanner(this);
        }
    }

    /**
     * Icon has no isValid() and no newBuilder(); its Builder starts empty through the implicit
     * constructor.
     */
    @JsonDeserialize(builder = Icon.Builder.class)
    public static class Icon {

        private final String mName;

        private Icon(Builder builder) {
            mName = builder.mName;
        }

        /**
         * The name of the icon in the icon font.
         */
        @JsonProperty("name")
        public String getName() {
            return mName;
        }

        public static final class Builder {

            private String mName;

            @JsonProperty("name")
            public Builder name(String value) {
                mName = value;
                return this;
            }

            public Icon build() {
                return new Icon(this);
            }
        }
    }
}
