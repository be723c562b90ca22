/*
 * Builds paged queries for the event ids of one user or organisation. The builder fixes the type
 * to EVENT, and each block query is derived from the current one.
 */
package com.zendelix.sdk.api.community;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * Events of a user or an organisation.
 */
public class EventsContentQuery extends ContentQuery {

    private EventsContentQuery(final Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public EventsContentQuery newBlockQuery(final int count, final int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends ContentQuery.Builder<Builder, EventsContentQuery> {

        public Builder() {
            super(OoiType.EVENT);
        }

        /**
         * newBuilder uses this constructor, so a copied builder starts with the same owner id,
         * owner type and parameters as the query.
         */
        public Builder(final EventsContentQuery query) {
            super(query);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public EventsContentQuery build() {
            return new EventsContentQuery(this);
        }
    }
}
