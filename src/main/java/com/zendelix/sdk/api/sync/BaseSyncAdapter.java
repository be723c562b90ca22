package com.zendelix.sdk.api.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sync adapter base: reads the queried repositories and the trigger from the sync extras (a
 * periodic sync has none and syncs the authority's default repositories), and reports the run's
 * progress into the {@link RepositoryManager}'s {@link SyncStatus} of the authority, on the main
 * thread, where the app's pages take it (Android runs the sync on a thread of its own).
 */
public abstract class BaseSyncAdapter extends AbstractThreadedSyncAdapter {

    private final Object mLock = new Object();

    private volatile boolean mCancelled;
    private String mAuthority;
    private SyncTrigger mSyncTrigger = SyncTrigger.AUTOMATIC;
    private List<Repository.Type> mQueriedRepositories = new ArrayList<>();
    private final List<Repository.Type> mDoneRepositories = new ArrayList<>();
    /** The status last reported by a run off the main thread; the manager holds it once the main thread has taken it. */
    private SyncStatus mStatus;

    public BaseSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public BaseSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    /** Subclasses call this first; it sets up the run. */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        synchronized (mLock) {
            mCancelled = false;
            mAuthority = authority;
            mSyncTrigger = SyncTrigger.from(extras, "sync_trigger", SyncTrigger.AUTOMATIC);
            mQueriedRepositories = SyncAuthority.getRepositoryTypesFromBundle("queried_repository_types", extras);
            if (mQueriedRepositories.isEmpty()) {
                List<Repository.Type> defaults = SyncAuthority.getDefaultSyncRepositoryTypesOrdered(getContext(), authority);
                if (defaults != null) {
                    mQueriedRepositories = new ArrayList<>(defaults);
                }
            }
            mDoneRepositories.clear();
            mStatus = null;
        }
    }

    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        mCancelled = true;
    }

    @Override
    public void onSyncCanceled(Thread thread) {
        super.onSyncCanceled(thread);
        mCancelled = true;
    }

    protected Object getLock() {
        return mLock;
    }

    protected boolean isCancelled() {
        return mCancelled;
    }

    protected SyncTrigger getSyncTrigger() {
        return mSyncTrigger;
    }

    protected RepositoryManager getRepositoryManager() {
        return RepositoryManager.instance(getContext());
    }

    protected List<Repository.Type> getQueriedRepositories() {
        synchronized (mLock) {
            return new ArrayList<>(mQueriedRepositories);
        }
    }

    protected List<Repository.Type> getDoneRepositories() {
        synchronized (mLock) {
            return new ArrayList<>(mDoneRepositories);
        }
    }

    protected void addToDoneRepositories(Repository.Type type) {
        synchronized (mLock) {
            if (!mDoneRepositories.contains(type)) {
                mDoneRepositories.add(type);
            }
        }
    }

    protected void addToDoneRepositories(List<Repository.Type> types) {
        for (Repository.Type type : types) {
            addToDoneRepositories(type);
        }
    }

    /** Marks the run as started, with the error it started with (if any). */
    protected void notifyStart(@Nullable SyncError syncError) {
        updateStatus(status().running(true).currentRepository(null).queriedRepositories(getQueriedRepositories())
                .doneRepositories(getDoneRepositories()).syncError(syncError));
    }

    protected void notifyRepositoryStart(Repository<?> repository, @Nullable SyncError syncError) {
        updateStatus(status().running(true).currentRepository(repository.getType()).syncError(syncError));
    }

    protected void notifyRepositoryFinish(Repository<?> repository, @Nullable SyncError syncError) {
        updateStatus(status().currentRepository(null).doneRepositories(getDoneRepositories()).syncError(syncError)
                .unsyncedObjectIds(loadUnsyncedObjectIds()));
    }

    /** Marks the run as finished; the error stays in the status until the next run. */
    protected void notifyFinish(@Nullable SyncError syncError) {
        updateStatus(status().running(false).currentRepository(null).doneRepositories(getDoneRepositories())
                .syncError(syncError).unsyncedObjectIds(loadUnsyncedObjectIds()));
    }

    protected void updateLastCompleteSyncTimestamp() {
        String timestamp = TimestampUtils.iso8601Timestamp();
        getRepositoryManager().storeLastCompleteSyncTimestamp(mAuthority, timestamp);
        updateStatus(status().lastCompleteSyncTimestamp(timestamp));
    }

    private SyncStatus.Builder status() {
        SyncStatus status = mStatus != null ? mStatus : getRepositoryManager().getSyncStatus(mAuthority);
        return status != null ? status.newBuilder() : SyncStatus.builder();
    }

    /**
     * The manager calls its listeners on the calling thread, and the pages (My page) take a status
     * only on the main thread: a run off it hands each status there, in order.
     */
    private void updateStatus(SyncStatus.Builder builder) {
        final SyncStatus status = builder.build();
        final String authority = mAuthority;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            getRepositoryManager().updateSyncStatus(authority, status);
        } else {
            mStatus = status;
            new Handler(Looper.getMainLooper()).post(() -> getRepositoryManager().updateSyncStatus(authority, status));
        }
    }

    private Map<Repository.Type, List<String>> loadUnsyncedObjectIds() {
        Map<Repository.Type, List<String>> unsynced = new HashMap<>();
        List<Repository.Type> types = SyncAuthority.getDefaultSyncRepositoryTypesOrdered(getContext(), mAuthority);
        if (types != null) {
            for (Repository<?> repository : getRepositoryManager().getRepositoriesByType(types)) {
                if (repository != null) {
                    unsynced.put(repository.getType(), repository.getSyncEngine().loadUnsyncedObjectIds());
                }
            }
        }
        return unsynced;
    }
}
