/*
 * Builds paged queries for the hut ids of one owner. The builder fixes the type to HUT, and
 * ContentQuery supplies the owner and paging.
 */
package com.zendelix.sdk.api.community;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * Huts of a user or an organisation.
 */
public class HutsContentQuery extends ContentQuery {

    private HutsContentQuery(final Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public HutsContentQuery newBlockQuery(final int count, final int startIndex) {
        // Only count and startIndex are replaced; for example, count 10 and startIndex 30 asks for
        // the ids from index 30 to 39.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends ContentQuery.Builder<Builder, HutsContentQuery> {

        public Builder() {
            super(OoiType.HUT);
        }

        public Builder(final HutsContentQuery query) {
            super(query);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public HutsContentQuery build() {
            return new HutsContentQuery(this);
        }
    }
}
