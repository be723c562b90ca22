/*
 * Builds paged queries for the basket ids of one owner. The content type is fixed to BASKET, and
 * the owner id, owner type and paging parameters come from ContentQuery.
 */
package com.zendelix.sdk.api.community;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * Lists (baskets) of a user or an organisation.
 */
public class BasketsContentQuery extends ContentQuery {

    private BasketsContentQuery(final Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public BasketsContentQuery newBlockQuery(final int count, final int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends ContentQuery.Builder<Builder, BasketsContentQuery> {

        /**
         * The type parameter is set only here. A builder made from an existing query through the
         * other constructor keeps that query's type and owner instead.
         */
        public Builder() {
            super(OoiType.BASKET);
        }

        public Builder(final BasketsContentQuery query) {
            super(query);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public BasketsContentQuery build() {
            return new BasketsContentQuery(this);
        }
    }
}
