package com.zendelix.showcase.auth;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.LogoutResult;
import com.zendelix.sdk.objects.community.authentication.ResendActivationResult;
import com.zendelix.sdk.objects.contentreach.ContentReachReport;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationCountry;
import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.showcase.framework.Logger;

import java.util.List;

/**
 * Starts the auth and platform-data loaders with fixed ids and forwards results to a
 * ResultListener.
 */
public class LoaderHelper {

    /**
     * initLoader reuses an existing loader with the same id and delivers its cached result instead
     * of loading again.
     */
    private static <T> Loader<T> startLoader(LoaderManager loaderManager, int loaderId, Bundle args, ResultLoaderCallbacks<T> callbacks) {
        return startOrRestartLoader(loaderManager, loaderId, args, callbacks, false);
    }

    /**
     * With restart true the loader for this id is discarded and rebuilt with the new args;
     * otherwise initLoader keeps any existing one.
     */
    private static <T> Loader<T> startOrRestartLoader(LoaderManager loaderManager, int loaderId, Bundle args, ResultLoaderCallbacks<T> callbacks, boolean restart) {
        if (restart) {
            Logger.debug(LoaderHelper.class.getName(), "calling restartLoader for Loader#" + loaderId);

            return loaderManager.restartLoader(loaderId, args, callbacks);
        }

        Logger.debug(LoaderHelper.class.getName(), "calling initLoader for Loader#" + loaderId);

        return loaderManager.initLoader(loaderId, args, callbacks);
    }

    /**
     * Load content reach report
     *
     * @param fragment The fragment for the callbacks
     * @param listener The result listener
     */
    public static void loadContentReach(Fragment fragment, final String reportId, boolean forceReload, final ResultListener<ContentReachReport> listener) {
        // Id 8 must stay unique within the fragment's LoaderManager; reportId is captured by the
        // callbacks, not passed through the bundle.
        startOrRestartLoader(fragment.getLoaderManager(), 8, null,
                new ResultLoaderCallbacks<ContentReachReport>(fragment.getContext(), listener) {
                    @Override
                    public Loader<ContentReachReport> createLoader(Context context, Bundle data) {
                        return AuthRequests.contentReachRequest(context, reportId);
                    }
                }, forceReload
        );
    }

    /**
     * Loads the login result
     *
     * @param fragment The fragment for the callbacks
     * @param data     The extra data
     * @param listener The result listener
     */
    public static void loadLogin(Fragment fragment, Bundle data, ResultListener<LoginResult> listener) {
        // Uses initLoader, so a second call with different credentials while id 9 exists returns
        // the earlier loader and its result.
        startLoader(fragment.getLoaderManager(), 9, data,
                new ResultLoaderCallbacks<LoginResult>(fragment.getContext(), listener) {
            @Override
            public Loader<LoginResult> createLoader(Context context, Bundle data) {
                return AuthRequests.loginRequest(context, data);
            }
        }
        );
    }

    public static void loadAutoLogin(Fragment fragment, ResultListener<LoginResult> listener) {
        // Id 10; a previous auto-login result is redelivered rather than reloaded.
        startLoader(fragment.getLoaderManager(), 10, null,
                new ResultLoaderCallbacks<LoginResult>(fragment.getContext(), listener) {
            @Override
            public Loader<LoginResult> createLoader(Context context, Bundle data) {
                return AuthRequests.autoLoginRequest(context);
            }
        }
        );
    }

    /**
     * Logout the current user
     *
     * @param fragment The fragment for the callbacks
     * @param listener The result listener
     */
    public static void loadLogout(Fragment fragment, ResultListener<LogoutResult> listener) {
        // Id 11; initLoader means logout runs only once per loader lifetime unless the loader is
        // destroyed.
        startLoader(fragment.getLoaderManager(), 11, null,
                new ResultLoaderCallbacks<LogoutResult>(fragment.getContext(), listener) {
            @Override
            public Loader<LogoutResult> createLoader(Context context, Bundle data) {
                return AuthRequests.logoutRequest(context);
            }
        }
        );
    }

    /**
     * Loads the resend activation result
     *
     * @param fragment    The fragment for the callbacks
     * @param data        The extra data
     * @param forceReload True to reload the result of a previous loader invocation
     * @param listener    The result listener
     */
    public static void loadResendActivation(Fragment fragment, Bundle data, boolean forceReload, ResultListener<ResendActivationResult> listener) {
        // The bundle is read by resendActivationRequest; forceReload is needed to send again with
        // a new user name.
        startOrRestartLoader(fragment.getLoaderManager(), 14, data,
                new ResultLoaderCallbacks<ResendActivationResult>(fragment.getContext(), listener) {
            @Override
            public Loader<ResendActivationResult> createLoader(Context context, Bundle data) {
                return AuthRequests.resendActivationRequest(context, data);
            }
        }, forceReload
        );
    }

    /**
     * Loads the outdoor qualifications
     *
     * @param fragment The fragment for the callbacks
     * @param data     The extra data
     * @param listener The result listener
     */
    public static void loadOutdoorQualifications(Fragment fragment, Bundle data, ResultListener<List<OutdoorQualificationCountry>> listener) {
        loadOutdoorQualificationsWithRetry(fragment, data, false, listener);
    }

    /**
     * Loads the outdoor qualifications, optionally reloading them
     *
     * @param fragment    The fragment for the callbacks
     * @param data        The extra data
     * @param forceReload True to reload the result of a previous loader invocation
     * @param listener    The result listener
     */
    public static void loadOutdoorQualificationsWithRetry(Fragment fragment, Bundle data, boolean forceReload, ResultListener<List<OutdoorQualificationCountry>> listener) {
        // Id 15; data is passed to the LoaderManager but ignored by the request factory.
        startOrRestartLoader(fragment.getLoaderManager(), 15, data,
                new ResultLoaderCallbacks<List<OutdoorQualificationCountry>>(fragment.getContext(), listener) {
            @Override
            public Loader<List<OutdoorQualificationCountry>> createLoader(Context context, Bundle data) {
                return AuthRequests.outdoorQualificationsRequest(context);
            }
        }, forceReload
        );
    }

    public static void loadImageLicenses(Fragment fragment, ResultListener<List<PlatformDataObject>> listener) {
        loadImageLicensesWithRetry(fragment, false, listener);
    }

    public static void loadImageLicensesWithRetry(Fragment fragment, boolean forceReload, ResultListener<List<PlatformDataObject>> listener) {
        // Id 16; no args needed because image licenses take no parameters.
        startOrRestartLoader(fragment.getLoaderManager(), 16, null,
                new ResultLoaderCallbacks<List<PlatformDataObject>>(fragment.getContext(), listener) {
            @Override
            public Loader<List<PlatformDataObject>> createLoader(Context context, Bundle data) {
                return AuthRequests.imageLicensesRequest(context);
            }
        }, forceReload
        );
    }

    /**
     * A helper class to fill callbacks with a result listener
     *
     * @param <T> The type of the result
     */
    private static abstract class ResultLoaderCallbacks<T> implements LoaderManager.LoaderCallbacks<T> {
        /**
         * Context captured at construction and used for every loader created by these callbacks.
         */
        private final Context context;
        private final ResultListener<T> listener;

        private ResultLoaderCallbacks(Context context, ResultListener<T> listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        public Loader<T> onCreateLoader(int id, Bundle data) {
            // When the request factory rejects the arguments, a plain loader that never delivers a result stands in.
            Loader<T> loader = createLoader(context, data);
            return loader != null ? loader : new Loader<>(context);
        }

        public abstract Loader<T> createLoader(Context context, Bundle data);

        @Override
        public void onLoadFinished(Loader<T> loader, T data) {
            // A null listener is allowed; the result is then dropped.
            if (listener != null) {
                listener.onResult(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<T> loader) {
        }
    }
}
