/*
 * Query over the POIS repository. The RepositoryQuery constructor copies the shared fields, such
 * as the filter query and excluded ids, from the Builder.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class PoisRepositoryQuery extends RepositoryQuery {

    private PoisRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.POIS;
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // Dispatches to the action's handle overload for POIS queries, picked by the static type
        // of this.
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder extends RepositoryQuery.Builder<PoisRepositoryQuery, Builder> {

        Builder() {
        }

        Builder(PoisRepositoryQuery query) {
            super(query);
        }

        @Override
        public PoisRepositoryQuery build() {
            return new PoisRepositoryQuery(this);
        }
    }
}
