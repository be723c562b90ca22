/*
 * Query over the FACILITIES repository. Callers start from builder(), which leaves count at -1
 * (all objects) and backend ids on, then set fields and call build.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class FacilitiesRepositoryQuery extends RepositoryQuery {

    private FacilitiesRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.FACILITIES;
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        // Returns a builder prefilled with this query's fields, so a changed copy can be made
        // without touching this query, whose fields are final.
        return new Builder(this);
    }

    public static class Builder extends RepositoryQuery.Builder<FacilitiesRepositoryQuery, Builder> {

        Builder() {
        }

        Builder(FacilitiesRepositoryQuery query) {
            super(query);
        }

        @Override
        public FacilitiesRepositoryQuery build() {
            return new FacilitiesRepositoryQuery(this);
        }
    }
}
