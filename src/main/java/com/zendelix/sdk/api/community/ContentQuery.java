package com.zendelix.sdk.api.community;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.paging.IdBlockQuery;

/**
 * Query for the content of one owner (a user or an organisation), of one content type. It is sent
 * as {@code {ownerType}/{id}/content?type=...&count=...&startIndex=...}.
 */
public abstract class ContentQuery extends GetQuery implements IdBlockQuery<ContentQuery> {

    public enum ParameterName {

        TYPE("type"),
        COUNT("count"),
        START_INDEX("startIndex");

        public final String mRawValue;

        ParameterName(final String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final String mId;
    private final OoiType mOwnerType;
    private final OoiType mType;

    protected ContentQuery(final Builder<?, ?> builder) {
        super(builder);

        mId = builder.mId;
        mOwnerType = builder.mOwnerType;
        mType = builder.mType;

        if (mId == null) {
            throw new IllegalArgumentException("id cannot be null");
        }
    }

    /**
     * The id of the owner (user or organisation).
     */
    public String getId() {
        return mId;
    }

    /**
     * {@link OoiType#USER} or {@link OoiType#ORGANIZATION}.
     */
    public OoiType getOwnerType() {
        return mOwnerType;
    }

    /**
     * The type of the content that is listed.
     */
    public OoiType getType() {
        return mType;
    }

    @Override
    public int getCount() {
        return getIntValue(ParameterName.COUNT.mRawValue);
    }

    public int getStartIndex() {
        return getIntValue(ParameterName.START_INDEX.mRawValue);
    }

    @Override
    public abstract ContentQuery newBlockQuery(int count, int startIndex);

    @Override
    public abstract Builder<?, ? extends ContentQuery> newBuilder();

    public abstract static class Builder<B extends Builder<B, Q>, Q extends ContentQuery> extends GetQueryBuilder<B, Q> {

        private String mId;
        private OoiType mOwnerType;
        private final OoiType mType;

        protected Builder(final OoiType type) {
            super();

            mType = type;
            mOwnerType = OoiType.USER;
            set(ParameterName.TYPE.mRawValue, type.mRawValue);
        }

        protected Builder(final ContentQuery query) {
            super(query);

            mId = query.mId;
            mOwnerType = query.mOwnerType;
            mType = query.mType;
        }

        /**
         * The owner id, keeping the owner type.
         */
        public B id(final String id) {
            mId = id;

            return self();
        }

        /**
         * Lists the content of the user with this id.
         */
        public B userId(final String userId) {
            mOwnerType = OoiType.USER;

            return id(userId);
        }

        /**
         * Lists the content of the organisation with this id.
         */
        public B organizationId(final String organizationId) {
            mOwnerType = OoiType.ORGANIZATION;

            return id(organizationId);
        }

        /**
         * The number of ids to get.
         */
        public B count(final int count) {
            return set(ParameterName.COUNT.mRawValue, count);
        }

        /**
         * The index of the first id to get.
         */
        public B startIndex(final int startIndex) {
            return set(ParameterName.START_INDEX.mRawValue, startIndex);
        }
    }
}
