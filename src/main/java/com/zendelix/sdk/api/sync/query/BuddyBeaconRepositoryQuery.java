/*
 * Query over the BUDDY_BEACON repository, built through the shared generic Builder. Each setter
 * returns this class's own Builder, and build yields this concrete query.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class BuddyBeaconRepositoryQuery extends RepositoryQuery {

    private BuddyBeaconRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.BUDDY_BEACON;
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder extends RepositoryQuery.Builder<BuddyBeaconRepositoryQuery, Builder> {

        Builder() {
        }

        Builder(BuddyBeaconRepositoryQuery query) {
            super(query);
        }

        @Override
        public BuddyBeaconRepositoryQuery build() {
            return new BuddyBeaconRepositoryQuery(this);
        }
    }
}
