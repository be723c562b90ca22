/*
 * Query over the GASTRONOMIES repository. The repository type is fixed here, and all other fields
 * come from RepositoryQuery.Builder when build runs.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class GastronomiesRepositoryQuery extends RepositoryQuery {

    private GastronomiesRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.GASTRONOMIES;
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // Routes to the action's handle overload whose parameter best matches this class, picked
        // at compile time from the static type of this.
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder extends RepositoryQuery.Builder<GastronomiesRepositoryQuery, Builder> {

        Builder() {
        }

        Builder(GastronomiesRepositoryQuery query) {
            super(query);
        }

        @Override
        public GastronomiesRepositoryQuery build() {
            return new GastronomiesRepositoryQuery(this);
        }
    }
}
