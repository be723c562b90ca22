/*
 * Defines a query over starred baskets that adds no fields of its own and reports STARRED_BASKETS
 * as its type. Building, copying and visiting go through the shared RepositoryQuery builder and
 * the RepositoryQueryAction dispatch.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class StarredBasketsRepositoryQuery extends RepositoryQuery {

    /**
     * Private, so an instance can only come from Builder.build(), which passes the builder's
     * settings to the base constructor.
     */
    private StarredBasketsRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.STARRED_BASKETS;
    }

    /**
     * Passing this with its compile-time type lets handle resolve to the overload that accepts a
     * starred-basket query.
     */
    @Override
    public void apply(RepositoryQueryAction action) {
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder extends RepositoryQuery.Builder<StarredBasketsRepositoryQuery, Builder> {

        Builder() {
        }

        Builder(StarredBasketsRepositoryQuery query) {
            super(query);
        }

        @Override
        public StarredBasketsRepositoryQuery build() {
            return new StarredBasketsRepositoryQuery(this);
        }
    }
}
