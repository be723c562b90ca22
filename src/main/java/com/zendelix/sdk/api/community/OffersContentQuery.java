/*
 * Builds queries for the offers of a user or an organisation. The no-argument Builder presets the
 * offer type through the ContentQuery.Builder constructor, and build hands it to the private
 * constructor. newBlockQuery derives a block query from this one through newBuilder, setting only
 * count and start index.
 */
package com.zendelix.sdk.api.community;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * Offers of a user or an organisation.
 */
public class OffersContentQuery extends ContentQuery {

    private OffersContentQuery(final Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public OffersContentQuery newBlockQuery(final int count, final int startIndex) {
        // The receiver is not changed; a new query is built for each block.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends ContentQuery.Builder<Builder, OffersContentQuery> {

        public Builder() {
            super(OoiType.OFFER);
        }

        public Builder(final OffersContentQuery query) {
            super(query);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public OffersContentQuery build() {
            return new OffersContentQuery(this);
        }
    }
}
