/*
 * Edits the user's web site and social profile URLs, one text field per WebProfileType in enum
 * order. getWebProfiles collects a User's non-empty URLs. newInstance stores them as arguments
 * keyed by the enum constant names, and onCreateView fills the fields from there. The reported map
 * holds the last value known to the parent per type. report sends a field's trimmed text only when
 * it differs from that value, then records it in reported and in the arguments.
 */
package com.zendelix.showcase.community.userprofile.edit.selection;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.zendelix.hohetauern.R;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.framework.BaseFragment;

import java.util.EnumMap;
import java.util.Map;

/**
 * The user's web site and social profiles, one field each; a changed field goes to the parent fragment, a
 * {@link Listener}, when it loses focus or the page closes.
 */
public class WebProfileFragment extends BaseFragment {

    public interface Listener {
        void onWebProfileChanged(WebProfileType webProfileType, String url);
    }

    /**
     * Declaration order sets the order of the fields and of the EnumMaps; the constant names
     * double as argument keys.
     */
    public enum WebProfileType {
        WEBSITE(R.string.web_profile_website),
        GOOGLE(R.string.web_profile_google),
        FACEBOOK(R.string.web_profile_facebook),
        TWITTER(R.string.web_profile_twitter),
        INSTAGRAM(R.string.web_profile_instagram),
        YOUTUBE(R.string.web_profile_youtube),
        XING(R.string.web_profile_xing),
        LINKED_IN(R.string.web_profile_linked_in);

        private final int labelRes;

        WebProfileType(@StringRes int labelRes) {
            this.labelRes = labelRes;
        }

        @StringRes
        public int getLabelRes() {
            return labelRes;
        }
    }

    /**
     * Filled in onCreateView; report reads the current text of a type from here.
     */
    private final Map<WebProfileType, EditText> fields = new EnumMap<>(WebProfileType.class);
    /**
     * Starts as the text each field was filled with, so an untouched field is never reported.
     */
    private Map<WebProfileType, String> reported;

    /** The user's profiles that are set (the web site from the contact), in the order of {@link WebProfileType}. */
    @NonNull
    public static Map<WebProfileType, String> getWebProfiles(@Nullable User user) {
        final Map<WebProfileType, String> profiles = new EnumMap<>(WebProfileType.class);
        if (user == null) {
            return profiles;
        }
        // The web site comes from the contact's homepage, not from the WebProfile; a null contact
        // leaves it out.
        put(profiles, WebProfileType.WEBSITE, user.getContact() != null ? user.getContact().getHomepage() : null);
        final WebProfile web = user.getWebProfile();
        if (web != null) {
            put(profiles, WebProfileType.GOOGLE, web.getGoogle());
            put(profiles, WebProfileType.FACEBOOK, web.getFacebook());
            put(profiles, WebProfileType.TWITTER, web.getTwitter());
            put(profiles, WebProfileType.INSTAGRAM, web.getInstagram());
            put(profiles, WebProfileType.YOUTUBE, web.getYoutube());
            put(profiles, WebProfileType.XING, web.getXing());
            put(profiles, WebProfileType.LINKED_IN, web.getLinkedIn());
        }
        return profiles;
    }

    /**
     * Null or empty URLs get no entry: an empty homepage gives no WEBSITE key.
     */
    private static void put(Map<WebProfileType, String> profiles, WebProfileType type, @Nullable String url) {
        if (url != null && !url.isEmpty()) {
            profiles.put(type, url);
        }
    }

    /**
     * A null user gives empty arguments, so every field starts with "".
     */
    public static WebProfileFragment newInstance(@Nullable User user) {
        final Bundle args = new Bundle();
        for (Map.Entry<WebProfileType, String> profile : getWebProfiles(user).entrySet()) {
            args.putString(profile.getKey().name(), profile.getValue());
        }
        final WebProfileFragment fragment = new WebProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        reported = new EnumMap<>(WebProfileType.class);
        final LinearLayout form = new LinearLayout(requireContext());
        form.setOrientation(LinearLayout.VERTICAL);
        for (WebProfileType type : WebProfileType.values()) {
            final EditText field = new EditText(requireContext());
            field.setHint(type.getLabelRes());
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            // A missing key reads as "", the same value report compares an untouched empty field
            // against.
            final String url = requireArguments().getString(type.name(), "");
            field.setText(url);
            reported.put(type, url);
            // Losing focus reports the field; typing alone does not.
            field.setOnFocusChangeListener((view, hasFocus) -> {
                if (!hasFocus) {
                    report(type);
                }
            });
            fields.put(type, field);
            form.addView(field);
        }
        final ScrollView root = new ScrollView(requireContext());
        root.setBackgroundColor(0xFFFFFFFF);
        root.addView(form);
        return root;
    }

    private void report(WebProfileType type) {
        // Trimmed before comparing: with "x" last reported, a field holding "x " sends nothing,
        // while a cleared field sends "".
        final String url = fields.get(type).getText().toString().trim();
        // Without a Listener parent nothing is recorded, so the same change is tried again on the
        // next report.
        if (!url.equals(reported.get(type)) && getParentFragment() instanceof Listener) {
            reported.put(type, url);
            // Stored in the arguments so a recreated view starts from the reported value.
            requireArguments().putString(type.name(), url);
            ((Listener) getParentFragment()).onWebProfileChanged(type, url);
        }
    }

    @Override
    public void onPause() {
        // Reports every field here so an edit in the still-focused field is passed on when the
        // page closes.
        for (WebProfileType type : WebProfileType.values()) {
            report(type);
        }
        super.onPause();
    }
}
