/*
 * Immutable region reference: an IdObject plus a title and a Type drawn from a fixed set of region
 * kinds. Jackson builds it through the Builder, whose title and type setters feed the private
 * constructor after IdObject takes its part. The nested Type enum maps each JSON string to a
 * constant in two ways: for Jackson through its annotations, and for code holding a raw string
 * through from().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * A region an ooi belongs to.
 */
@JsonDeserialize(builder = RelatedRegion.Builder.class)
public class RelatedRegion extends IdObject {

    private final String mTitle;
    private final Type mType;

    public String getTitle() {
        return mTitle;
    }

    public Type getType() {
        return mType;
    }

    private RelatedRegion(Builder builder) {
        // Has to come before the field assignments, because the superclass constructor must run
        // first.
        super(builder);
        mTitle = builder.mTitle;
        mType = builder.mType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends IdObject.BaseBuilder<Builder, RelatedRegion> {

        private String mTitle;
        private Type mType;

        public Builder() {
        }

        public Builder(RelatedRegion value) {
            super(value);
            mTitle = value.mTitle;
            mType = value.mType;
        }

        @JsonProperty("title")
        public Builder title(String value) {
            mTitle = value;
            return this;
        }

        @JsonProperty("type")
        public Builder type(Type value) {
            mType = value;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public RelatedRegion build() {
            return new RelatedRegion(this);
        }
    }

    /**
     * from() returns null for a string outside these five instead of throwing, so callers must
     * handle a null Type.
     */
    public enum Type {
        @JsonProperty("touristic")
        TOURISTIC("touristic"),

        @JsonProperty("administrative")
        ADMINISTRATIVE("administrative"),

        @JsonProperty("protectedarea")
        PROTECTEDAREA("protectedarea"),

        @JsonProperty("customarea")
        CUSTOMAREA("customarea"),

        @JsonProperty("destination")
        DESTINATION("destination");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Returns the constant whose raw value equals the given one, or null.
         */
        public static Type from(String rawValue) {
            // Linear scan over the five constants with a case-sensitive equals. from("customarea")
            // gives CUSTOMAREA, while "CustomArea" or null finds no match and falls through to
            // null.
            for (Type value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }
}
