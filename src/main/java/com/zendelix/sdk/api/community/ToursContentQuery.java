/*
 * Builds queries for the tours of a user or an organisation. The no-argument Builder presets the
 * tour type through the ContentQuery.Builder constructor, and build hands it to the private
 * constructor. newBlockQuery derives a block query from this one through newBuilder, setting only
 * count and start index.
 */
package com.zendelix.sdk.api.community;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * Tours of a user or an organisation.
 */
public class ToursContentQuery extends ContentQuery {

    private ToursContentQuery(final Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public ToursContentQuery newBlockQuery(final int count, final int startIndex) {
        // A new query per block; the receiver is not changed.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends ContentQuery.Builder<Builder, ToursContentQuery> {

        public Builder() {
            super(OoiType.TOUR);
        }

        public Builder(final ToursContentQuery query) {
            super(query);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public ToursContentQuery build() {
            return new ToursContentQuery(this);
        }
    }
}
