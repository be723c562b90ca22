/*
 * Builds queries for the points of interest of a user or an organisation. The no-argument Builder
 * presets the point-of-interest type through the ContentQuery.Builder constructor, and build hands
 * it to the private constructor. newBlockQuery derives each block query from this one through
 * newBuilder, setting only count and start index.
 */
package com.zendelix.sdk.api.community;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * Points of interest of a user or an organisation.
 */
public class PoisContentQuery extends ContentQuery {

    private PoisContentQuery(final Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public PoisContentQuery newBlockQuery(final int count, final int startIndex) {
        // A fresh query per block; this one stays unchanged.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends ContentQuery.Builder<Builder, PoisContentQuery> {

        public Builder() {
            super(OoiType.POI);
        }

        public Builder(final PoisContentQuery query) {
            super(query);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public PoisContentQuery build() {
            return new PoisContentQuery(this);
        }
    }
}
