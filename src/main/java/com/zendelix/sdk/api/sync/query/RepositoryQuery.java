package com.zendelix.sdk.api.sync.query;

import androidx.annotation.NonNull;

import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.paging.IdBlockQuery;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A query over the objects of one repository: paging (a count of -1 means all), sync states
 * (deleted objects only when DELETED is asked for), excluded local ids, parent id, filters and
 * sorting of a {@link FilterQuery}.
 */
public abstract class RepositoryQuery implements IdBlockQuery<RepositoryQuery> {

    public final int mCount;
    public final int mStartIndex;
    public final Set<SyncObject.State> mSyncStates;
    public final Set<String> mExcludedIds;
    public final String mParentId;
    public final boolean mUseBackendIds;
    public final boolean mGenerateSuggestions;
    public final FilterQuery mFilterQuery;

    protected RepositoryQuery(@NonNull Builder<?, ?> builder) {
        mCount = builder.mCount;
        mStartIndex = builder.mStartIndex;
        mSyncStates = builder.mSyncStates;
        mExcludedIds = builder.mExcludedIds;
        mParentId = builder.mParentId;
        mUseBackendIds = builder.mUseBackendIds;
        mGenerateSuggestions = builder.mGenerateSuggestions;
        mFilterQuery = builder.mFilterQuery;
    }

    public abstract Repository.Type getType();

    /** Calls the handle overload of the action for the concrete query type. */
    public abstract void apply(RepositoryQueryAction action);

    public abstract Builder<?, ?> newBuilder();

    @Override
    public int getCount() {
        return mCount;
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    /** A copy of this query for one block of ids. */
    @Override
    public RepositoryQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @SuppressWarnings("unchecked")
    public abstract static class Builder<Q extends RepositoryQuery, B extends Builder<Q, B>> {

        int mCount = -1;
        int mStartIndex;
        Set<SyncObject.State> mSyncStates;
        Set<String> mExcludedIds;
        String mParentId;
        // A repository's ids as its objects carry them (the backend id once synced, the local id
        // before), which the pagers and the contents module match the loaded objects by
        boolean mUseBackendIds = true;
        boolean mGenerateSuggestions;
        FilterQuery mFilterQuery;

        protected Builder() {
        }

        protected Builder(RepositoryQuery query) {
            mCount = query.mCount;
            mStartIndex = query.mStartIndex;
            mSyncStates = query.mSyncStates;
            mExcludedIds = query.mExcludedIds;
            mParentId = query.mParentId;
            mUseBackendIds = query.mUseBackendIds;
            mGenerateSuggestions = query.mGenerateSuggestions;
            mFilterQuery = query.mFilterQuery;
        }

        public B count(int count) {
            mCount = count;
            return (B) this;
        }

        public B startIndex(int startIndex) {
            mStartIndex = startIndex;
            return (B) this;
        }

        public B syncStates(Collection<SyncObject.State> syncStates) {
            mSyncStates = syncStates != null ? new LinkedHashSet<>(syncStates) : null;
            return (B) this;
        }

        public B excludeIds(String... localIds) {
            return excludeIds(Arrays.asList(localIds));
        }

        public B excludeIds(Collection<String> localIds) {
            mExcludedIds = localIds != null ? new LinkedHashSet<>(localIds) : null;
            return (B) this;
        }

        public B parentId(String parentId) {
            mParentId = parentId;
            return (B) this;
        }

        public B useBackendIds(boolean useBackendIds) {
            mUseBackendIds = useBackendIds;
            return (B) this;
        }

        public B generateSuggestions(boolean generateSuggestions) {
            mGenerateSuggestions = generateSuggestions;
            return (B) this;
        }

        public B filterQuery(FilterQuery filterQuery) {
            mFilterQuery = filterQuery;
            return (B) this;
        }

        public abstract Q build();
    }
}
