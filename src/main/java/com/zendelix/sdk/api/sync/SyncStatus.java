package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A status object for all sync related operations
 *
 */
public class SyncStatus {

    private final boolean mRunning;
    private final String mLastCompleteSyncTimestamp;
    private final Repository.Type mCurrentRepository;
    private final List<Repository.Type> mQueriedRepositories;
    private final List<Repository.Type> mDoneRepositories;
    private final Map<Repository.Type, List<String>> mUnsyncedObjectIds;
    private final SyncError mSyncError;

    /**
     * The copies taken below let a builder be reused or its lists changed after build() without
     * affecting this status, because only the outer lists and each map value list are copied.
     */
    private SyncStatus(@NonNull Builder builder) {
        mRunning = builder.mRunning;
        mLastCompleteSyncTimestamp = builder.mLastCompleteSyncTimestamp;
        mCurrentRepository = builder.mCurrentRepository;
        mQueriedRepositories = CollectionUtils.safeCopy(builder.mQueriedRepositories);
        mDoneRepositories = CollectionUtils.safeCopy(builder.mDoneRepositories);
        // The map is never null, even when the builder holds none, so getUnsyncedObjectIds() can
        // keep its never-null promise and the count loop below needs no null check.
        mUnsyncedObjectIds = new HashMap<>();
        if (builder.mUnsyncedObjectIds != null) {
            for (Map.Entry<Repository.Type, List<String>> entry : builder.mUnsyncedObjectIds.entrySet()) {
                // Each id list is copied on its own, so the map keys are shared but the lists are
                // not.
                mUnsyncedObjectIds.put(entry.getKey(), CollectionUtils.safeCopy(entry.getValue()));
            }
        }
        mSyncError = builder.mSyncError;
    }

    /**
     * @return true if a sync request is currently running
     */
    public boolean isRunning() {
        return mRunning;
    }

    /**
     * @return the timestamp of the last complete sync for this object or null, if no complete sync was executed yet
     */
    @Nullable
    public String getLastCompleteSyncTimestamp() {
        return mLastCompleteSyncTimestamp;
    }

    /**
     * @return the current repository that is active right now or null, if no repository is currently running
     * @see SyncStatus#isRunning()
     */
    @Nullable
    public Repository.Type getCurrentRepository() {
        return mCurrentRepository;
    }

    /**
     * @return a list of the repositories, which has been queried in the current sync run or null if no a repository is currently in a sync run
     * @see SyncStatus#isRunning()
     */
    @Nullable
    public List<Repository.Type> getQueriedRepositories() {
        return mQueriedRepositories;
    }

    /**
     * @return a list of the repositories, which already done in the current sync run or null if no a repository is currently in a sync run
     * @see SyncStatus#isRunning()
     */
    @Nullable
    public List<Repository.Type> getDoneRepositories() {
        return mDoneRepositories;
    }

    /**
     * A Map of the remaining unsynced objects
     *
     * @return never null
     */
    @NonNull
    public Map<Repository.Type, List<String>> getUnsyncedObjectIds() {
        return mUnsyncedObjectIds;
    }

    /**
     * @return the sum of unsynced objects in this SyncStatus
     */
    public int getUnsyncedObjectIdsCount() {
        // Sums the sizes of all lists, for example 2 tour ids and 3 image ids give 5. A null list
        // stored through the builder would fail here with a NullPointerException.
        int sum = 0;

        for (List<String> list : mUnsyncedObjectIds.values()) {
            sum += list.size();
        }

        return sum;
    }

    /**
     * A possible {@link SyncError} on the last sync run
     *
     * @return the sync error or null if no sync error occurred on the last sync run
     */
    @Nullable
    public SyncError getSyncError() {
        return mSyncError;
    }

    /**
     * Get a Builder instance for this class
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Get a (prepopulated) Builder instance for this class
     *
     * @return a new builder instance
     */
    public Builder newBuilder() {
        // The builder copies the lists again, so changes made through it never reach this status
        // object.
        return new Builder(this);
    }

    /**
     * The class Builder.
     */
    public static final class Builder {

        private boolean mRunning;
        private String mLastCompleteSyncTimestamp;
        private Repository.Type mCurrentRepository;
        private List<Repository.Type> mQueriedRepositories;
        private List<Repository.Type> mDoneRepositories;
        private Map<Repository.Type, List<String>> mUnsyncedObjectIds;
        private SyncError mSyncError;

        public Builder() {
        }

        /**
         * Mirrors the copying in the status constructor, so editing the builder's collections
         * leaves the source status untouched.
         */
        public Builder(@NonNull SyncStatus syncStatus) {
            mRunning = syncStatus.mRunning;
            mLastCompleteSyncTimestamp = syncStatus.mLastCompleteSyncTimestamp;
            mCurrentRepository = syncStatus.mCurrentRepository;
            mQueriedRepositories = CollectionUtils.safeCopy(syncStatus.mQueriedRepositories);
            mDoneRepositories = CollectionUtils.safeCopy(syncStatus.mDoneRepositories);
            mUnsyncedObjectIds = new HashMap<>();
            if (syncStatus.mUnsyncedObjectIds != null) {
                for (Map.Entry<Repository.Type, List<String>> entry : syncStatus.mUnsyncedObjectIds.entrySet()) {
                    mUnsyncedObjectIds.put(entry.getKey(), CollectionUtils.safeCopy(entry.getValue()));
                }
            }
            mSyncError = syncStatus.mSyncError;
        }

        /**
         * The sync state of {@link SyncStatus#isRunning()}
         *
         * @param running {@link SyncStatus#isRunning()}
         * @return self
         */
        public Builder running(boolean running) {
            mRunning = running;
            return this;
        }

        /**
         * {@link SyncStatus#getLastCompleteSyncTimestamp()}
         *
         * @param lastCompleteSyncTimestamp {@link SyncStatus#getLastCompleteSyncTimestamp()}
         * @return self
         */
        public Builder lastCompleteSyncTimestamp(@Nullable String lastCompleteSyncTimestamp) {
            mLastCompleteSyncTimestamp = lastCompleteSyncTimestamp;
            return this;
        }

        /**
         * {@link SyncStatus#getCurrentRepository()}
         *
         * @param currentRepository {@link SyncStatus#getCurrentRepository()}
         * @return self
         */
        public Builder currentRepository(@Nullable Repository.Type currentRepository) {
            mCurrentRepository = currentRepository;
            return this;
        }

        /**
         * {@link SyncStatus#getQueriedRepositories()}
         *
         * @param queriedRepositories {@link SyncStatus#getQueriedRepositories()}
         * @return self
         */
        public Builder queriedRepositories(@Nullable List<Repository.Type> queriedRepositories) {
            // The list is kept as given; it is copied only when build() runs.
            mQueriedRepositories = queriedRepositories;
            return this;
        }

        /**
         * {@link SyncStatus#getDoneRepositories()}
         *
         * @param doneRepositories {@link SyncStatus#getDoneRepositories()}
         * @return self
         */
        public Builder doneRepositories(@Nullable List<Repository.Type> doneRepositories) {
            mDoneRepositories = doneRepositories;
            return this;
        }

        /**
         * {@link SyncStatus#getUnsyncedObjectIds()}
         *
         * @param unsyncedObjects {@link SyncStatus#getUnsyncedObjectIds()}
         * @return self
         */
        public Builder unsyncedObjectIds(@Nullable Map<Repository.Type, List<String>> unsyncedObjects) {
            // The map is kept by reference until build() runs, so changes made to it before that
            // call still show in the built status.
            mUnsyncedObjectIds = unsyncedObjects;
            return this;
        }

        /**
         * {@link SyncStatus#getSyncError()}
         *
         * @param syncError {@link SyncStatus#getSyncError()}
         * @return self
         */
        public Builder syncError(@Nullable SyncError syncError) {
            mSyncError = syncError;
            return this;
        }

        /**
         * Builds a new {@link SyncStatus}.
         *
         * @return the syncStatus
         */
        public SyncStatus build() {
            return new SyncStatus(this);
        }
    }
}
