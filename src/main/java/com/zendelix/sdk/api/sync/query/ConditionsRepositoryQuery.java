/*
 * Query over the CONDITIONS repository. The constructor is private, so instances come only from
 * builder() or newBuilder() followed by build().
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class ConditionsRepositoryQuery extends RepositoryQuery {

    private ConditionsRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.CONDITIONS;
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // Calls the handle overload for conditions queries, which is resolved from the static type
        // of this at compile time.
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder extends RepositoryQuery.Builder<ConditionsRepositoryQuery, Builder> {

        Builder() {
        }

        Builder(ConditionsRepositoryQuery query) {
            super(query);
        }

        @Override
        public ConditionsRepositoryQuery build() {
            return new ConditionsRepositoryQuery(this);
        }
    }
}
