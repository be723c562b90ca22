/*
 * Shows the user's favoured sports as coloured chips in a tag cloud. For each category, bindUser
 * creates a chip with the title in white text and a background colour taken from the category
 * icon, falling back to the accent colour. When the icon has an id, the image is loaded at low
 * priority and put on the chip at 24 dp once it arrives. The view starts hidden and shows itself
 * only when the user has at least one favoured sport.
 */
package com.zendelix.showcase.community.userprofile.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.request.transition.Transition;
import com.zendelix.formatting.FormatterFactory;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.views.TagCloudView;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.category.Icon;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.community.userprofile.UserProfileBinder;
import com.zendelix.showcase.community.userprofile.UserProfileListener;
import com.zendelix.showcase.framework.ColorParser;
import com.zendelix.showcase.framework.views.ChipView;

public class UserProfileFavoriteSportsView extends LinearLayout implements UserProfileBinder {

    private TagCloudView tagCloud;

    public UserProfileFavoriteSportsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.user_profile_favorite_sports_view, this);
        setOrientation(VERTICAL);
        tagCloud = findViewById(R.id.user_profile_favorites_sports_view_tag_cloud);


        // At runtime the view stays hidden until bindUser finds sports; the layout editor still
        // shows it.
        if (!isInEditMode()) {
            setVisibility(View.GONE);
        }
    }

    private UserProfileListener listener;
    @Override
    public void setListener(UserProfileListener listener) {
        this.listener = listener;
    }

    @Override
    public void bindUser(OAX oaSdk, final GlideRequests glideRequests, FormatterFactory formatterFactory, User user) {
        // Clearing runs before the empty check, so a rebind replaces the chips instead of adding
        // more, and an empty list removes the old chips.
        tagCloud.removeAllViews();

        if (!user.getFavoredSports().isEmpty()) {
            setVisibility(View.VISIBLE);
            for (Category category : user.getFavoredSports()) {
                final ChipView chipView = new ChipView(getContext());
                chipView.setText(category.getTitle());
                chipView.setTextColorRes(R.color.oa_white);

                Icon icon = category.getIcon();
                // The accent colour is used in two ways: directly when the icon or its colour is
                // missing, and as the fallback argument given to ColorParser.
                int color = (icon != null && icon.getColor() != null) ?
                        ColorParser.parseColor(category.getIcon().getColor(), ContextCompat.getColor(getContext(), R.color.colorAccent)) :
                        ContextCompat.getColor(getContext(), R.color.colorAccent);

                if (icon != null && icon.getId() != null) {
                    // The chip is added to the cloud straight away; the icon arrives later, when
                    // Glide delivers the drawable to this anonymous target.
                    glideRequests.load(OAImage.builder(category.getIcon().getId()).build())
                        .priority(Priority.LOW)
                        .into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(final Drawable resource, final Transition<? super Drawable> glideAnimation) {
                                // 24 dp is converted to pixels for the current display before the
                                // icon is set.
                                chipView.setIcon(resource, DisplayUtils.dpToPxInt(UserProfileFavoriteSportsView.this.getContext(), 24.0F));
                            }
                        });
                }

                // The colour is applied whether or not an icon load was started.
                chipView.setColor(color);
                tagCloud.addView(chipView);
            }
        } else {
            setVisibility(View.GONE);
        }
    }
}
