/*
 * Builds paged queries for the comment ids of one user or organisation. The builder fixes the type
 * to COMMENT, and newBlockQuery reuses the owner for each further page.
 */
package com.zendelix.sdk.api.community;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * Comments of a user or an organisation.
 */
public class CommentsContentQuery extends ContentQuery {

    private CommentsContentQuery(final Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public CommentsContentQuery newBlockQuery(final int count, final int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends ContentQuery.Builder<Builder, CommentsContentQuery> {

        public Builder() {
            super(OoiType.COMMENT);
        }

        public Builder(final CommentsContentQuery query) {
            super(query);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public CommentsContentQuery build() {
            // The ContentQuery constructor throws IllegalArgumentException here if none of id,
            // userId or organizationId was called on this builder.
            return new CommentsContentQuery(this);
        }
    }
}
