/*
 * Builds the loaders that the authentication and platform-data screens run. Each factory method
 * returns an anonymous RequestLoader whose createRequest turns the OAX handle into one SDK
 * request. The login loader chains a block after the login request that starts a community sync
 * when none has completed, and can block until the user profile repository is synced. The logout
 * loader chains local cleanup after the logout request. Factories that need input return null when
 * it is missing, and LoaderHelper's callbacks then substitute a plain Loader that delivers
 * nothing.
 */
package com.zendelix.showcase.auth;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.UtilModule;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncAuthority;
import com.zendelix.sdk.api.sync.SyncStatus;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.LogoutResult;
import com.zendelix.sdk.objects.community.authentication.ResendActivationResult;
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;
import com.zendelix.sdk.objects.contentreach.ContentReachReport;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationCountry;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.showcase.offline.OfflineModeSettings;
import com.zendelix.showcase.search.RecentSearches;
import com.zendelix.skyline.misc.SkylineDataUtils;

import androidx.loader.content.Loader;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AuthRequests {

    /**
     * Returns null when no report id is given, so no request is built; otherwise createRequest
     * captures reportId and asks the content reach module for that report.
     */
    protected static RequestLoader<ContentReachReport> contentReachRequest(Context context, final String reportId) {
        if (reportId == null) {
            return null;
        }

        return new RequestLoader<ContentReachReport>(context) {
            @Override
            protected BaseRequest<ContentReachReport> createRequest(@NonNull OAX oax) {
                return oax.contentReach().loadReport(reportId);
            }
        };
    }

    /**
     * Reads the credentials from the bundle keys shown below; every value is null when the bundle
     * itself is null, which makes the method return null.
     */
    protected static Loader<LoginResult> loginRequest(Context context, final Bundle data) {
        final String userName = (data != null) ? data.getString("login_user_name") : null;
        final String password = (data != null) ? data.getString("login_password") : null;
        final SingleSignOnProvider singleSignOnProvider = (data != null) ? (SingleSignOnProvider) data.getSerializable("login_single_sign_on_provider") : null;
        final String singleSignOnToken = (data != null) ? data.getString("login_single_sign_on_token") : null;
        // A missing key or a null bundle both mean false, so the post-login block then requests a
        // sync without waiting.
        final boolean waitForProfileSync = (data != null) && data.getBoolean("wait_for_profile_sync", false);

        // A loader is built only when at least one pair is complete: user name with password, or
        // provider with token. For example, a bundle holding only a user name and a token yields
        // null.
        if (((userName == null) || (password == null)) && ((singleSignOnProvider == null) || (singleSignOnToken == null))) {
            return null;
        }

        return new RequestLoader<LoginResult>(context) {
            @Override
            protected BaseRequest<LoginResult> createRequest(@NonNull OAX oax) {
                BaseRequest<LoginResult> defaultLoginRequest;
                // Name and password win when both pairs are complete; single sign-on is used only
                // when one of the two credentials is missing.
                if ((userName != null) && (password != null)) {
                    defaultLoginRequest = oax.communityX().user().login(userName, password);
                } else {
                    defaultLoginRequest = oax.communityX().user().singleSignOnLogin(singleSignOnProvider, singleSignOnToken);
                }

                // After a successful first login, start a community sync and optionally wait for the user profile.

                return oax.util().after(defaultLoginRequest, new UtilModule.Block<LoginResult, LoginResult>() {
                    @Override
                    public LoginResult process(LoginResult object) {
                        return handleResult(object);
                    }

                    public LoginResult handleResult(LoginResult result) {
                        RepositoryManager repositoryManager = RepositoryManager.instance(getContext());
                        // Sync is started only on a successful login while the community authority
                        // has never finished a complete sync (null timestamp); any other result is
                        // passed through unchanged.
                        if (result.isSuccess() && (repositoryManager.getSyncStatus(SyncAuthority.COMMUNITY).getLastCompleteSyncTimestamp() == null)) {
                            if (waitForProfileSync) {
                                // Sync community
                                final CountDownLatch awaitUserProfile = new CountDownLatch(1);

                                // Counts the latch down only for a COMMUNITY status whose done
                                // repositories include USER_PROFILE, then unregisters itself so
                                // later status changes are ignored.
                                final RepositoryManager.SyncStatusListener syncStatusListener = new RepositoryManager.SyncStatusListener() {
                                    @Override
                                    public void onStatusChanged(SyncAuthority syncAuthority, @NonNull SyncStatus syncStatus) {
                                        if ((syncAuthority == SyncAuthority.COMMUNITY) && syncStatus.getDoneRepositories().contains(Repository.Type.USER_PROFILE)) {
                                            awaitUserProfile.countDown();
                                            repositoryManager.unregisterSyncStatusListener(this);
                                        }
                                    }
                                };

                                // The listener is registered before the sync is requested so a
                                // status change raised right after the request cannot slip past
                                // it.
                                repositoryManager.registerSyncStatusListener(syncStatusListener);
                                repositoryManager.requestCommunitySync();

                                try {
                                    // Blocks the loader thread for up to 30 seconds; on timeout
                                    // the result is still returned and the listener is removed.
                                    if (!awaitUserProfile.await(30, TimeUnit.SECONDS)) {
                                        // A timeout leaves the listener registered, because it
                                        // only removes itself after firing, so it is removed here.
                                        repositoryManager.unregisterSyncStatusListener(syncStatusListener);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();

                                    // Interruption also ends the wait; the listener is removed and
                                    // the login result is still returned below.
                                    repositoryManager.unregisterSyncStatusListener(syncStatusListener);
                                }
                            } else {
                                // Without the wait flag the sync is only requested and the result
                                // returns at once.
                                repositoryManager.requestCommunitySync();
                            }
                        }

                        return result;
                    }
                });
            }
        };
    }

    protected static Loader<LoginResult> autoLoginRequest(Context context) {
        return new RequestLoader<LoginResult>(context) {
            @Override
            protected BaseRequest<LoginResult> createRequest(@NonNull OAX oax) {
                return oax.communityX().user().autoLogin();
            }
        };
    }

    protected static Loader<LogoutResult> logoutRequest(Context context) {
        return new RequestLoader<LogoutResult>(context) {
            @Override
            protected BaseRequest<LogoutResult> createRequest(@NonNull final OAX oax) {
                // Chains onLogoutResult after the SDK logout request, passing the same OAX so the
                // cleanup can reach its context.
                return oax.util().after(oax.communityX().user().logout(), (logoutResult) -> onLogoutResult(oax, logoutResult));
            }

            // Clears local state in a fixed sequence: synced repositories, recent search history,
            // offline mode, then skyline data; the logout result is handed back unchanged.
            private LogoutResult onLogoutResult(@NonNull final OAX oax, final LogoutResult result) {
                // Reset the synced repositories.
                RepositoryManager.instance(getContext()).safeReset();
                // Clear recent searches.
                RecentSearches.getInstance(getContext().getApplicationContext()).clearHistory();
                // Leave offline mode.
                new OfflineModeSettings(oax.getContext()).setOfflineMode(false);
                // Clear all skyline data.
                SkylineDataUtils.newInstance().deleteAllSkylineData();

                return result;
            }
        };
    }

    protected static Loader<ResendActivationResult> resendActivationRequest(Context context, Bundle data) {
        // Only a null bundle stops the loader; a missing user name goes to the request as null.
        final String userName = (data != null) ? data.getString("login_user_name", null) : null;

        if (data == null) {
            return null;
        }

        return new RequestLoader<ResendActivationResult>(context) {
            @Override
            protected BaseRequest<ResendActivationResult> createRequest(@NonNull OAX oax) {
                return getOax().communityX().user().resendActivationEmail(userName);
            }
        };
    }

    /**
     * Takes no input, so it never returns null, like the auto-login, logout and image-license
     * factories.
     */
    protected static Loader<List<OutdoorQualificationCountry>> outdoorQualificationsRequest(Context context) {
        return new RequestLoader<List<OutdoorQualificationCountry>>(context) {
            @Override
            protected BaseRequest<List<OutdoorQualificationCountry>> createRequest(@NonNull OAX oax) {
                return oax.platformData().loadOutdoorQualifications();
            }
        };
    }

    protected static Loader<List<PlatformDataObject>> imageLicensesRequest(Context context) {
        return new RequestLoader<List<PlatformDataObject>>(context) {
            @Override
            protected BaseRequest<List<PlatformDataObject>> createRequest(@NonNull OAX oax) {
                return oax.platformData().loadImageLicenses();
            }
        };
    }

}
