/*
 * Builds queries for the lodgings of a user or an organisation. The no-argument Builder presets
 * the lodging type through the ContentQuery.Builder constructor, and build hands the builder to
 * the private constructor. newBlockQuery goes through newBuilder, so only count and start index
 * are changed on the copy, which keeps one query's settings across blocks.
 */
package com.zendelix.sdk.api.community;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * Lodgings of a user or an organisation.
 */
public class LodgingsContentQuery extends ContentQuery {

    private LodgingsContentQuery(final Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public LodgingsContentQuery newBlockQuery(final int count, final int startIndex) {
        // For count 20 and startIndex 40, the result differs from this query only in those two
        // builder values.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends ContentQuery.Builder<Builder, LodgingsContentQuery> {

        public Builder() {
            super(OoiType.LODGING);
        }

        public Builder(final LodgingsContentQuery query) {
            super(query);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public LodgingsContentQuery build() {
            return new LodgingsContentQuery(this);
        }
    }
}
