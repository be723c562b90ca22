/*
 * Query over the PURCHASES repository. RepositoryQuery keeps paging, sync states, parent id and
 * filters, and this class supplies the type and the concrete build.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class PurchasesRepositoryQuery extends RepositoryQuery {

    private PurchasesRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.PURCHASES;
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder extends RepositoryQuery.Builder<PurchasesRepositoryQuery, Builder> {

        Builder() {
        }

        Builder(PurchasesRepositoryQuery query) {
            // Used by newBuilder to copy every field of an existing query, so a block query can
            // change only the count and start index.
            super(query);
        }

        @Override
        public PurchasesRepositoryQuery build() {
            return new PurchasesRepositoryQuery(this);
        }
    }
}
