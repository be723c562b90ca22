/*
 * Shows the user's about-me text in a description text view and hides itself when the user has no
 * such text.
 */
package com.zendelix.showcase.community.userprofile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zendelix.formatting.FormatterFactory;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.community.userprofile.UserProfileBinder2;
import com.zendelix.showcase.content.DescriptionTextView;

public class UserProfileAboutMeDescriptionTextView extends DescriptionTextView implements UserProfileBinder2 {

    public UserProfileAboutMeDescriptionTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bind(final OAX oaSdk, final GlideRequests glideRequests,
                     final FormatterFactory formatterFactory, final User user) {

        // A missing texts object and a missing about-me entry both give null. An empty string
        // still counts as present and makes the view visible.
        String aboutMeText = user.getTexts() != null ? user.getTexts().getAboutMe() : null;

        if (aboutMeText != null) {
            setVisibility(View.VISIBLE);
            setText(aboutMeText);

        } else {
            setVisibility(View.GONE);
        }
    }
}
