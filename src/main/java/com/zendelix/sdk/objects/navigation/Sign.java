/*
 * Describes the sign of an announcement: a main code, a fallback code and a text. Sign is built
 * through its Builder, which Jackson also uses to read the JSON keys code, alternateCode and text,
 * and newBuilder copies all three so one can be changed. Code lists the sign kinds with the raw
 * strings of the route data; Jackson reads and writes them by their @JsonProperty names, and from
 * looks them up by hand.
 */
package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The sign of a navigation announcement, e.g. turn left.
 */
@JsonDeserialize(builder = Sign.Builder.class)
public class Sign {

    private final Code mCode;
    /**
     * Has the same type as mCode, but the builder sets the two independently, so they may be
     * equal, differ, or either be null.
     */
    private final Code mAlternateCode;
    private final String mText;

    /**
     * No field is checked: any of the three may be null, code included, so readers of getCode must
     * handle a missing sign.
     */
    private Sign(Builder builder) {
        mCode = builder.mCode;
        mAlternateCode = builder.mAlternateCode;
        mText = builder.mText;
    }

    @JsonProperty("code")
    public Code getCode() {
        return mCode;
    }

    /**
     * A sign to show where the first is not available.
     */
    @JsonProperty("alternateCode")
    public Code getAlternateCode() {
        return mAlternateCode;
    }

    @JsonProperty("text")
    public String getText() {
        return mText;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Code mCode;
        private Code mAlternateCode;
        private String mText;

        public Builder() {
        }

        /**
         * Copies all three fields, so sign.newBuilder().text(t).build() keeps the code and
         * alternate code of sign and swaps only the text.
         */
        public Builder(Sign value) {
            mCode = value.mCode;
            mAlternateCode = value.mAlternateCode;
            mText = value.mText;
        }

        @JsonProperty("code")
        public Builder code(Code value) {
            mCode = value;
            return this;
        }

        @JsonProperty("alternateCode")
        public Builder alternateCode(Code value) {
            mAlternateCode = value;
            return this;
        }

        @JsonProperty("text")
        public Builder text(String value) {
            mText = value;
            return this;
        }

        /**
         * Each call creates a new immutable Sign, so one builder can produce several signs that
         * differ only in the setter calls made in between.
         */
        public Sign build() {
            return new Sign(this);
        }
    }

    /**
     * The kind of sign; the raw value is the code in the route data, e.g. "left_90".
     */
    public enum Code {
        @JsonProperty("start")
        START("start"),

        @JsonProperty("finish")
        FINISH("finish"),

        @JsonProperty("follow")
        FOLLOW("follow"),

        @JsonProperty("straight_ahead")
        STRAIGHT_AHEAD("straight_ahead"),

        /**
         * Plain turns come with the suffixes 45, 90 and 135 on each side; the roundabout kinds
         * further down run from 45 to 315 in steps of 45.
         */
        @JsonProperty("left_45")
        LEFT_45("left_45"),

        @JsonProperty("left_90")
        LEFT_90("left_90"),

        @JsonProperty("left_135")
        LEFT_135("left_135"),

        @JsonProperty("right_45")
        RIGHT_45("right_45"),

        @JsonProperty("right_90")
        RIGHT_90("right_90"),

        @JsonProperty("right_135")
        RIGHT_135("right_135"),

        @JsonProperty("turnaround")
        TURNAROUND("turnaround"),

        @JsonProperty("bridge")
        BRIDGE("bridge"),

        @JsonProperty("tunnel")
        TUNNEL("tunnel"),

        @JsonProperty("via_ferrata")
        VIA_FERRATA("via_ferrata"),

        @JsonProperty("ferry")
        FERRY("ferry"),

        @JsonProperty("keep_left")
        KEEP_LEFT("keep_left"),

        @JsonProperty("keep_right")
        KEEP_RIGHT("keep_right"),

        @JsonProperty("follow_keep_left")
        FOLLOW_KEEP_LEFT("follow_keep_left"),

        @JsonProperty("follow_keep_right")
        FOLLOW_KEEP_RIGHT("follow_keep_right"),

        @JsonProperty("street_crossing")
        STREET_CROSSING("street_crossing"),

        @JsonProperty("roundabout_enter")
        ROUNDABOUT_ENTER("roundabout_enter"),

        @JsonProperty("roundabout_in")
        ROUNDABOUT_IN("roundabout_in"),

        @JsonProperty("roundabout_exit")
        ROUNDABOUT_EXIT("roundabout_exit"),

        @JsonProperty("roundabout_left_45")
        ROUNDABOUT_LEFT_45("roundabout_left_45"),

        @JsonProperty("roundabout_left_90")
        ROUNDABOUT_LEFT_90("roundabout_left_90"),

        @JsonProperty("roundabout_left_135")
        ROUNDABOUT_LEFT_135("roundabout_left_135"),

        @JsonProperty("roundabout_left_180")
        ROUNDABOUT_LEFT_180("roundabout_left_180"),

        @JsonProperty("roundabout_left_225")
        ROUNDABOUT_LEFT_225("roundabout_left_225"),

        @JsonProperty("roundabout_left_270")
        ROUNDABOUT_LEFT_270("roundabout_left_270"),

        @JsonProperty("roundabout_left_315")
        ROUNDABOUT_LEFT_315("roundabout_left_315"),

        @JsonProperty("roundabout_right_45")
        ROUNDABOUT_RIGHT_45("roundabout_right_45"),

        @JsonProperty("roundabout_right_90")
        ROUNDABOUT_RIGHT_90("roundabout_right_90"),

        @JsonProperty("roundabout_right_135")
        ROUNDABOUT_RIGHT_135("roundabout_right_135"),

        @JsonProperty("roundabout_right_180")
        ROUNDABOUT_RIGHT_180("roundabout_right_180"),

        @JsonProperty("roundabout_right_225")
        ROUNDABOUT_RIGHT_225("roundabout_right_225"),

        @JsonProperty("roundabout_right_270")
        ROUNDABOUT_RIGHT_270("roundabout_right_270"),

        @JsonProperty("roundabout_right_315")
        ROUNDABOUT_RIGHT_315("roundabout_right_315");

        public final String mRawValue;

        Code(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Walks values() in order and returns the first exact, case-sensitive match. For example,
         * from("roundabout_right_180") gives ROUNDABOUT_RIGHT_180, while "Left_90", an unlisted
         * code or null gives null.
         */
        public static Code from(String rawValue) {
            for (Code value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            // Returns null instead of throwing, so callers can tell an unmatched string apart only
            // by a null check.
            return null;
        }
    }
}
