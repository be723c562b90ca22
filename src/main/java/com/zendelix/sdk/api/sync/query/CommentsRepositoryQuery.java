/*
 * Query over the COMMENTS repository, a thin subclass that fixes the repository type and lets
 * RepositoryQuery hold every filter, paging and sync-state field.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class CommentsRepositoryQuery extends RepositoryQuery {

    private CommentsRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.COMMENTS;
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder extends RepositoryQuery.Builder<CommentsRepositoryQuery, Builder> {

        Builder() {
        }

        Builder(CommentsRepositoryQuery query) {
            // Starts from all the fields of an existing query, so a derived query keeps its
            // filters, parent id and sync states.
            super(query);
        }

        @Override
        public CommentsRepositoryQuery build() {
            return new CommentsRepositoryQuery(this);
        }
    }
}
