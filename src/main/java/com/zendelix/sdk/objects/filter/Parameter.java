/*
 * One query parameter a FilterSuggestion sets: its name, whether it takes one or several values,
 * the value itself, and whether it excludes instead of selects. Jackson builds it through the
 * Builder from the "name", "type", "value" and "invert" keys, and newBuilder() copies an instance
 * into a fresh Builder for edited copies. Filter uses the nested Type enum as well.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * One query parameter of a filter suggestion.
 */
@JsonDeserialize(builder = Parameter.Builder.class)
public class Parameter implements Validatable {

    private final String mName;
    private final Type mType;
    /**
     * A single string for both types; nothing here splits it into a list for MULTI_VALUE.
     */
    private final String mValue;
    /**
     * Primitive, so a missing "invert" key means the value selects.
     */
    private final boolean mInvert;

    private Parameter(Builder builder) {
        mName = builder.mName;
        mType = builder.mType;
        mValue = builder.mValue;
        mInvert = builder.mInvert;
    }

    /**
     * The query parameter name.
     */
    @JsonProperty("name")
    public String getName() {
        return mName;
    }

    @JsonProperty("type")
    public Type getType() {
        return mType;
    }

    @JsonProperty("value")
    public String getValue() {
        return mValue;
    }

    /**
     * True when the value excludes instead of selects.
     */
    @JsonProperty("invert")
    public boolean isInvert() {
        return mInvert;
    }

    /**
     * Name and type are required. A null value passes, and invert has no null state to check.
     */
    @Override
    @JsonIgnore
    public boolean isValid() {
        return mName != null && mType != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mName;
        private Type mType;
        private String mValue;
        private boolean mInvert;

        public Builder() {
        }

        public Builder(Parameter value) {
            mName = value.mName;
            mType = value.mType;
            mValue = value.mValue;
            mInvert = value.mInvert;
        }

        @JsonProperty("name")
        public Builder name(String value) {
            mName = value;
            return this;
        }

        @JsonProperty("type")
        public Builder type(Type value) {
            mType = value;
            return this;
        }

        @JsonProperty("value")
        public Builder value(String value) {
            mValue = value;
            return this;
        }

        /**
         * The setter keeps the getter's isInvert name; its JSON key is still "invert".
         */
        @JsonProperty("invert")
        public Builder isInvert(boolean value) {
            mInvert = value;
            return this;
        }

        public Parameter build() {
            return new Parameter(this);
        }
    }

    /**
     * Whether the parameter takes one value or a list of values.
     */
    public enum Type {
        @JsonProperty("singleValue")
        SINGLE_VALUE("singleValue"),

        @JsonProperty("multiValue")
        MULTI_VALUE("multiValue");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Matches exact raw strings, for example "singleValue" gives SINGLE_VALUE. Any other
         * string or null gives null rather than an exception, so callers must handle null.
         */
        public static Type from(String rawValue) {
            for (Type value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }
}
