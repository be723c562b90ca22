/*
 * Defines a query over tracks that has no fields beyond the shared ones, reports TRACKS as its
 * type and is built and copied through its nested Builder.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class TracksRepositoryQuery extends RepositoryQuery {

    private TracksRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.TRACKS;
    }

    /**
     * The static type of this selects the handle overload for track queries.
     */
    @Override
    public void apply(RepositoryQueryAction action) {
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder extends RepositoryQuery.Builder<TracksRepositoryQuery, Builder> {

        Builder() {
        }

        /**
         * Seeds the builder with an existing query's shared settings, which newBuilder uses to
         * derive a modified copy.
         */
        Builder(TracksRepositoryQuery query) {
            super(query);
        }

        @Override
        public TracksRepositoryQuery build() {
            return new TracksRepositoryQuery(this);
        }
    }
}
