package com.zendelix.showcase.community.userprofile;

import androidx.annotation.NonNull;

/**
 * Receives the actions of the profile views (open the tours, lists, gallery, home region, ...); the profile page
 * performs them.
 */
public interface UserProfileListener
{
    void openEditor(@NonNull UserProfileAction action);

    /** The name the views call. */
    default void onAction(@NonNull UserProfileAction action)
    {
        openEditor(action);
    }
}
