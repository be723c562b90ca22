/*
 * Shows the user's source as a name label with an optional logo, and reports taps on either one as
 * an open-source action. The view starts hidden and only appears once bindUser finds a source with
 * a name. The logo is loaded through Glide only when the source has a logo id. The listener passed
 * to setListener is read at tap time in onClick, so it may be set before or after binding.
 */
package com.zendelix.showcase.community.userprofile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DecodeFormat;
import com.zendelix.formatting.FormatterFactory;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.community.userprofile.UserProfileAction;
import com.zendelix.showcase.community.userprofile.UserProfileBinder;
import com.zendelix.showcase.community.userprofile.UserProfileListener;

/**
 * Source view (logo/text) for the user profile
 */
public class SourceView extends LinearLayout implements View.OnClickListener, UserProfileBinder {

    private UserProfileListener listener;

    private ImageView sourceImage;

    private TextView sourceText;

    public SourceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Inflates the layout into this LinearLayout itself, so the child lookups below must come
     * after this call.
     */
    private void initView(final Context context) {
        inflate(context, R.layout.user_profile_source_view, this);

        sourceImage = findViewById(R.id.image_source);
        sourceText = findViewById(R.id.text_source);

        // At runtime the view stays hidden until bindUser decides; the layout editor still shows
        // it for previewing.
        if (!isInEditMode()) {
            setVisibility(View.GONE);
        }
    }

    @Override
    public void bindUser(final OAX oax, final GlideRequests glideRequests,
                         final FormatterFactory formatterFactory, final User user) {

        Meta meta = user.getMeta();
        // A missing meta and a missing source both become null here, so the single check below
        // covers both cases.
        Source source = (meta == null) ? null : user.getMeta().getSource();

        // A source without a name has nothing to show, so the whole view hides even if a logo
        // exists.
        if (source == null || source.getName() == null) {
            setVisibility(View.GONE);
            return;
        }

        setVisibility(View.VISIBLE);

        // source text
        sourceText.setText(source.getName());

        // source logo
        String sourceId = source.getLogo() == null ? null : source.getLogo().getId();

        // For example, a source with a name but no logo shows only the text, and the image is
        // collapsed to GONE so it takes no space.
        if (sourceId != null) {
            sourceImage.setVisibility(View.VISIBLE);

            // The image request asks for alpha, and Glide is told to prefer ARGB_8888, which keeps
            // an alpha channel so a transparent logo keeps its transparency.
            glideRequests.load(OAImage.builder(sourceId).alpha(true).build())
                .format(DecodeFormat.PREFER_ARGB_8888)
                .into(sourceImage);
        } else {
            sourceImage.setVisibility(View.GONE);
        }

        // set click listeners
        if (UserProfileAction.OPEN_SOURCE.isAvailable(getContext(), user)) {
            // Click listeners are only attached here; when the action is not available, this call
            // sets none.
            sourceText.setOnClickListener(this);
            sourceImage.setOnClickListener(this);
        }
    }

    @Override
    public void setListener(final UserProfileListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(final View v) {
        // A tap before setListener has been called is ignored.
        if (listener != null) {
            listener.onAction(UserProfileAction.OPEN_SOURCE);
        }
    }
}
