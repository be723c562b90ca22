/*
 * Holds only the Parameter.Type that tells whether a filter setting's query parameter takes one
 * value or a list. It is read from JSON through its Builder, and newBuilder() gives edited copies.
 */
package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * How a filter setting's values go into the query.
 */
@JsonDeserialize(builder = Filter.Builder.class)
public class Filter {

    /**
     * May be null: Filter has no isValid(), and FilterSetting only checks that the Filter itself
     * is present.
     */
    private final Parameter.Type mType;

    private Filter(Builder builder) {
        mType = builder.mType;
    }

    @JsonProperty("type")
    public Parameter.Type getType() {
        return mType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private Parameter.Type mType;

        public Builder() {
        }

        public Builder(Filter value) {
            mType = value.mType;
        }

        @JsonProperty("type")
        public Builder type(Parameter.Type value) {
            mType = value;
            return this;
        }

        public Filter build() {
            return new Filter(this);
        }
    }
}
