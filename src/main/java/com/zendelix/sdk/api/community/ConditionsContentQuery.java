/*
 * Builds paged queries for the condition ids of one owner. The builder fixes the type to
 * CONDITION, and ContentQuery turns the owner, count and startIndex into the request.
 */
package com.zendelix.sdk.api.community;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * Conditions of a user or an organisation.
 */
public class ConditionsContentQuery extends ContentQuery {

    private ConditionsContentQuery(final Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public ConditionsContentQuery newBlockQuery(final int count, final int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends ContentQuery.Builder<Builder, ConditionsContentQuery> {

        public Builder() {
            // The owner type starts as USER, so organizationId has to be called to list an
            // organisation's conditions; id alone keeps the current owner type.
            super(OoiType.CONDITION);
        }

        public Builder(final ConditionsContentQuery query) {
            super(query);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public ConditionsContentQuery build() {
            return new ConditionsContentQuery(this);
        }
    }
}
