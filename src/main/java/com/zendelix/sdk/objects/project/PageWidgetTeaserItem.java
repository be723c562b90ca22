/*
 * Holds a teaser widget: an image, a button's text and target URL, a background colour string, a
 * light-text flag and a left or right appearance, on top of the base widget's title and HTML text.
 * Jackson fills the nested Builder from the JSON fields, and build() passes it to the private
 * constructor, which fixes the type to TEASER and copies each field as it is. apply() routes the
 * widget to the teaser overload of a PageWidgetItemAction.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.verbose.Image;

/**
 * A teaser: an image beside a text, with a button.
 */
@JsonDeserialize(builder = PageWidgetTeaserItem.Builder.class)
public class PageWidgetTeaserItem extends PageWidgetItem {

    private final Image mImage;
    private final String mButtonText;
    private final String mButtonUrl;
    /**
     * Kept as the raw string from the JSON; no parsing or format check happens here.
     */
    private final String mBackgroundColor;
    /**
     * A primitive, so an absent textColorLight field reads as false rather than null.
     */
    private final boolean mTextColorLight;
    private final Appearance mAppearance;

    private PageWidgetTeaserItem(Builder builder) {
        super(builder, Type.TEASER);
        mImage = builder.mImage;
        mButtonText = builder.mButtonText;
        mButtonUrl = builder.mButtonUrl;
        mBackgroundColor = builder.mBackgroundColor;
        mTextColorLight = builder.mTextColorLight;
        mAppearance = builder.mAppearance;
    }

    @JsonProperty("image")
    public Image getImage() {
        return mImage;
    }

    @JsonProperty("buttonText")
    public String getButtonText() {
        return mButtonText;
    }

    @JsonProperty("buttonUrl")
    public String getButtonUrl() {
        return mButtonUrl;
    }

    @JsonProperty("backgroundColor")
    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    @JsonProperty("textColorLight")
    public boolean isTextColorLight() {
        return mTextColorLight;
    }

    @JsonProperty("appearance")
    public Appearance getAppearance() {
        return mAppearance;
    }

    @Override
    public void apply(PageWidgetItemAction action) {
        action.handle(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends BaseBuilder<Builder, PageWidgetTeaserItem> {

        private Image mImage;
        private String mButtonText;
        private String mButtonUrl;
        private String mBackgroundColor;
        private boolean mTextColorLight;
        private Appearance mAppearance;

        @JsonProperty("image")
        public Builder image(Image value) {
            mImage = value;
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

        @JsonProperty("backgroundColor")
        public Builder backgroundColor(String value) {
            mBackgroundColor = value;
            return this;
        }

        @JsonProperty("textColorLight")
        public Builder isTextColorLight(boolean value) {
            mTextColorLight = value;
            return this;
        }

        @JsonProperty("appearance")
        public Builder appearance(Appearance value) {
            mAppearance = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public PageWidgetTeaserItem build() {
            return new PageWidgetTeaserItem(this);
        }
    }

    /**
     * The JSON values this widget accepts for "appearance"; each constant also keeps its raw text
     * for from().
     */
    public enum Appearance {
        @JsonProperty("left")
        LEFT("left"),

        @JsonProperty("right")
        RIGHT("right");

        public final String mRawValue;

        Appearance(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Exact match against "left" or "right"; "Left", any other text or null gives null.
         */
        public static Appearance from(String rawValue) {
            for (Appearance value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }
}
