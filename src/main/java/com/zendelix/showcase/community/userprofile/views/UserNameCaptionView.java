/*
 * Displays a user's name with an optional membership badge and keeps the follow section hidden.
 * bind builds the name from the first and last name, falls back to the title, and then picks a
 * pro-plus or pro icon. showContent forwards to bind without using the sync status.
 * setActionListener has an empty body, so this view raises no actions. The view starts hidden and
 * becomes visible only when bind receives a non-null user.
 */
package com.zendelix.showcase.community.userprofile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelix.formatting.FormatterFactory;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.SyncStatus;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.community.mypage.MyPageActionListener;
import com.zendelix.showcase.community.mypage.MyPageView;
import com.zendelix.showcase.community.userprofile.UserProfileBinder2;
import com.zendelix.showcase.framework.membership.UserKt;

/**
 * Short text info with the user's name.
 * The follow section stays hidden.
 */
public class UserNameCaptionView extends LinearLayout implements MyPageView, UserProfileBinder2 {

    private TextView nameText;

    private TextView followersText;

    private TextView followingText;

    private ViewGroup followLayout;

    public UserNameCaptionView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs);
    }

    private void initView(final Context context, final AttributeSet attrs) {

        inflate(context, R.layout.user_profile_user_name_caption_view, this);

        nameText = findViewById(R.id.text_name);
        followLayout = findViewById(R.id.layout_follow);
        followersText = findViewById(R.id.text_followers);
        followingText = findViewById(R.id.text_following);

        // At runtime the view stays hidden until bind gets a user; the layout editor still shows
        // it.
        if (!isInEditMode()) {
            setVisibility(View.GONE);
        }
    }

    @Override
    public void setActionListener(final MyPageActionListener listener) {
    }

    @Override
    public void bind(final OAX oaSdk, final GlideRequests glideRequests,
                     final FormatterFactory formatterFactory, final User user) {
        // A null user leaves the view as it was, which is hidden if it was never bound.
        if (user != null) {

            String userName = null;

            // username
            setVisibility(View.VISIBLE);
            nameText.setVisibility(VISIBLE);
            // Name rule: first name A with last name B gives "A B", a last name alone gives "B",
            // and a first name alone gives "A".
            userName = user.getFirstName();
            if (user.getLastName() != null) {
                userName = (userName == null) ? user.getLastName() : userName + " " + user.getLastName();
            }

            // An empty result also falls back to the title, for example a first name of "" with no
            // last name.
            if (userName == null || userName.isEmpty()) {
                userName = user.getTitle();
            }

            // If the title is null too, the text keeps whatever it showed before.
            if (userName != null) {
                nameText.setText(userName);
            }

            // Pro-plus is checked first, so a membership that qualifies for both gets only the
            // pro-plus icon, placed at the end edge of the text.
            if (user.getMembership() != null && UserKt.isProPlusUser(user.getMembership())) {
                nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_proplus, 0);
            } else if (user.getMembership() != null && user.getMembership().isProUser()) {
                nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_pro, 0);
            }

            // The follower and following counters are never filled; the block is hidden on every
            // bind with a user.
            followLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void showContent(final OAX oaSdk, final GlideRequests glideRequests,
                            final FormatterFactory formatterFactory, final User user, final SyncStatus syncStatus) {
        bind(oaSdk, glideRequests, formatterFactory, user);
    }
}
