/*
 * Query over the BASKETS repository. RepositoryQuery keeps all the filter, paging and sync-state
 * fields, so this class only names the type and builds itself.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class BasketsRepositoryQuery extends RepositoryQuery {

    private BasketsRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.BASKETS;
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // The static type of this selects the action's handle overload for basket queries when the
        // code is compiled.
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        // Copies every field of this query into a new builder, which newBlockQuery uses to change
        // only the count and start index.
        return new Builder(this);
    }

    public static class Builder extends RepositoryQuery.Builder<BasketsRepositoryQuery, Builder> {

        Builder() {
        }

        Builder(BasketsRepositoryQuery query) {
            super(query);
        }

        @Override
        public BasketsRepositoryQuery build() {
            return new BasketsRepositoryQuery(this);
        }
    }
}
