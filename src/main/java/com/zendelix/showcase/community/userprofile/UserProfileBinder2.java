/*
 * Single-call contract: implementers receive the SDK client, Glide requests and formatter factory
 * together with the User.
 */
package com.zendelix.showcase.community.userprofile;

import com.zendelix.formatting.FormatterFactory;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.User;

/**
 * Binds a user profile to a view.
 */
public interface UserProfileBinder2
{
    void bind(OAX oaxClient, GlideRequests requestManager, FormatterFactory formatterFactory, User user);
}
