/*
 * Builds queries for the stories of a user or an organisation. The no-argument Builder presets the
 * story type through the ContentQuery.Builder constructor, and build hands it to the private
 * constructor. newBlockQuery derives a block query from this one through newBuilder, setting only
 * count and start index.
 */
package com.zendelix.sdk.api.community;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * Stories of a user or an organisation.
 */
public class StoriesContentQuery extends ContentQuery {

    private StoriesContentQuery(final Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public StoriesContentQuery newBlockQuery(final int count, final int startIndex) {
        // This query is left unchanged; each block gets its own.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends ContentQuery.Builder<Builder, StoriesContentQuery> {

        public Builder() {
            super(OoiType.STORY);
        }

        public Builder(final StoriesContentQuery query) {
            super(query);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public StoriesContentQuery build() {
            return new StoriesContentQuery(this);
        }
    }
}
