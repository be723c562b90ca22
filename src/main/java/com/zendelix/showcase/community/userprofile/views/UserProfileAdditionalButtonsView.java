/*
 * Builds a list of navigation buttons for the user's tours, lists, contributions and current
 * conditions, and each button reports its own action to the listener. Every bindUser clears and
 * rebuilds the buttons, takes the counts from the user's stats, and shows the view once children
 * exist. The button and divider helpers come from SectionListLayout.
 */
package com.zendelix.showcase.community.userprofile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zendelix.formatting.FormatterFactory;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Stats;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.community.userprofile.UserProfileAction;
import com.zendelix.showcase.community.userprofile.UserProfileBinder;
import com.zendelix.showcase.community.userprofile.UserProfileListener;
import com.zendelix.showcase.content.SectionListLayout;

public class UserProfileAdditionalButtonsView extends SectionListLayout implements UserProfileBinder {

    public UserProfileAdditionalButtonsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    private UserProfileListener listener;

    @Override
    public void setListener(final UserProfileListener listener) {
        this.listener = listener;
    }

    @Override
    public void bindUser(final OAX oaSdk, final GlideRequests glideRequests,
                         final FormatterFactory formatterFactory, final User user) {

        // Clearing first stops a rebind from stacking a second set of buttons under the first.
        removeAllViews();

        final Stats stats = user.getStats();
        // Without stats all three counts become 0, and the buttons are still added below.
        final int publishedConditionsCount = (stats != null) ? stats.getPublishedConditionsCount() : 0;
        final int publishedToursCount = (stats != null) ? stats.getPublishedToursCount() : 0;
        final int publishedListsCount = (stats != null) ? stats.getPublishedListsCount() : 0;

        addButtonForResourceWithQuantity(R.string.tours, publishedToursCount).setOnClickListener(this::onToursClick);

        addButtonForResourceWithQuantity(R.string.lists, publishedListsCount).setOnClickListener(this::onBasketsClick);

        // Contributions gets a plain button without a quantity, because no count for it is read
        // from the stats.
        addButtonForResource(R.string.contributions).setOnClickListener(this::onCommentsClick);

        addButtonForResourceWithQuantity(R.string.currentConditions, publishedConditionsCount).setOnClickListener(this::onConditionsClick);

        // A divider is added after the buttons and the view is made visible only when at least one
        // child exists. The view is never hidden in this method.
        if (getChildCount() > 0) {
            addDivider(0);
            setVisibility(VISIBLE);
        }
    }

    /**
     * Each click handler does nothing until setListener has been called.
     */
    private void onToursClick(final View view) {
        if (listener != null) {
            listener.onAction(UserProfileAction.OPEN_TOURS);
        }
    }

    private void onBasketsClick(final View view) {
        if (listener != null) {
            listener.onAction(UserProfileAction.OPEN_BASKETS);
        }
    }

    private void onCommentsClick(final View view) {
        if (listener != null) {
            listener.onAction(UserProfileAction.OPEN_COMMENTS);
        }
    }

    private void onConditionsClick(final View view) {
        if (listener != null) {
            listener.onAction(UserProfileAction.OPEN_CONDITIONS);
        }
    }
}
