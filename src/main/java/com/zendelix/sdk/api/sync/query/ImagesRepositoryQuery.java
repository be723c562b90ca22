/*
 * Query over the IMAGES repository. The constructor is private and takes the Builder, so build()
 * is the only way to get one.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

public class ImagesRepositoryQuery extends RepositoryQuery {

    private ImagesRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Repository.Type getType() {
        return Repository.Type.IMAGES;
    }

    @Override
    public void apply(RepositoryQueryAction action) {
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        // Returns a Builder copy of this query, on which newBlockQuery sets count and startIndex
        // to page through the images.
        return new Builder(this);
    }

    public static class Builder extends RepositoryQuery.Builder<ImagesRepositoryQuery, Builder> {

        Builder() {
        }

        Builder(ImagesRepositoryQuery query) {
            super(query);
        }

        @Override
        public ImagesRepositoryQuery build() {
            return new ImagesRepositoryQuery(this);
        }
    }
}
