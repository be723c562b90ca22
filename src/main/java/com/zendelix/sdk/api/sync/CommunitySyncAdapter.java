/*
 * Runs one community sync pass when Android asks for it. It returns early if no repositories were
 * requested, then logs the user in automatically, aligns the stored active logon organization with
 * the session when the app resource turns that on, and syncs each requested repository in turn.
 * Start and finish are reported for each repository and for the whole pass. mCurrentRepository,
 * guarded by the shared lock, holds the repository being synced so that either cancel callback can
 * stop it from another thread.
 */
package com.zendelix.sdk.api.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.zendelix.resources.AppResources;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.utils.ConnectivityUtils;

import java.util.List;

/**
 * Community Sync Adapter, this component is driven by the Android system.
 * download and update user data.
 */
public class CommunitySyncAdapter extends BaseSyncAdapter {
    /** the repository that is currently being processed */
    private Repository mCurrentRepository;

    public CommunitySyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public CommunitySyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        super.onPerformSync(account, extras, authority, provider, syncResult);

        synchronized (getLock()) {
            // Clearing under the lock first means an early cancel cannot reach a repository left
            // from an earlier pass.
            mCurrentRepository = null;
        }

        if (getQueriedRepositories().isEmpty()) {
            // With nothing queried, the pass ends before any login or start notification,
            // reporting only START_ABORTED.
            notifyFinish(SyncError.START_ABORTED);
            Log.e(getClass().getName(), "Sync failed: no repositories to sync specified");
            return;
        }

        // First try to login
        final OAX oax = new OAX(getContext());

        // First send a SYNC_START, then log in.
        notifyStart(null);
        // The login runs synchronously on the sync thread, and its result decides whether the pass
        // goes on.
        LoginResult loginResult = oax.communityX().user().autoLogin(true).sync();

        if (loginResult == null || loginResult.getType() == LoginResult.Type.NETWORK_ERROR) {
            // Every queried repository is marked done even though none was synced, so all count as
            // handled.
            addToDoneRepositories(getQueriedRepositories());
            notifyFinish(SyncError.NETWORK_ERROR);
            return;
        }

        // A session is required further down for the username and the logon organization, so a
        // result without one ends the pass as NOT_LOGGED_IN.
        if (!loginResult.isSuccess() || loginResult.getSession() == null) {
            addToDoneRepositories(getQueriedRepositories());
            Log.e(getClass().getName(), "Sync failed: user not logged in");
            notifyFinish(SyncError.NOT_LOGGED_IN);
            return;
        }

        // Keep the active logon organization consistent with the session
        if (getContext().getResources().getBoolean(AppResources.Bool.useLogonOrganization)) {
            final Session session = loginResult.getSession();
            final String activeLogonOrg = getRepositoryManager().get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION);
            if (activeLogonOrg == null) {
                // Use the session's logon organization as the active one
                getRepositoryManager().set(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION, session.getLogonOrgId());
            } else if (!activeLogonOrg.equals(session.getLogonOrgId())) {
                // Check if the current active logon organization is still accessible
                LoginResult logonResult = oax.cms()
                        .communityAddon()
                        .setLogonOrganization(activeLogonOrg)
                        .sync();

                // A failed or empty switch to the stored organization replaces it with the
                // session's organization; a successful switch keeps it.
                if (logonResult == null || !logonResult.isSuccess()) {
                    getRepositoryManager().set(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION, session.getLogonOrgId());
                }
            }
        }

        // Read once per pass; each repository's sync flag is true when this setting is on or Wi-Fi
        // is available at that moment.
        boolean syncImagesWithMobileData = getRepositoryManager().get(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA);

        Log.d(getClass().getName(), "Starting sync for content of account: " + loginResult.getSession().getUsername());

        SyncError ret = null;
        SyncError lastError = null;
        // The loop visits repositories in the order this lookup returns them.
        List<Repository<?>> repositories = getRepositoryManager().getRepositoriesByType(getQueriedRepositories());
        SyncTrigger trigger = getSyncTrigger();
        for (Repository repository : repositories) {
            Log.d(getClass().getName(), "Syncing " + repository.getType() + " ...");
            // Sent before the cancellation check, so every listed repository gets both a start and
            // a finish notification.
            notifyRepositoryStart(repository, null);

            // short-circuit if there was a sync cancellation
            if (!Thread.interrupted() && !isCancelled()) {
                // Once one repository returns NETWORK_ERROR, later ones are not synced but still
                // keep that error, so each is marked done and finished with NETWORK_ERROR.
                if (ret != SyncError.NETWORK_ERROR) {
                    synchronized (getLock()) {
                        mCurrentRepository = repository;
                    }
                    ret = repository.sync(trigger, syncImagesWithMobileData || ConnectivityUtils.isWifiAvailable(getContext()));
                }
            } else {
                // After cancellation, each remaining repository is skipped and finished with
                // SYNC_CANCELLED.
                ret = SyncError.SYNC_CANCELLED;
            }

            // Add repository type to list of handled repositories (regardless of sync error)
            addToDoneRepositories(repository.getType());

            if (ret != null) {
                Log.e(getClass().getName(), "Sync-Error while syncing " + repository.getType() + ": " + ret.name());
                // A repository whose sync does not start (e.g. disabled foreign content) is no failure.
                if (ret != SyncError.START_ABORTED) {
                    lastError = ret;
                }
                notifyRepositoryFinish(repository, ret);
            } else {
                Log.d(getClass().getName(), "Synced " + repository.getType() + " ...");
                notifyRepositoryFinish(repository, null);
            }
        }

        // The pass result is the latest error other than START_ABORTED. For example, if A returns
        // START_ABORTED and B returns null, the result is null and the pass counts as successful.
        ret = lastError;

        // Check if syncing all default repositories was successful
        if (ret == null 
                && SyncAuthority.getDefaultSyncRepositoryTypesOrdered(getContext(), authority).equals(getDoneRepositories())) {
            // Written only when no repository failed and the done repositories equal the
            // authority's default list.
            updateLastCompleteSyncTimestamp();
        }

        synchronized (getLock()) {
            // Cleared so a cancel arriving after the pass cannot stop a repository that has
            // already finished.
            mCurrentRepository = null;
        }

        notifyFinish(ret);
    }

    @Override
    public void onSyncCanceled(Thread thread) {
        super.onSyncCanceled(thread);
        // SYNC_CANCELLED is reported at once. Then, under the lock, the running repository is
        // asked to stop and the field is cleared so a repeated cancel does nothing more.
        notifyFinish(SyncError.SYNC_CANCELLED);

        synchronized (getLock()) {
            if (mCurrentRepository != null) {
                Log.e("TEST", "SYNC CANCELLED " + mCurrentRepository.getType());
                mCurrentRepository.cancelSync();
                mCurrentRepository = null;
            }
        }
    }

    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        // Same handling as the thread-specific cancel callback.
        notifyFinish(SyncError.SYNC_CANCELLED);

        synchronized (getLock()) {
            if (mCurrentRepository != null) {
                Log.e("TEST", "SYNC CANCELLED " + mCurrentRepository.getType());
                mCurrentRepository.cancelSync();
                mCurrentRepository = null;
            }
        }
    }

}
