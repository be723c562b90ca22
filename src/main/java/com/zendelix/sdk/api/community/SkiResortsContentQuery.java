/*
 * Builds queries for the ski resorts of a user or an organisation. The no-argument Builder presets
 * the ski resort type through the ContentQuery.Builder constructor, and build hands the builder to
 * the private constructor. newBlockQuery derives a block query from this one through newBuilder,
 * changing only count and start index.
 */
package com.zendelix.sdk.api.community;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * Ski resorts of a user or an organisation.
 */
public class SkiResortsContentQuery extends ContentQuery {

    private SkiResortsContentQuery(final Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public SkiResortsContentQuery newBlockQuery(final int count, final int startIndex) {
        // Builds a new query for the block, leaving this query as it was.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends ContentQuery.Builder<Builder, SkiResortsContentQuery> {

        public Builder() {
            super(OoiType.SKIRESORT);
        }

        public Builder(final SkiResortsContentQuery query) {
            super(query);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public SkiResortsContentQuery build() {
            return new SkiResortsContentQuery(this);
        }
    }
}
