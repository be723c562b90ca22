package com.zendelix.showcase.community.userprofile;

import com.zendelix.formatting.FormatterFactory;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.User;

/**
 * A {@link UserProfileBinder2} whose actions go to a {@link UserProfileListener}. The views implement one of
 * each pair of names (bind/bindUser, setListener/setProfileListener); each name forwards to the other.
 */
public interface UserProfileBinder extends UserProfileBinder2
{
    @Override
    default void bind(OAX oaxClient, GlideRequests requestManager, FormatterFactory formatterFactory, User user)
    {
        bindUser(oaxClient, requestManager, formatterFactory, user);
    }

    default void bindUser(OAX oaxClient, GlideRequests requestManager, FormatterFactory formatterFactory, User user)
    {
        bind(oaxClient, requestManager, formatterFactory, user);
    }

    default void setListener(UserProfileListener listener)
    {
        setProfileListener(listener);
    }

    default void setProfileListener(UserProfileListener listener)
    {
        setListener(listener);
    }
}
