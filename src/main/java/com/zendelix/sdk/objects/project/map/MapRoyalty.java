/*
 * Holds one royalty record, a server id plus a tile URL pattern, as an immutable value that
 * Jackson builds through the nested Builder, whose annotated setters name the JSON keys. The value
 * class has no setters, so code that changes a record calls newBuilder, sets the fields it needs
 * and builds a new instance.
 */
package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A royalty due when tiles of a paid map are stored offline.
 */
@JsonDeserialize(builder = MapRoyalty.Builder.class)
public class MapRoyalty implements Validatable {

    private final String mSrn;
    private final String mPattern;

    /**
     * Only the Builder can construct instances, and the fields are copied once here, so later
     * builder calls do not touch a record already built.
     */
    private MapRoyalty(Builder builder) {
        mSrn = builder.mSrn;
        mPattern = builder.mPattern;
    }

    /**
     * The id the server counts the royalty under.
     */
    @JsonProperty("srn")
    public String getSrn() {
        return mSrn;
    }

    /**
     * Regular expression matching the tile URLs the royalty is due for.
     */
    @JsonProperty("pattern")
    public String getPattern() {
        return mPattern;
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        // Only the id is required; a record with no pattern still counts as valid.
        return mSrn != null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private String mSrn;
        private String mPattern;

        public Builder() {
        }

        /**
         * Seeds a builder from an existing record so that single fields can be replaced on a copy.
         */
        public Builder(MapRoyalty value) {
            mSrn = value.mSrn;
            mPattern = value.mPattern;
        }

        @JsonProperty("srn")
        public Builder srn(String value) {
            mSrn = value;
            return this;
        }

        @JsonProperty("pattern")
        public Builder pattern(String value) {
            mPattern = value;
            return this;
        }

        public MapRoyalty build() {
            return new MapRoyalty(this);
        }
    }
}
