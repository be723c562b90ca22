/*
 * Describes the icon of one forecast: a Code naming the picture and an optional background color
 * string. Jackson builds it through the nested Builder and maps the code through the JsonProperty
 * names of the Code constants, and Code.from gives the same lookup for code that holds a raw
 * string. The value is immutable, so changes go through newBuilder and build.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The icon of a forecast.
 */
@JsonDeserialize(builder = Icon.Builder.class)
public class Icon {

    /**
     * Null when the JSON has no "code" key; nothing checks it.
     */
    private final Code mCode;
    /**
     * Kept as the raw string sent by the server, not parsed into a color.
     */
    private final String mBackgroundColor;

    private Icon(Builder builder) {
        mCode = builder.mCode;
        mBackgroundColor = builder.mBackgroundColor;
    }

    @JsonProperty("code")
    public Code getCode() {
        return mCode;
    }

    /**
     * The color behind the icon, e.g. "#87ceeb".
     */
    @JsonProperty("backgroundColor")
    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Code mCode;
        private String mBackgroundColor;

        public Builder() {
        }

        /**
         * Copies both fields so that one can be replaced on a rebuilt copy.
         */
        public Builder(Icon value) {
            mCode = value.mCode;
            mBackgroundColor = value.mBackgroundColor;
        }

        @JsonProperty("code")
        public Builder code(Code value) {
            mCode = value;
            return this;
        }

        @JsonProperty("backgroundColor")
        public Builder backgroundColor(String value) {
            mBackgroundColor = value;
            return this;
        }

        public Icon build() {
            return new Icon(this);
        }
    }

    /**
     * The weather shown by the icon; the raw value is the icon's file name part. Night variants end in "Night".
     */
    public enum Code {
        /**
         * Each constant's JsonProperty name equals its raw value, so Jackson and from agree; a new
         * constant needs both set to the same string.
         */
        @JsonProperty("Sunny")
        SUNNY("Sunny"),

        /**
         * Throughout the list each day code is followed by its Night twin, whose raw value is the
         * day value with "Night" appended.
         */
        @JsonProperty("SunnyNight")
        SUNNY_NIGHT("SunnyNight"),

        /**
         * "SunBrightCloud" and "SunCloudyBright" differ in word order and spelling, and from needs
         * the exact string, so for example from("SunCloudBright") returns null.
         */
        @JsonProperty("SunBrightCloud")
        SUN_BRIGHT_CLOUD("SunBrightCloud"),

        @JsonProperty("SunBrightCloudNight")
        SUN_BRIGHT_CLOUD_NIGHT("SunBrightCloudNight"),

        @JsonProperty("SunCloudyBright")
        SUN_CLOUDY_BRIGHT("SunCloudyBright"),

        @JsonProperty("SunCloudyBrightNight")
        SUN_CLOUDY_BRIGHT_NIGHT("SunCloudyBrightNight"),

        @JsonProperty("CloudyBright")
        CLOUDY_BRIGHT("CloudyBright"),

        @JsonProperty("CloudyBrightNight")
        CLOUDY_BRIGHT_NIGHT("CloudyBrightNight"),

        /**
         * Codes from here through the SunCloudBrightSnow entries start with "SunCloudBright" and
         * add a precipitation word (Rain, Snow or RainSnow). Most also add Drizzle, Easy, Hard or
         * Thunder, but "SunCloudBrightRainSnow" has no suffix.
         */
        @JsonProperty("SunCloudBrightRainDrizzle")
        SUN_CLOUD_BRIGHT_RAIN_DRIZZLE("SunCloudBrightRainDrizzle"),

        @JsonProperty("SunCloudBrightRainDrizzleNight")
        SUN_CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT("SunCloudBrightRainDrizzleNight"),

        @JsonProperty("SunCloudBrightRainEasy")
        SUN_CLOUD_BRIGHT_RAIN_EASY("SunCloudBrightRainEasy"),

        @JsonProperty("SunCloudBrightRainEasyNight")
        SUN_CLOUD_BRIGHT_RAIN_EASY_NIGHT("SunCloudBrightRainEasyNight"),

        @JsonProperty("SunCloudBrightRainHard")
        SUN_CLOUD_BRIGHT_RAIN_HARD("SunCloudBrightRainHard"),

        @JsonProperty("SunCloudBrightRainHardNight")
        SUN_CLOUD_BRIGHT_RAIN_HARD_NIGHT("SunCloudBrightRainHardNight"),

        @JsonProperty("SunCloudBrightRainSnow")
        SUN_CLOUD_BRIGHT_RAIN_SNOW("SunCloudBrightRainSnow"),

        @JsonProperty("SunCloudBrightRainSnowNight")
        SUN_CLOUD_BRIGHT_RAIN_SNOW_NIGHT("SunCloudBrightRainSnowNight"),

        @JsonProperty("SunCloudBrightRainSnowEasy")
        SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY("SunCloudBrightRainSnowEasy"),

        @JsonProperty("SunCloudBrightRainSnowEasyNight")
        SUN_CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT("SunCloudBrightRainSnowEasyNight"),

        @JsonProperty("SunCloudBrightRainSnowThunder")
        SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER("SunCloudBrightRainSnowThunder"),

        @JsonProperty("SunCloudBrightRainSnowThunderNight")
        SUN_CLOUD_BRIGHT_RAIN_SNOW_THUNDER_NIGHT("SunCloudBrightRainSnowThunderNight"),

        @JsonProperty("SunCloudBrightRainThunder")
        SUN_CLOUD_BRIGHT_RAIN_THUNDER("SunCloudBrightRainThunder"),

        @JsonProperty("SunCloudBrightRainThunderNight")
        SUN_CLOUD_BRIGHT_RAIN_THUNDER_NIGHT("SunCloudBrightRainThunderNight"),

        @JsonProperty("SunCloudBrightSnowDrizzle")
        SUN_CLOUD_BRIGHT_SNOW_DRIZZLE("SunCloudBrightSnowDrizzle"),

        @JsonProperty("SunCloudBrightSnowDrizzleNight")
        SUN_CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT("SunCloudBrightSnowDrizzleNight"),

        @JsonProperty("SunCloudBrightSnowEasy")
        SUN_CLOUD_BRIGHT_SNOW_EASY("SunCloudBrightSnowEasy"),

        @JsonProperty("SunCloudBrightSnowEasyNight")
        SUN_CLOUD_BRIGHT_SNOW_EASY_NIGHT("SunCloudBrightSnowEasyNight"),

        @JsonProperty("SunCloudBrightSnowHard")
        SUN_CLOUD_BRIGHT_SNOW_HARD("SunCloudBrightSnowHard"),

        @JsonProperty("SunCloudBrightSnowHardNight")
        SUN_CLOUD_BRIGHT_SNOW_HARD_NIGHT("SunCloudBrightSnowHardNight"),

        @JsonProperty("SunCloudBrightSnowThunder")
        SUN_CLOUD_BRIGHT_SNOW_THUNDER("SunCloudBrightSnowThunder"),

        @JsonProperty("SunCloudBrightSnowThunderNight")
        SUN_CLOUD_BRIGHT_SNOW_THUNDER_NIGHT("SunCloudBrightSnowThunderNight"),

        /**
         * The CloudBright entries follow the sun group without the "Sun" prefix, but not every
         * combination exists. There is no CloudBrightRainSnow, CloudBrightRainThunder or
         * CloudBrightSnowThunder, so from returns null for those strings, while
         * CloudBrightRainSnowHard exists here with no sun counterpart.
         */
        @JsonProperty("CloudBrightRainDrizzle")
        CLOUD_BRIGHT_RAIN_DRIZZLE("CloudBrightRainDrizzle"),

        @JsonProperty("CloudBrightRainDrizzleNight")
        CLOUD_BRIGHT_RAIN_DRIZZLE_NIGHT("CloudBrightRainDrizzleNight"),

        @JsonProperty("CloudBrightRainEasy")
        CLOUD_BRIGHT_RAIN_EASY("CloudBrightRainEasy"),

        @JsonProperty("CloudBrightRainEasyNight")
        CLOUD_BRIGHT_RAIN_EASY_NIGHT("CloudBrightRainEasyNight"),

        @JsonProperty("CloudBrightRainHard")
        CLOUD_BRIGHT_RAIN_HARD("CloudBrightRainHard"),

        @JsonProperty("CloudBrightRainHardNight")
        CLOUD_BRIGHT_RAIN_HARD_NIGHT("CloudBrightRainHardNight"),

        @JsonProperty("CloudBrightRainSnowEasy")
        CLOUD_BRIGHT_RAIN_SNOW_EASY("CloudBrightRainSnowEasy"),

        @JsonProperty("CloudBrightRainSnowEasyNight")
        CLOUD_BRIGHT_RAIN_SNOW_EASY_NIGHT("CloudBrightRainSnowEasyNight"),

        @JsonProperty("CloudBrightRainSnowHard")
        CLOUD_BRIGHT_RAIN_SNOW_HARD("CloudBrightRainSnowHard"),

        @JsonProperty("CloudBrightRainSnowHardNight")
        CLOUD_BRIGHT_RAIN_SNOW_HARD_NIGHT("CloudBrightRainSnowHardNight"),

        @JsonProperty("CloudBrightSnowDrizzle")
        CLOUD_BRIGHT_SNOW_DRIZZLE("CloudBrightSnowDrizzle"),

        @JsonProperty("CloudBrightSnowDrizzleNight")
        CLOUD_BRIGHT_SNOW_DRIZZLE_NIGHT("CloudBrightSnowDrizzleNight"),

        @JsonProperty("CloudBrightSnowEasy")
        CLOUD_BRIGHT_SNOW_EASY("CloudBrightSnowEasy"),

        @JsonProperty("CloudBrightSnowEasyNight")
        CLOUD_BRIGHT_SNOW_EASY_NIGHT("CloudBrightSnowEasyNight"),

        @JsonProperty("CloudBrightSnowHard")
        CLOUD_BRIGHT_SNOW_HARD("CloudBrightSnowHard"),

        @JsonProperty("CloudBrightSnowHardNight")
        CLOUD_BRIGHT_SNOW_HARD_NIGHT("CloudBrightSnowHardNight"),

        /**
         * Thunder codes without sun start with "CloudThunder" and put the precipitation after it,
         * as in "CloudThunderRain" against "SunCloudBrightRainThunder".
         */
        @JsonProperty("CloudThunderRain")
        CLOUD_THUNDER_RAIN("CloudThunderRain"),

        @JsonProperty("CloudThunderRainNight")
        CLOUD_THUNDER_RAIN_NIGHT("CloudThunderRainNight"),

        @JsonProperty("CloudThunderRainSnow")
        CLOUD_THUNDER_RAIN_SNOW("CloudThunderRainSnow"),

        @JsonProperty("CloudThunderRainSnowNight")
        CLOUD_THUNDER_RAIN_SNOW_NIGHT("CloudThunderRainSnowNight"),

        @JsonProperty("CloudThunderSnow")
        CLOUD_THUNDER_SNOW("CloudThunderSnow"),

        @JsonProperty("CloudThunderSnowNight")
        CLOUD_THUNDER_SNOW_NIGHT("CloudThunderSnowNight");

        /**
         * Public and final; the exact string used in JSON and matched by from.
         */
        public final String mRawValue;

        Code(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Linear, case-sensitive search over all constants. For example, from("SunnyNight")
         * returns SUNNY_NIGHT, while from("sunny") and from(null) return null, which callers must
         * handle.
         */
        public static Code from(String rawValue) {
            for (Code value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            // Reached when nothing matched; no default icon is chosen here.
            return null;
        }
    }
}
