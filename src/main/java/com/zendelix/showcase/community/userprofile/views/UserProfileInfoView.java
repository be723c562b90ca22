/*
 * Shows a table of up to three optional profile facts: home region, outdoor qualifications and
 * homepage. bindUser shows or hides each row on its own, and the table becomes visible as soon as
 * any row has content. The table starts hidden. Taps on the region, only when the travel guide
 * flag is on, and on the homepage are reported to the listener as actions.
 */
package com.zendelix.showcase.community.userprofile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendelix.formatting.FormatterFactory;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.OutdoorQualification;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.UriBuilder;
import com.zendelix.showcase.community.userprofile.UserProfileAction;
import com.zendelix.showcase.community.userprofile.UserProfileBinder;
import com.zendelix.showcase.community.userprofile.UserProfileListener;

public class UserProfileInfoView extends TableLayout implements UserProfileBinder {

    private TableRow regionRow, qualificationsRow, websiteRow;

    private TextView homebaseRegionText, qualificationsText, websiteText;

    public UserProfileInfoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(final Context context) {
        inflate(context, R.layout.user_profile_info_view, this);

        regionRow = findViewById(R.id.table_row_one);
        qualificationsRow = findViewById(R.id.table_row_two);
        websiteRow = findViewById(R.id.table_row_three);

        homebaseRegionText = findViewById(R.id.text_homebase_region);
        qualificationsText = findViewById(R.id.text_outdoor_qualifications);
        websiteText = findViewById(R.id.text_website);

        // At runtime the table stays hidden until some row has content; the layout editor still
        // shows it.
        if (!isInEditMode()) {
            setVisibility(GONE);
        }
    }

    private UserProfileListener listener;

    @Override
    public void setListener(final UserProfileListener listener) {
        this.listener = listener;
    }

    @Override
    public void bindUser(final OAX oaSdk, final GlideRequests glideRequests,
                         final FormatterFactory formatterFactory, final User user) {

        /* homebase region */
        if (user.getPrimaryRegion() == null || (user.getPrimaryRegion().getTitle() == null)) {
            // A region without a title counts as no region. The table itself is only ever set
            // visible in this method, so with no content at all it keeps its earlier visibility.
            regionRow.setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            regionRow.setVisibility(VISIBLE);

            homebaseRegionText.setText(user.getPrimaryRegion().getTitle());
            // The region looks and acts like a link only when the travel_guide__enabled boolean
            // resource is true; otherwise it stays plain text without a click handler.
            if (getContext().getResources().getBoolean(R.bool.travel_guide__enabled)) {
                homebaseRegionText.setTextColor(ContextCompat.getColor(getContext(), R.color.customer_colors__link));
                homebaseRegionText.setOnClickListener(this::onHomebaseRegionClick);
            }
        }

        /* outdoor qualifications */
        if (!user.getOutdoorQualifications().isEmpty()) {
            setVisibility(VISIBLE);
            qualificationsRow.setVisibility(VISIBLE);
            // The qualification titles are joined with a comma and a space, so two qualifications
            // titled A and B show as "A, B".
            qualificationsText.setText(UriBuilder.joinTokens(
                ", ", user.getOutdoorQualifications(), OutdoorQualification::getTitle));
        } else {
            qualificationsRow.setVisibility(GONE);
        }

        /* user home page */
        if (user.getContact() != null && user.getContact().getHomepage() != null) {
            setVisibility(VISIBLE);
            websiteRow.setVisibility(VISIBLE);
            // The homepage string is shown as it is. Tapping it does not open the page here; it
            // raises OPEN_HOMEPAGE for the listener to handle.
            websiteText.setText(user.getContact().getHomepage());
            websiteText.setTextColor(ContextCompat.getColor(getContext(), R.color.customer_colors__link));
            websiteText.setOnClickListener(this::onHomepageClick);
        } else {
            websiteRow.setVisibility(GONE);
        }
    }

    /**
     * Both click handlers do nothing until setListener has been called.
     */
    private void onHomebaseRegionClick(View view) {
        if (listener != null) {
            listener.onAction(UserProfileAction.OPEN_HOMEBASE_REGION);
        }
    }

    private void onHomepageClick(View view) {
        if (listener != null) {
            listener.onAction(UserProfileAction.OPEN_HOMEPAGE);
        }
    }
}
