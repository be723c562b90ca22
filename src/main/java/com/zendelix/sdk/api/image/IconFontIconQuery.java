package com.zendelix.sdk.api.image;

import com.zendelix.sdk.api.GetQuery;

import java.util.Locale;

/**
 * Parameters of an icon-font icon image ({@code platform/iconfont}): the icon's name, its colour
 * and the screen density it is drawn for.
 */
public class IconFontIconQuery
        extends GetQuery {

    public enum ParameterName {
        NAME("name"),
        COLOR("color"),
        DENSITY("density");

        public final String mRawValue;

        ParameterName(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private IconFontIconQuery(Builder builder) {
        super(builder);
    }

    public String getName() {
        return getStringValue(ParameterName.NAME.mRawValue);
    }

    public String getColor() {
        return getStringValue(ParameterName.COLOR.mRawValue);
    }

    public String getDensityString() {
        return getStringValue(ParameterName.DENSITY.mRawValue);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder
            extends GetQueryBuilder<Builder, IconFontIconQuery> {

        public Builder() {
        }

        public Builder(IconFontIconQuery query) {
            super(query);
        }

        public Builder name(String name) {
            return set(ParameterName.NAME.mRawValue, name);
        }

        /**
         * The colour as hex RGB without '#', e.g. "1a2b3c"; the alpha channel is dropped.
         */
        public Builder color(int color) {
            return color(String.format(Locale.ENGLISH, "%06x", color & 0xFFFFFF));
        }

        /**
         * The colour as given; a leading '#' is dropped.
         */
        public Builder color(String color) {
            return set(ParameterName.COLOR.mRawValue, (color != null && color.startsWith("#")) ? color.substring(1) : color);
        }

        /**
         * The density name, e.g. "xhdpi".
         */
        public Builder densityString(String density) {
            return set(ParameterName.DENSITY.mRawValue, density);
        }

        @Override
        public IconFontIconQuery build() {
            return new IconFontIconQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
