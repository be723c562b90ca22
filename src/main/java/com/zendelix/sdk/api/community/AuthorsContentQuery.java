/*
 * Builds paged queries for the user ids that are authors for one user or organisation. The
 * builder's no-argument constructor fixes the content type to USER; the owner, count and start
 * index are handled by ContentQuery.
 */
package com.zendelix.sdk.api.community;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * Authors (users) of a user or an organisation.
 */
public class AuthorsContentQuery extends ContentQuery {

    private AuthorsContentQuery(final Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public AuthorsContentQuery newBlockQuery(final int count, final int startIndex) {
        // The owner carries over through newBuilder and only the block changes, for example count
        // 20 and startIndex 40 for the third page of 20.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends ContentQuery.Builder<Builder, AuthorsContentQuery> {

        public Builder() {
            super(OoiType.USER);
        }

        public Builder(final AuthorsContentQuery query) {
            super(query);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public AuthorsContentQuery build() {
            return new AuthorsContentQuery(this);
        }
    }
}
