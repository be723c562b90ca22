/*
 * Query over the MY_MAP repository. The generic Builder's self type lets chained setters keep
 * returning this Builder, so build() gives this class without a cast.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class MyMapRepositoryQuery extends RepositoryQuery {

    private MyMapRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.MY_MAP;
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // Lets the action handle this query through its overload for this class, resolved from the
        // static type of this.
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder extends RepositoryQuery.Builder<MyMapRepositoryQuery, Builder> {

        Builder() {
        }

        Builder(MyMapRepositoryQuery query) {
            super(query);
        }

        @Override
        public MyMapRepositoryQuery build() {
            return new MyMapRepositoryQuery(this);
        }
    }
}
