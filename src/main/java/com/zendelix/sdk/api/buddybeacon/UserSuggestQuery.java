package com.zendelix.sdk.api.buddybeacon;

import com.zendelix.sdk.api.GetQuery;

/**
 * Type-ahead query for community users, sent as {@code community/user/suggest?query=...}.
 */
public class UserSuggestQuery extends GetQuery {

    public enum ParameterName {

        QUERY("query");

        public final String mRawValue;

        ParameterName(final String rawValue) {
            mRawValue = rawValue;
        }
    }

    private UserSuggestQuery(final Builder builder) {
        super(builder);
    }

    /**
     * The text typed so far, or null when none was set.
     */
    public String getQuery() {
        return getStringValue(ParameterName.QUERY.mRawValue);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends GetQueryBuilder<Builder, UserSuggestQuery> {

        public Builder() {
            super();
        }

        public Builder(final UserSuggestQuery query) {
            super(query);
        }

        @Override
        protected Builder self() {
            return this;
        }

        /**
         * The text to search users for (name or e-mail).
         */
        public Builder query(final String query) {
            return set(ParameterName.QUERY.mRawValue, query);
        }

        @Override
        public UserSuggestQuery build() {
            return new UserSuggestQuery(this);
        }
    }
}
