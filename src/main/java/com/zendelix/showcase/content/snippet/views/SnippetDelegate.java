/*
 * Fills a snippet row's content views for any OOI type. bind sets the title, optionally the
 * category and region, and clears the teaser. It then lets the snippet dispatch to the handle
 * overload of its own type, where types with a teaser text set it. Subclasses override handlers to
 * add their own fields, and the listener is kept in a protected field for them.
 */
package com.zendelix.showcase.content.snippet.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.formatting.FormatterFactory;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.snippet.*;
import com.zendelix.showcase.content.OoiTitleFormatter;
import com.zendelix.showcase.content.snippet.SnippetCallback;

/**
 * Binds the content part of an {@link OoiSnippetView} (the layout inflated into its "content"
 * view): the title, category, region and teaser texts every snippet has, then the type's own
 * fields through {@link OoiSnippet#apply} (subclasses override the handle method of their type).
 */
public abstract class SnippetDelegate implements OoiSnippetAction {

    protected final ConstraintLayout contentView;
    protected final Context mContext;
    protected final TextView mTitle;
    /**
     * Null when the layout has no first teaser view, in which case setTeaser does nothing.
     */
    @Nullable
    protected final TextView mTeaser;
    @Nullable
    protected SnippetCallback listener;
    private boolean debugShowIds;

    public SnippetDelegate(@NonNull ConstraintLayout contentView) {
        this.contentView = contentView;
        this.mContext = contentView.getContext();
        // A layout without a title view gets a detached TextView, so bindTitle can write to mTitle
        // without a null check.
        TextView title = contentView.findViewById(R.id.snippet_title);
        this.mTitle = title != null ? title : new TextView(mContext);
        this.mTeaser = contentView.findViewById(R.id.text_teaser_first);
    }

    /**
     * Binds just as bind does, including category and region.
     */
    public void bindSnippet(@NonNull OAX oax, @NonNull GlideRequests glideRequests, @NonNull FormatterFactory formatter, @NonNull OoiSnippet snippet) {
        bind(oax, glideRequests, formatter, snippet);
    }

    public void bind(@NonNull OAX oax, @NonNull GlideRequests glideRequests, @NonNull FormatterFactory formatter, @NonNull OoiSnippet snippet) {
        bind(oax, glideRequests, formatter, snippet, true);
    }

    /** Binds the common texts ([withTexts]: also category and region), then the type's fields. */
    public void bind(@NonNull OAX oax, @NonNull GlideRequests glideRequests, @NonNull FormatterFactory formatter, @NonNull OoiSnippet snippet, boolean withTexts) {
        // The title is set before any type handler runs, so a handler may change it afterwards.
        bindOoiSnippet(snippet);
        if (withTexts) {
            // Views missing from the layout come back null, and bindTexts skips them.
            bindTexts(contentView.findViewById(R.id.text_category), contentView.findViewById(R.id.text_separator),
                contentView.findViewById(R.id.text_region), snippet);
        }
        // Clears any teaser from a previous bind, so a type whose handler sets none shows no stale
        // text.
        setTeaser(null);
        // apply calls back the handle overload of the snippet's type, as the class comment
        // describes.
        snippet.apply(this);
    }

    public void bindOoiSnippet(@NonNull OoiSnippet ooiSnippet) {
        bindTitle(ooiSnippet);
    }

    public void bindTitle(@NonNull OoiSnippet snippet) {
        CharSequence title = OoiTitleFormatter.format(mContext, snippet);
        // Example: with debugShowIds set, title "Summit" and id "42" show as "Summit (42)".
        mTitle.setText(debugShowIds ? title + " (" + snippet.getId() + ")" : title);
        // Set visible on each bind, even when the formatted title is empty.
        mTitle.setVisibility(View.VISIBLE);
    }

    /** Category and region, with the separator only when both are shown. */
    public void bindTexts(@Nullable TextView category, @Nullable TextView separator, @Nullable TextView region, @NonNull OoiSnippet snippet) {
        // A missing category or region gives null, which hides its view.
        String categoryTitle = snippet.getCategory() != null ? snippet.getCategory().getTitle() : null;
        String regionTitle = snippet.getPrimaryRegion() != null ? snippet.getPrimaryRegion().getTitle() : null;
        setText(category, categoryTitle);
        setText(region, regionTitle);
        if (separator != null) {
            separator.setVisibility(categoryTitle != null && regionTitle != null ? View.VISIBLE : View.GONE);
        }
    }

    protected static void setText(@Nullable TextView view, @Nullable CharSequence text) {
        if (view != null) {
            view.setText(text);
            // Null and empty text both hide the view; for example, "" gives GONE. A null view is
            // ignored.
            view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    protected void setTeaser(@Nullable CharSequence text) {
        setText(mTeaser, text);
    }

    public void setDebugShowIds(boolean show) {
        debugShowIds = show;
    }

    /**
     * Final and routed through setListener, so a subclass overriding setListener sees callbacks
     * set by either method.
     */
    public final void setEventListener(@Nullable SnippetCallback callback) {
        setListener(callback);
    }

    public void setListener(@Nullable SnippetCallback snippetCallback) {
        listener = snippetCallback;
    }

    // One handler per snippet type; a delegate overrides those of the types it shows.
    @Override public void handle(AccessibilityReportSnippet snippet) { }
    @Override public void handle(AvalancheReportSnippet snippet) { }
    /**
     * Types that carry a teaser text show it here. The other handlers leave the teaser as bind
     * cleared it.
     */
    @Override public void handle(BasketSnippet snippet) { setTeaser(snippet.getTeaserText()); }
    @Override public void handle(ChallengeSnippet snippet) { }
    @Override public void handle(CommentSnippet snippet) { setTeaser(snippet.getTeaserText()); }
    @Override public void handle(ConditionSnippet snippet) { setTeaser(snippet.getTeaserText()); }
    @Override public void handle(CustomPageSnippet snippet) { setTeaser(snippet.getTeaserText()); }
    @Override public void handle(DocumentSnippet snippet) { }
    @Override public void handle(EventSnippet snippet) { setTeaser(snippet.getTeaserText()); }
    @Override public void handle(FacilitySnippet snippet) { }
    @Override public void handle(GastronomySnippet snippet) { setTeaser(snippet.getTeaserText()); }
    @Override public void handle(GuideSnippet snippet) { setTeaser(snippet.getTeaserText()); }
    @Override public void handle(HutSnippet snippet) { }
    @Override public void handle(ImageSnippet snippet) { }
    @Override public void handle(KnowledgePageSnippet snippet) { setTeaser(snippet.getTeaserText()); }
    @Override public void handle(LandingPageSnippet snippet) { setTeaser(snippet.getTeaserText()); }
    @Override public void handle(LiteratureSnippet snippet) { setTeaser(snippet.getTeaserText()); }
    @Override public void handle(LodgingSnippet snippet) { }
    @Override public void handle(OfferSnippet snippet) { setTeaser(snippet.getTeaserText()); }
    /**
     * The base type's handler binds nothing beyond what bind already set.
     */
    @Override public void handle(OoiSnippet snippet) { }
    @Override public void handle(OrganizationSnippet snippet) { setTeaser(snippet.getTeaserText()); }
    @Override public void handle(PoiSnippet snippet) { setTeaser(snippet.getTeaserText()); }
    @Override public void handle(RegionSnippet snippet) { setTeaser(snippet.getTeaserText()); }
    @Override public void handle(SkiResortSnippet snippet) { setTeaser(snippet.getTeaserText()); }
    @Override public void handle(StorySnippet snippet) { setTeaser(snippet.getTeaserText()); }
    @Override public void handle(TaskSnippet snippet) { setTeaser(snippet.getTeaserText()); }
    @Override public void handle(TourSnippet snippet) { setTeaser(snippet.getTeaserText()); }
    @Override public void handle(TrackSnippet snippet) { setTeaser(snippet.getTeaserText()); }
    @Override public void handle(UserSnippet snippet) { }
    @Override public void handle(WebcamSnippet snippet) { setTeaser(snippet.getTeaserText()); }
}
