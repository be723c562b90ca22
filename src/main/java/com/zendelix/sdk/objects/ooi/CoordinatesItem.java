/*
 * Holds one formatted coordinate of an ooi as a type tag, a display title and a preformatted value
 * string, built through a nested Builder that Jackson uses for deserialization. The nested Type
 * enum ties each format to the JSON string it is read from, and from() maps a raw string back to a
 * constant. The value is kept as text; nothing here parses it or checks it against its type.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * One formatted coordinate of an ooi (decimal degrees, DMS, UTM, what3words...).
 */
@JsonDeserialize(builder = CoordinatesItem.Builder.class)
public class CoordinatesItem {

    private final Type mType;
    private final String mTitle;
    private final String mValue;

    public Type getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Copies the builder's three fields; any field that was not set stays null.
     */
    private CoordinatesItem(Builder builder) {
        mType = builder.mType;
        mTitle = builder.mTitle;
        mValue = builder.mValue;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Type mType;
        private String mTitle;
        private String mValue;

        public Builder() {
        }

        public Builder(CoordinatesItem value) {
            mType = value.mType;
            mTitle = value.mTitle;
            mValue = value.mValue;
        }

        @JsonProperty("type")
        public Builder type(Type value) {
            mType = value;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("value")
        public Builder value(String value) {
            mValue = value;
            return this;
        }

        public CoordinatesItem build() {
            return new CoordinatesItem(this);
        }
    }

    public enum Type {
        @JsonProperty("dd")
        DD("dd"),

        @JsonProperty("dms")
        DMS("dms"),

        @JsonProperty("utm")
        UTM("utm"),

        @JsonProperty("w3w")
        W3W("w3w"),

        @JsonProperty("swissgrid")
        SWISSGRID("swissgrid");

        /**
         * Public and final: the lowercase string the constant is read from and written as.
         */
        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Returns the constant whose raw value equals the given one, or null.
         */
        public static Type from(String rawValue) {
            // Linear, case-sensitive scan over all five constants. from("utm") returns UTM, while
            // from("UTM") and from(null) return null, because equals is called on the constant's
            // string and never on the argument.
            for (Type value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }
}
