/*
 * Lists the outcomes a sync can report and maps the user-facing ones to localized messages from
 * the app's string resources.
 */
package com.zendelix.sdk.api.sync.engine;

import android.content.Context;

import com.zendelix.resources.AppResources;
import com.zendelix.sdk.utils.ConnectivityUtils;

/**
 * Possible errors of a sync.
 */
public enum SyncError {

    /**
     * Every constant up to QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY falls to the default case, so
     * userErrorMessage returns null for it.
     */
    START_ABORTED,
    CONTINUE_WITH_OBJECT_ERROR,
    CONTINUE_BUT_REMOVE_OBJECT,
    NEEDS_RESYNC,
    FETCH_FROM_SERVER_FAILED,
    CREATE_OR_UPDATE_ON_SERVER_FAILED,
    DELETE_ON_SERVER_FAILED,
    QUEUE_FAILED_CONTINUE_SYNC,
    QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY,

    NOT_LOGGED_IN,
    NETWORK_ERROR,
    SYNC_CANCELLED,
    UNKNOWN_ERROR,

    ;

    /**
     * Returns a message for the user, or null for errors that have none.
     */
    public String userErrorMessage(Context context) {
        switch (this) {
            case NOT_LOGGED_IN:
                return context.getString(AppResources.StringResources.notLoggedIn);
            case NETWORK_ERROR:
                // Connectivity is checked when this is called: with a network available the text
                // reports a network error, otherwise it reports that there is no network.
                return context.getString(
                        ConnectivityUtils.isNetworkAvailable(context) ? AppResources.StringResources.networkError : AppResources.StringResources.noNetwork);
            case SYNC_CANCELLED:
                return context.getString(AppResources.StringResources.syncCancelled);
            case UNKNOWN_ERROR:
                return context.getString(AppResources.StringResources.unknownError);
            default:
                return null;
        }
    }
}
