/*
 * A My Page row that shows the user's active logon organization, with its title and logo, and asks
 * for the user group list when tapped. It starts hidden, and each showContent call decides again
 * whether it appears. It shows only when the dms__enabled resource is true, a user is given, and
 * that user has more than one logon organization. The active organization id comes from a
 * RepositoryManager setting and is looked up in the user's organizations. A disabled row is drawn
 * at half opacity and ignores taps, and its image can serve as a shared transition element.
 */
package com.zendelix.showcase.community.mypage.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.zendelix.formatting.FormatterFactory;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncStatus;
import com.zendelix.sdk.objects.ooi.LogonOrganization;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.community.mypage.MyPageAction;
import com.zendelix.showcase.community.mypage.MyPageActionListener;
import com.zendelix.showcase.community.mypage.MyPageView;
import com.zendelix.showcase.framework.animation.TransitionUtils.SharedElementProvider;
import com.zendelix.showcase.framework.membership.UserKt;

import java.util.List;

public class MyPageUserGroupView extends LinearLayout implements MyPageView, SharedElementProvider
{
    private ImageView image;

    private TextView chooseLabel;
    private TextView groupLabel;

    /**
     * Stays null until setActionListener; until then taps do nothing.
     */
    private MyPageActionListener actionListener;

    public MyPageUserGroupView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs)
    {
        inflate(context, R.layout.view_my_page_user_group, this);

        image = findViewById(R.id.image_user_group);
        chooseLabel = findViewById(R.id.text_choose_user_group);
        groupLabel = findViewById(R.id.text_user_group);

        // Hide for beginning
        setVisibility(GONE);
    }

    @Override
    public void setActionListener(MyPageActionListener actionListener)
    {
        this.actionListener = actionListener;
    }

    @Override
    public void showContent(OAX oaxClient, GlideRequests requests, FormatterFactory formatterFactory, User user, SyncStatus status)
    {
        // The null check comes before getLogonOrgs so a missing user never reaches it; a user with
        // zero or one organization is hidden too.
        if (!getResources().getBoolean(R.bool.dms__enabled) ||
                (user == null) ||
                (user.getLogonOrgs().size() <= 1)) {
            // Disabled, no user or not a multi user account --> Hide view completely
            setVisibility(View.GONE);
            return;
        }

        setVisibility(View.VISIBLE);

        chooseLabel.setText(getResources().getString(R.string.usergroup_change));

        // Null when no active organization is stored; the row then shows the "not defined" label
        // instead of a title.
        String activeGroup = RepositoryManager.instance(getContext()).get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION);
        LogonOrganization organization = activeGroup != null ? UserKt.findLogonOrganization(user, activeGroup) : null;

        // The placeholder is set first so a logo from an earlier bind never stays when the new
        // organization has no logo id or cannot be found.
        image.setImageResource(R.drawable.ic_image_snippet_fg_48dp);
        if (organization != null) {
            groupLabel.setText(organization.getTitle());

            if (organization.getLogoId() != null) {
                OAImage oaImage = OAImage.builder(organization.getLogoId())
                        .alpha(true)
                        .maintainAspectWidth(45)
                        .build();
                // SIZE_ORIGINAL loads the logo at its source size rather than the view size,
                // ARGB_8888 keeps the alpha channel that the image request asks for, and the
                // cross-fade replaces the placeholder.
                requests.load(oaImage)
                        .priority(Priority.LOW)
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(image);
            }
        }
        else {
            groupLabel.setText(getResources().getString(R.string.usergroup_not_defined));
        }

        // Set on every showContent call, replacing the earlier listener, and never set while the
        // row is hidden.
        setOnClickListener(this::onGroupClicked);
    }

    private void onGroupClicked(View v)
    {
        // Both checks must pass, so a missing listener or a disabled row makes the tap a no-op.
        if ((actionListener != null) && isEnabled()) {
            actionListener.onAction(MyPageAction.OPEN_USER_GROUPS);
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        // Half opacity signals the disabled state that onGroupClicked also checks.
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    @Nullable
    public List<Pair<View, String>> loadSharedElements(Object... args)
    {
        // Yields a single image pair only when a transition name has been assigned, otherwise
        // null, which callers must handle.
        String imageTransitionName = ViewCompat.getTransitionName(image);

        if (imageTransitionName != null) {
            return CollectionUtils.wrap(new Pair<>(image, imageTransitionName));
        }

        return null;
    }
}
