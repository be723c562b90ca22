/*
 * Builds queries for the literature that belongs to a user or an organisation. The no-argument
 * Builder presets the literature type through the ContentQuery.Builder constructor, and build
 * hands the builder to the private constructor. newBlockQuery starts from a builder made from this
 * query, then sets only the count and start index, so a pager can ask for further blocks of the
 * same query.
 */
package com.zendelix.sdk.api.community;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * Literature of a user or an organisation.
 */
public class LiteratureContentQuery extends ContentQuery {

    private LiteratureContentQuery(final Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public LiteratureContentQuery newBlockQuery(final int count, final int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends ContentQuery.Builder<Builder, LiteratureContentQuery> {

        public Builder() {
            super(OoiType.LITERATURE);
        }

        /**
         * Starts from an existing query; newBuilder and so newBlockQuery depend on this
         * constructor.
         */
        public Builder(final LiteratureContentQuery query) {
            super(query);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public LiteratureContentQuery build() {
            return new LiteratureContentQuery(this);
        }
    }
}
