/*
 * Query over the CHALLENGES repository. Its state comes wholly from RepositoryQuery.Builder, and
 * this class adds only the repository type and the dispatch to the action.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class ChallengesRepositoryQuery extends RepositoryQuery {

    private ChallengesRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.CHALLENGES;
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        // Double dispatch: the action's handle overload that takes a challenges query runs, chosen
        // by the static type of this.
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder extends RepositoryQuery.Builder<ChallengesRepositoryQuery, Builder> {

        Builder() {
        }

        Builder(ChallengesRepositoryQuery query) {
            super(query);
        }

        @Override
        public ChallengesRepositoryQuery build() {
            return new ChallengesRepositoryQuery(this);
        }
    }
}
