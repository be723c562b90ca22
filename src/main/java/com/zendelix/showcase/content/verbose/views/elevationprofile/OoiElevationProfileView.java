/*
 * Shows a route's elevation profile, with duration, ascent, descent and distance, inside a sliding
 * drawer whose pager can hold extra pages beside the profile. Content arrives by double dispatch:
 * bind passes this view to the detailed object's apply, which calls back the matching handle
 * method, and only the Tour and Track handlers act. Either one fills the metrics header and,
 * unless a template collection was set first, the profile data. Events from drawer, pager and
 * profile reach every registered ElevationProfileListener, and DefaultProfileListener turns them
 * into one shared map marker. Calls to update move a progress fraction along the profile, but only
 * once a template is set.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.formatting.AltitudeFormatter;
import com.zendelix.formatting.DistanceFormatter;
import com.zendelix.formatting.FormatterFactory;
import com.zendelix.formatting.ValueFormatter;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.views.SlidingDrawer;
import com.zendelix.hohetauern.R;
import com.zendelix.navigation.RouteCourse;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.content.verbose.ActionListener;
import com.zendelix.showcase.content.verbose.views.OoiDetailedModule;
import com.zendelix.showcase.framework.NavigationRequest;
import com.zendelix.showcase.framework.views.LockableViewPager;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.icon.MarkerFactory;
import com.zendelix.showcase.routecourse.RouteCourseRenderer;

import java.util.ArrayList;
import java.util.List;

public class OoiElevationProfileView extends LinearLayout implements OoiDetailedAction, OoiDetailedModule,
        RouteCourseRenderer {

    /**
     * Header row, which holds the metric texts; its padding follows setPadding.
     */
    private ViewGroup headerLayout;
    private TextView clockText;
    private TextView ascentText;
    private TextView descentText;
    private TextView distanceText;

    private SlidingDrawer slidingDrawer;
    private RelativeLayout handlerLayout;
    private ImageView toggleImage;
    private LockableViewPager viewPager;
    private TabLayout pagerDots;
    private View pagerDotsDivider;

    /**
     * Replaced, not edited, whenever pages are added or removed, so pager lookups must go through
     * this field rather than a saved reference.
     */
    private ViewListPagerAdapter pagerAdapter;

    /**
     * Always a page of the pager; isProfileVisible looks up its index to tell whether the profile
     * is on screen.
     */
    private ElevationProfileLayout elevationProfileLayout;
    private ElevationProfileView elevationProfileView;

    private DistanceFormatter formatter;
    private AltitudeFormatter altitudeFormatter;
    private ValueFormatter valueFormatter;
    /**
     * Read only inside updateMetrics, so changing it takes effect on the next metrics update, not
     * on text already shown.
     */
    private boolean timeFormatWithSeconds;

    /**
     * May hold one null entry, since addListener does not reject null; every loop that notifies
     * listeners skips nulls.
     */
    private List<ElevationProfileListener> listeners;

    /**
     * While non-null it wins over data from handle(Tour) or handle(Track), and it turns on
     * progress updates in update.
     */
    private GeoJsonFeatureCollection template;

    public OoiElevationProfileView(Context context) {
        super(context);
        init(context, null);
    }

    public OoiElevationProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Called by both constructors, so every field is set before any handle, setter or listener
     * call can arrive.
     */
    private void init(Context context, AttributeSet attrs) {
        listeners = new ArrayList<>();

        FormatterFactory formatterFactory = FormatterFactory.of(context);
        formatter = formatterFactory.createDistanceFormatter();
        altitudeFormatter = formatterFactory.createElevationFormatter();
        valueFormatter = formatterFactory.createValueFormatter();
        timeFormatWithSeconds = false;

        // The layout is inflated into this view itself, so every findViewById below searches the
        // inflated children.
        inflate(context, R.layout.ooi_details_module_elevation_profile_view, this);

        setOrientation(VERTICAL);

        // Animates the header's children appearing or disappearing, such as the handler being
        // hidden for premium tours.
        LayoutTransition transition = new LayoutTransition();
        setLayoutTransition(transition);

        headerLayout = findViewById(R.id.elevation_profile_header_layout);
        headerLayout.setOnClickListener(v -> onHeaderClick());
        clockText = findViewById(R.id.elevation_clock_text);
        descentText = findViewById(R.id.elevation_descent_text);
        ascentText = findViewById(R.id.elevation_ascent_text);
        distanceText = findViewById(R.id.elevation_distance_text);

        slidingDrawer = findViewById(R.id.elevation_profile_sliding_drawer);
        handlerLayout = findViewById(R.id.elevation_profile_handler);
        headerLayout.setOnClickListener(v -> onToggleClick());
        slidingDrawer.setOnDrawerOpenListener(this::onDrawerOpened);
        slidingDrawer.setOnDrawerCloseListener(this::onDrawerClosed);
        slidingDrawer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onDrawerLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        toggleImage = findViewById(R.id.elevation_profile_image_toggle);

        viewPager = findViewById(R.id.view_pager);
        // Keeps up to two pages on each side of the current one attached, so switching pages does
        // not rebuild the profile.
        viewPager.setOffscreenPageLimit(2);
        elevationProfileLayout = new ElevationProfileLayout(getContext());
        elevationProfileView = elevationProfileLayout.getElevationProfileView();
        elevationProfileView.setWithWayInfo(true);
        elevationProfileView.setWithPois(true);
        elevationProfileView.setWithWaypoints(true);
        // During a drag the drawer is expanded and the pager locked, so a sideways drag along the
        // profile moves the selection instead of turning the page; ending the drag collapses the
        // drawer and unlocks the pager.
        elevationProfileView.setProfileListener(new ElevationProfileView.ProfileInteractionListener() {
            @Override
            public void onDragStarted() {
                slidingDrawer.expand();
                viewPager.setLocked(true);
            }

            @Override
            public void onDragEnded() {
                slidingDrawer.collapse();
                viewPager.setLocked(false);
            }

            @Override
            public void onPositionChanged(ApiLocation location, String snippet) {
                // Worked out once per position change and handed to each listener, so a listener
                // can drop its marker when another page is showing.
                boolean isProfileVisible = isProfileVisible();
                for (ElevationProfileListener listener : listeners) {
                    if (listener != null) {
                        listener.onLocationSelected(location, snippet, isProfileVisible);
                    }
                }
            }
        });
        // Any relayout of the profile redraws the drawer, so the drawer's content keeps up with
        // the profile's new size.
        elevationProfileView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onProfileLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        // The profile starts as the only page; addView and removePagerView later build new
        // adapters around the edited list.
        pagerAdapter = new ViewListPagerAdapter(CollectionUtils.wrap(elevationProfileLayout));
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                          int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Leaving the profile page removes the location marker from the map, since the
                // selection it points to is no longer on screen.
                if (!isProfileVisible()) {
                    for (ElevationProfileListener listener : listeners) {
                        if (listener != null) {
                            listener.clearMarker();
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        pagerDots = findViewById(R.id.elevation_profile_pager_dots);
        pagerDotsDivider = findViewById(R.id.elevation_profile_pager_dots_divider);

        // With autoRefresh set to true, the dots follow each new adapter that setAdapter installs,
        // so page changes need no further wiring here.
        pagerDots.setupWithViewPager(viewPager, true);
        updatePagerVisibility();

        // The view stays hidden until handle(Tour) or handle(Track) shows it; in a layout editor
        // preview it stays visible so the layout can be inspected.
        if (!isInEditMode()) {
            setVisibility(GONE);
        }
    }

    private void onHeaderClick() {
        rotateToggle();
    }

    private void onToggleClick() {
        setDrawerOpen(!isDrawerOpen());
    }

    /**
     * The toggle turns on both opening and closing, so its arrow flips each time the drawer
     * changes state.
     */
    private void onDrawerOpened() {
        rotateToggle();
        for (ElevationProfileListener listener: listeners) {
            if (listener != null) {
                listener.onProfileOpened();
            }
        }
    }

    private void onDrawerClosed() {
        rotateToggle();
        // Closing also drops the selected point, so reopening starts with no selection.
        elevationProfileView.clearSelection();
        for (ElevationProfileListener listener: listeners) {
            if (listener != null) {
                listener.onProfileClosed();
            }
        }
    }

    /**
     * Only a change in width asks the profile to lay out again; a move or height change, as when
     * the drawer slides, does not. For example, going from left 0 right 720 to left 0 right 1080
     * changes the width from 720 to 1080 and triggers a relayout.
     */
    private void onDrawerLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        final int oldWidth = Math.abs(oldLeft - oldRight);
        final int width = Math.abs(left - right);
        if (width != oldWidth) {
            elevationProfileView.requestLayout();
        }
    }

    private void onProfileLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        slidingDrawer.invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Markers are cleared before detaching, so no marker stays on the map after this view has
        // left the screen.
        for (ElevationProfileListener listener : listeners) {
            if (listener != null) {
                listener.clearMarker();
            }
        }
        super.onDetachedFromWindow();
    }

    /**
     * True when the pager holds only one page, which is then the profile, or when the current item
     * is the profile's index in the page list.
     */
    private boolean isProfileVisible() {
        return pagerAdapter.getCount() == 1 || viewPager.getCurrentItem() == pagerAdapter.getViews().indexOf(elevationProfileLayout);
    }

    public void setPois(List<OoiSnippet> pois) {
        elevationProfileView.setPois(pois);
    }

    public void setWaypoints(List<Waypoint> waypoints) {
        elevationProfileView.setWaypoints(waypoints);
    }

    public int getCurrentPageIndex() {
        return viewPager.getCurrentItem();
    }

    public void setPageIndex(int index) {
        viewPager.setCurrentItem(index);
    }

    public boolean containsView(View view) {
        return pagerAdapter.getViews().contains(view);
    }

    /**
     * Refuses a view that is already a page and returns false; otherwise returns true after
     * rebuilding the adapter.
     */
    public boolean addView(int position, View view) {
        if (containsView(view)) {
            return false;
        }

        List<View> views = pagerAdapter.getViews();
        // The position is clamped into range: with two pages, -3 inserts at 0 and 10 appends at
        // index 2.
        views.add(Math.min(Math.max(0, position), views.size()), view);

        // The touch mode follows the page count: a single page uses TOUCH_EVERYWHERE, more pages
        // use TOUCH_DOT.
        elevationProfileView.setInteractionMode(views.size() == 1
                ? ElevationProfileView.InteractionMode.TOUCH_EVERYWHERE
                : ElevationProfileView.InteractionMode.TOUCH_DOT);
        elevationProfileView.setWithWayInfo(true);

        // A fresh adapter is built from the edited list and set on the pager so that it picks up
        // the new page count and order.
        pagerAdapter = new ViewListPagerAdapter(views);
        viewPager.setAdapter(pagerAdapter);

        updatePagerVisibility();

        return true;
    }

    /**
     * Returns false and changes nothing when the view is not a page; otherwise applies the same
     * mode, adapter and visibility steps as addView.
     */
    public boolean removePagerView(View view) {
        List<View> views = pagerAdapter.getViews();
        if (views.remove(view)) {
            elevationProfileView.setInteractionMode(views.size() == 1
                    ? ElevationProfileView.InteractionMode.TOUCH_EVERYWHERE
                    : ElevationProfileView.InteractionMode.TOUCH_DOT);

            pagerAdapter = new ViewListPagerAdapter(views);
            viewPager.setAdapter(pagerAdapter);

            updatePagerVisibility();

            return true;
        }

        return false;
    }

    /**
     * Does not call the superclass, so the padding lands on the header and every page, not on this
     * layout itself; the profile layout is padded directly and also through the page loop.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        headerLayout.setPadding(left, top, right, bottom);

        elevationProfileLayout.setPadding(left, top, right, bottom);

        for (View view : pagerAdapter.getViews()) {
            view.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Dots, divider, pager margin and drawer offset all depend on whether there is more than one
     * page; each is written only when it differs, so calling this repeatedly avoids needless
     * relayouts.
     */
    private void updatePagerVisibility() {
        final boolean isVisible = pagerAdapter.getViews().size() > 1;
        final int newVisibility = isVisible ? View.VISIBLE : View.GONE;
        if (newVisibility != pagerDots.getVisibility()) {
            pagerDots.setVisibility(newVisibility);
        }
        if (newVisibility != pagerDotsDivider.getVisibility()) {
            pagerDotsDivider.setVisibility(newVisibility);
        }

        MarginLayoutParams params = (MarginLayoutParams) viewPager.getLayoutParams();
        int newMargin = isVisible ? DisplayUtils.dpToPxInt(getContext(), 25) : DisplayUtils.dpToPxInt(getContext(), 1);
        if (params.bottomMargin != newMargin) {
            params.bottomMargin = newMargin;
            viewPager.setLayoutParams(params);
        }

        // The expanded offset is the screen height less a fixed height, 280 dp with dots and 260
        // dp without. If heightPixels is 2000 and 280 dp comes to 840 px, the offset is 1160. The
        // drawer refreshes its layout only when the offset changes.
        int newDrawerOffset = getContext().getResources().getDisplayMetrics().heightPixels - (isVisible ?
                DisplayUtils.dpToPxInt(getContext(), 280) :
                DisplayUtils.dpToPxInt(getContext(), 260));
        if (slidingDrawer.getExpandedOffset() != newDrawerOffset) {
            slidingDrawer.setExpandedOffset(newDrawerOffset);
            slidingDrawer.refreshLayout();
        }
    }

    /**
     * rotationBy adds to the current angle, so each call flips the arrow by half a turn from
     * wherever it is.
     */
    private void rotateToggle() {
        ViewPropertyAnimator animator = toggleImage.animate();
        animator.rotationBy(180);
    }

    /**
     * Before the header is measured its height reads 0, so the 22 dp default from
     * defaultHeaderHeight is returned in its place.
     */
    public int getHeaderHeight() {
        int height;
        if (headerLayout != null) {
            height = headerLayout.getMeasuredHeight();
        } else {
            height = 0;
        }
        if (height == 0) {
            height = defaultHeaderHeight(getContext());
        }
        return height;
    }

    /**
     * With a null context there is no display density to convert with, so 0 is returned.
     */
    public static int defaultHeaderHeight(Context context) {
        if (context != null) {
            return DisplayUtils.dpToPxInt(context, 22);
        }

        return 0;
    }

    /**
     * Counts the pager only while this view is visible and the drawer is expanded; in every other
     * case it returns 0.
     */
    public int getDrawerHeight() {
        return getVisibility() == VISIBLE && isDrawerOpen() && viewPager != null ? viewPager.getMeasuredHeight() : 0;
    }


    public int getHandlerHeight() {
        return handlerLayout != null ? handlerLayout.getMeasuredHeight() : 0;
    }


    public int getPagerHeight() {
        return pagerDots != null ? pagerDots.getMeasuredHeight() : 0;
    }

    /**
     * A non-null template is loaded into the profile at once. A null template resets the user
     * distance to NaN but leaves the profile data as it is, and it lets later Tour or Track data
     * load again.
     */
    public void setTemplate(GeoJsonFeatureCollection template) {
        this.template = template;
        if (template != null) {
            elevationProfileView.setData(template);
        } else {
            elevationProfileView.setUserDistance(Double.NaN);
        }
    }

    public GeoJsonFeatureCollection getTemplate() {
        return template;
    }

    /**
     * An accepted range is a pair of fractions of the full length, for example 0.2 to 0.5; a pair
     * such as 0.5 to 0.5 is rejected.
     */
    public void setDistanceRange(double start, double end) {
        // Only ranges with 0 <= start < end <= 1 are applied
        if (Double.isNaN(start) || Double.isNaN(end) || start >= 1.0 || end > 1.0 || start < 0 || end <= 0 || end <= start) {
            return;
        }

        elevationProfileView.setDistanceRange(start, end);
    }

    /**
     * The glide, formatter and oax arguments are not used; content comes in only through the
     * handle methods.
     */
    @Override
    public void bind(OAX oax, GlideRequests glide, FormatterFactory formatterFactory, OoiDetailed ooiDetailed) {
        ooiDetailed.apply(this);
    }

    public boolean isSimplificationEnabled() {
        return elevationProfileView.isSimplificationEnabled();
    }

    public void setSimplificationEnabled(boolean enabled) {
        elevationProfileView.setSimplificationEnabled(enabled);
    }

    public void setTimeFormatWithSecondsEnabled(boolean enabled) {
        timeFormatWithSeconds = enabled;
    }

    public void setInteractionMode(ElevationProfileView.InteractionMode interactionMode) {
        elevationProfileView.setInteractionMode(interactionMode);
    }

    public void setStaticEnabled(boolean enabled) {
        elevationProfileView.setStatic(enabled);
    }

    public boolean isDrawerOpen() {
        return slidingDrawer.isExpanded();
    }

    /**
     * Branches on the current state: from expanded it calls moveToExpanded or moveToCollapsed,
     * from collapsed it calls expandAnimated or collapseAnimated.
     */
    public void setDrawerOpen(boolean open) {
        if (slidingDrawer.isExpanded()) {
            if (open) {
                slidingDrawer.moveToExpanded();
            } else {
                slidingDrawer.moveToCollapsed();
            }
        } else {
            if (open) {
                slidingDrawer.expandAnimated();
            } else {
                slidingDrawer.collapseAnimated();
            }
        }
    }

    /**
     * Makes the whole view visible, fills the header with the planned durations, and loads the
     * tour into the profile unless a template is set.
     */
    @Override
    public void handle(Tour tour) {
        setVisibility(VISIBLE);

        // Access counts only when meta, premium and the access flag are all present; any missing
        // link counts as no access.
        boolean isAllowed = tour.getMeta() != null
                && tour.getMeta().getPremium() != null
                && tour.getMeta().getPremium().isUserAccess();
        // The handler is hidden only for a tour labelled premium that the user may not access;
        // every other tour shows it.
        handlerLayout.setVisibility(tour.hasLabel(Label.PREMIUM) && !isAllowed ? GONE : VISIBLE);

        updateMetrics(tour.getMetrics(), false);

        if (template == null) {
            elevationProfileView.setData(tour);
        }
    }

    /**
     * A track always shows the handler and asks updateMetrics for the moving duration rather than
     * the minimal one.
     */
    @Override
    public void handle(Track track) {
        setVisibility(VISIBLE);
        handlerLayout.setVisibility(VISIBLE);
        updateMetrics(track.getMetrics(), true);

        if (template == null) {
            elevationProfileView.setData(track);
        }
    }

    /**
     * Has an empty body: none of this view's methods raise actions.
     */
    @Override
    public void setListener(ActionListener listener) {

    }

    @Override
    public void handle(AccessibilityReport accessibilityReport) {

    }

    @Override
    public void handle(AvalancheReport avalancheReport) {

    }

    @Override
    public void handle(Basket basket) {

    }

    @Override
    public void handle(Challenge challenge) {

    }

    @Override
    public void handle(Comment comment) {

    }

    @Override
    public void handle(Condition condition) {

    }

    @Override
    public void handle(CustomPage customPage) {

    }

    @Override
    public void handle(Document document) {

    }

    @Override
    public void handle(Event event) {

    }

    @Override
    public void handle(Facility facility) {

    }

    @Override
    public void handle(Gastronomy gastronomy) {

    }

    @Override
    public void handle(Guide guide) {

    }

    @Override
    public void handle(Hut hut) {

    }

    @Override
    public void handle(Image image) {

    }

    @Override
    public void handle(KnowledgePage knowledgePage) {

    }

    @Override
    public void handle(LandingPage landingPage) {

    }

    @Override
    public void handle(Literature literature) {

    }

    @Override
    public void handle(Lodging lodging) {

    }

    @Override
    public void handle(Offer offer) {

    }

    @Override
    public void handle(Organization organization) {

    }

    @Override
    public void handle(Poi poi) {

    }

    @Override
    public void handle(Region region) {

    }

    @Override
    public void handle(SkiResort skiResort) {

    }

    @Override
    public void handle(Story story) {

    }

    @Override
    public void handle(Task task) {

    }

    @Override
    public void handle(User user) {

    }

    @Override
    public void handle(Webcam webcam) {

    }

    /**
     * A null metrics object, or a null duration or elevation part, leaves that value at 0, so the
     * header still shows zeros rather than stale text.
     */
    public void updateMetrics(Metrics metrics, boolean isMovingUi) {
        // The moving duration is used only when isMovingUi is true and it is present; every other
        // case falls back to the minimal duration.
        double time = metrics != null && metrics.getDuration() != null
                ? isMovingUi && metrics.getDuration().getMoving() != null
                    ? metrics.getDuration().getMoving()
                    : metrics.getDuration().getMinimal()
                : 0;
        int ascent = metrics != null && metrics.getElevation() != null
                ? metrics.getElevation().getAscent()
                : 0;
        int descent = metrics != null && metrics.getElevation() != null
                ? metrics.getElevation().getDescent()
                : 0;
        int distance = metrics != null
                ? metrics.getLength()
                : 0;
        // When a track distance is present it replaces the length, truncated to whole units by
        // intValue, for example 12345.9 becomes 12345.
        if (metrics != null && metrics.getDistance() != null && metrics.getDistance().getTrack() != null) {
            distance = metrics.getDistance().getTrack().intValue();
        }

        distanceText.setText(formatter.formatValue(distance));
        // The duration is scaled by 60 before formatting; the same value yields the short text and
        // the spoken description, both following timeFormatWithSeconds.
        clockText.setText(valueFormatter.format(time * 60).formatShort(timeFormatWithSeconds));
        clockText.setContentDescription(valueFormatter.format(time * 60).formatWords(timeFormatWithSeconds));
        ascentText.setText(altitudeFormatter.formatAltitudeInt(ascent));
        descentText.setText(altitudeFormatter.formatAltitudeInt(descent));
    }

    /**
     * Ignores a listener that is already registered, so each one is notified at most once per
     * event.
     */
    public void addListener(ElevationProfileListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Without a template nothing happens. With one, the profile gets the covered share of the
     * route: 3000 covered of 12000 in total gives 0.25.
     */
    @Override
    public void update(OAX oax, GlideRequests glide, FormatterFactory formatterFactory, RouteCourse routeCourse) {
        if (template != null) {
            double traveled = routeCourse.getCoveredDistance();
            double total = routeCourse.getRouteDistance();
            elevationProfileView.setUserDistance(traveled / total);
        }
    }

    /**
     * Serves a fixed list of ready-made views as pages; each change to the list needs a new
     * adapter, as addView and removePagerView do.
     */
    private static class ViewListPagerAdapter extends PagerAdapter {
        private final List<View> views;

        /**
         * Rejects a null or empty list with IllegalArgumentException, so every adapter has at
         * least one page.
         */
        private ViewListPagerAdapter(List<View> views) {
            if (views == null || views.isEmpty()) {
                throw new IllegalArgumentException("You must not pass an empty list of views");
            }

            this.views = CollectionUtils.safeCopy(views);
        }

        public List<View> getViews() {
            return CollectionUtils.safeCopy(views);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final View view = views.get(position);

            // A view can have only one parent, so a page still attached from an earlier adapter is
            // detached before it is added to the container.
            if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }

            container.addView(view);
            return view;
        }

        /**
         * The object is the view returned by instantiateItem, so it can be removed from the
         * container directly.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        /**
         * Identity comparison works because instantiateItem returns the page view itself as its
         * key.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Receives drawer opening and closing, location selection with a flag telling whether the
     * profile page is showing, and requests to remove any marker.
     */
    public interface ElevationProfileListener {
        void onProfileOpened();

        void onProfileClosed();

        void onLocationSelected(ApiLocation location, String snippet, boolean isProfileVisible);

        void clearMarker();
    }

    /**
     * Gives callers a ready listener that keeps a single map marker in step with the profile
     * selection.
     */
    public static ElevationProfileListener createMarkerListener(NavigationRequest request) {
        return new DefaultProfileListener(request);
    }

    /**
     * Every map change waits on request.addMapResultListener, so it happens when the request
     * delivers a MapInteraction, not during the call itself.
     */
    public static class DefaultProfileListener implements ElevationProfileListener {
        private final NavigationRequest request;

        public DefaultProfileListener(NavigationRequest request) {
            this.request = request;
        }

        @Override
        public void onProfileOpened() {
        }

        @Override
        public void onProfileClosed() {
            clearMarker();
        }

        /**
         * When the profile is not on screen, the marker is removed instead of being moved to the
         * new location.
         */
        @Override
        public void onLocationSelected(ApiLocation location, String snippet, boolean isProfileVisible) {
            if (!isProfileVisible) {
                clearMarker();
                return;
            }

            request.addMapResultListener((mapInteraction) -> {
                showMarker(location, snippet, mapInteraction);
            });
        }

        private void showMarker(ApiLocation location, String snippet, MapBoxFragment.MapInteraction mapInteraction) {
            placeMarker(mapInteraction, location, snippet);
        }

        /**
         * Static, so clearMarker can pass it as a method reference; the key matches the one
         * placeMarker uses.
         */
        private static void removeMarker(MapBoxFragment.MapInteraction mapInteraction) {
            mapInteraction.removeMarker("elevation_profile_marker");
        }

        @Override
        public void clearMarker() {
            request.addMapResultListener(OoiElevationProfileView.DefaultProfileListener::removeMarker);
        }

        /**
         * Reuses the existing marker when there is one and updates only its snippet and position;
         * otherwise it creates a dot marker under the same key, so the map never holds more than
         * one marker under that key.
         */
        private void placeMarker(MapBoxFragment.MapInteraction mapInteraction, ApiLocation position, String snippet) {
            final Marker marker = mapInteraction.getMarker("elevation_profile_marker");
            if (marker != null) {
                marker.setSnippet(snippet);
                marker.setPosition(new LatLng(position.getLatitude(), position.getLongitude()));
            } else {
                // With no context there is no way to build the dot icon, so no marker is created.
                Context context = request.getContext();
                if (context != null) {
                    MarkerOptions newMarker = new MarkerOptions()
                            .snippet(snippet)
                            .position(new LatLng(position.getLatitude(), position.getLongitude()))
                            .icon(IconFactory.getInstance(context).fromBitmap(MarkerFactory.createDot(context)));
                    mapInteraction.addMarker("elevation_profile_marker", newMarker);
                }
            }
        }
    }
}
