/*
 * Hosts the app's main screen: a drawer, a bottom navigation bar, a map fragment that stays in the
 * layout, and two fragment containers, one for pages and one for overlays. Selections from the
 * bottom bar, the drawer and the drawer header's activities menu all reach
 * onNavigationItemSelected, which hands them to a MenuFragmentNavigator that owns the root page of
 * each menu item. Pages pushed on top go through showPage and the back stack, and overlays go
 * through showOverlay, whose fragment tag stores the drawer lock mode that popBackStack later
 * restores. updateLayout is the central refresh: it reads the current page's needs, slides the
 * bottom bar, locks or unlocks the drawer, configures the map and tints the status bar. Map events
 * from the map fragment are passed on to every listener registered with addMapListener.
 */
package com.zendelix.showcase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.framework.display.DisplayStats;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.ContentReachRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.LogonOrganization;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.viewmodel.CurrentUserViewModel;
import com.zendelix.showcase.viewmodel.SessionViewModel;
import com.zendelix.showcase.community.ProWelcomeFragment;
import com.zendelix.showcase.community.login.ForceLoginFragment;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ColorParser;
import com.zendelix.showcase.framework.DeviceUtils;
import com.zendelix.showcase.framework.NavigationRequest;
import com.zendelix.showcase.framework.OverlayIntents;
import com.zendelix.showcase.framework.PageBackground;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.membership.FragmentTransactionKt;
import com.zendelix.showcase.framework.membership.LiveDataKt;
import com.zendelix.showcase.framework.membership.UserKt;
import com.zendelix.showcase.framework.navigation.LayoutState;
import com.zendelix.showcase.framework.navigation.MenuFragmentNavigator;
import com.zendelix.showcase.framework.navigation.MenuLayout;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.framework.navigation.NavigationConfig;
import com.zendelix.showcase.framework.views.StandardButton;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.map.MapOptions;
import com.zendelix.showcase.map.MapTrackingMode;
import com.zendelix.showcase.modules.ChristmasPresentDialog;
import com.zendelix.showcase.purchase.BillingManager;
import com.zendelix.showcase.purchase.Plan;
import com.zendelix.showcase.purchase.PurchaseSettings;
import com.zendelix.showcase.settings.DialogSuppressionStore;
import com.zendelix.showcase.settings.VersionInfo;
import com.zendelix.showcase.settings.VersionInstall;
import com.zendelix.showcase.settings.VersionState;
import com.zendelix.showcase.settings.VersionUpdate;
import com.zendelix.showcase.splash.SplashScreenDialog;
import com.zendelix.showcase.splash.SplashScreenReceiver;
import com.zendelix.showcase.trackrecorder.TrackRecorder;
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings;
import com.zendelix.showcase.utils.LayoutUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The main activity of the app
 */
public class MainActivity extends AppCompatActivity implements
        BottomNavigationView.OnNavigationItemSelectedListener,
        NavigationView.OnNavigationItemSelectedListener,
        BaseFragment.NavigationDelegate,
        NavigationRequest.MenuPageCallback,
        NavigationRequest.PageHost,
        MapFragment.MapHost,
        MapFragment.MapListener {

    /**
     * View references looked up once in onCreate; the last four come from the drawer header, so
     * they exist only after the navigation view's header has been inflated.
     */
    private BottomNavigationView bottomNavigationView;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private MenuLayout menuLayout;
    /**
     * Map fragment declared in the activity layout and found by id; several map methods below
     * check it, and its view, for null before use.
     */
    private MapFragment mapFragment;
    private StandardButton loginButton;
    private LinearLayout proMembershipLayout;
    private ImageView visualImageView;

    /**
     * Owns the root page for each menu item across all three menus; its state is saved under
     * state_fragment_adapter in onSaveInstanceState and restored in onCreate.
     */
    private MenuFragmentNavigator fragmentAdapter;
    /**
     * Handles both the launch intent and later intents; a true result from handleIntent is counted
     * as a deep link start for analytics.
     */
    private IntentBundles intentHandler;

    // The height the bottom bar should be moved down
    private int bottomBarTranslation;

    /**
     * Action mode started through beginActionMode; finishActionMode ends and clears it before
     * every page change, overlay, pop and menu selection.
     */
    private ActionMode actionMode;
    /**
     * Set only when community and in-app purchases are both enabled, and otherwise null, which
     * onResume checks before refreshing.
     */
    private BillingManager purchaseManager;
    private SessionViewModel mainViewModel;

    /**
     * Receivers of the map callbacks, called in registration order; addMapListener skips
     * duplicates, so each listener gets one call per event.
     */
    private List<MapFragment.MapListener> mapListeners;

    /**
     * Held in a field so that onStart and onStop pass the same instance to register and
     * unregister.
     */
    @NonNull
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (sharedPreferences, key) -> handlePreferenceChange(sharedPreferences, key);

    /**
     * Registered from onStart to onStop; on a splash dismissal it shows the startup dialogs unless
     * one of the two checks below returns first.
     */
    @NonNull
    private SplashScreenReceiver broadcastReceiver = new SplashScreenReceiver() {

        @Override
        public void onDismissSplash() {
            // With dms enabled no startup dialogs are shown from here; in that mode a logged-out
            // user is sent to the forced login overlay by updateUserUi instead.
            if (getResources().getBoolean(R.bool.dms__enabled)) {
                return;
            }
            // With the merge setting on, the dialogs are also skipped while the forced login
            // overlay is the one on screen, so they do not open behind it.
            if (getResources().getBoolean(R.bool.viewranger_merge__enabled)
                    && hasOverlay() && (getOverlayFragment() instanceof ForceLoginFragment)) {
                return;
            }

            showStartupDialogs();
        }
    };

    /**
     * Creates the listener list before onCreate, so fragments restored during super.onCreate can
     * already register map listeners.
     */
    public MainActivity() {
        mapListeners = new ArrayList<>();
    }

    /**
     * Any change to the watched preferences refreshes the track recorder subtitle; the key is not
     * looked at, and nothing happens while navigation is disabled.
     */
    private void handlePreferenceChange(SharedPreferences sp, String key) {
        if (LayoutUtils.isNavigationEnabled(getApplicationContext())) {
            updateTrackRecorderItem();
        }
    }

    /**
     * Builds the whole screen in a fixed order: theme, window styling, views, navigator and menus,
     * restored or initial selection, observers, intent handling, then start-only work.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that every view
        // inflates with it.
        applyTheme();

        super.onCreate(savedInstanceState);

        Window window = getWindow();
        DeviceUtils.applyNavigationBarStyle(window, getApplicationContext());
        DeviceUtils.applyStatusBarStyle(window, getApplicationContext());

        setContentView(R.layout.activity_main);

        ViewModelProvider viewModelProvider = new ViewModelProvider(this);

        // Scoped to this activity, so the same view model instance survives configuration changes.
        mainViewModel = viewModelProvider.get(SessionViewModel.class);

        // After recreation the bottom bar starts at its last offset instead of 0, so it does not
        // jump before the first updateLayout animates it.
        if (savedInstanceState != null) {
            bottomBarTranslation = savedInstanceState.getInt("state_translation_bottom_bar");
        }

        mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);

        navigationView = findViewById(R.id.nav_view);
        drawerLayout = findViewById(R.id.drawer_layout);

        // Sizes the header's placeholder to the status bar height so the header content starts
        // below the status bar.
        LinearLayout drawerHeader = (LinearLayout) navigationView.getHeaderView(0);
        drawerHeader.findViewById(R.id.status_bar_placeholder).getLayoutParams().height = DeviceUtils.getStatusBarHeight(this);

        menuLayout = drawerHeader.findViewById(R.id.header_layout_activities_menu);
        menuLayout.setOnNavigationItemSelectedListener(this);

        loginButton = drawerHeader.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(MainActivity.this::onLoginClick);

        visualImageView = drawerHeader.findViewById(R.id.image_view_visual);

        EditText searchView = drawerHeader.findViewById(R.id.edit_text_start_search);
        searchView.setOnClickListener(this::onStartSearchClick);
        // Gaining focus counts as a click, so focus reached by keyboard or accessibility also
        // opens the search screen rather than letting the user type in the drawer.
        searchView.setOnFocusChangeListener((v, hasFocus) -> onSearchFocusChanged(searchView, v, hasFocus));

        proMembershipLayout = drawerHeader.findViewById(R.id.btn_layout_start_pro_membership);
        Button proMembershipButton = drawerHeader.findViewById(R.id.btn_start_pro_membership);
        proMembershipButton.setOnClickListener(this::onStartProMembershipClick);

        navigationView.setNavigationItemSelectedListener(this);

        bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);

        // Tint the bottom bar icons and text manually if the selected text color
        // has too little contrast
        tintBottomBar();

        // Applies the offset restored above, or 0 on a fresh start.
        bottomNavigationView.setTranslationY(bottomBarTranslation);

        // The true flag makes PageBackground watch nested child fragments as well as top-level
        // ones.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new PageBackground(), true);
        fragmentAdapter = new MenuFragmentNavigator(this, getSupportFragmentManager(), R.id.main_fragment_container);
        fragmentAdapter.setPageCallback(this);

        // All three menus are filled by the same navigator, which later resolves a selection from
        // any of them by its item id.
        fragmentAdapter.populateMenu(R.menu.appbuilder__menu__bottom_bar, bottomNavigationView.getMenu());
        fragmentAdapter.populateMenu(R.menu.appbuilder__menu__main, navigationView.getMenu());
        fragmentAdapter.populateMenu(R.menu.appbuilder__menu__activities, menuLayout.getMenu());

        // When the navigator changes an item, only the view that owns that menu is redrawn, see
        // invalidateMenu.
        fragmentAdapter.setMenuItemCallback(this::invalidateMenu);

        // On recreation the navigator restores its pages instead of selecting an item again, and
        // the bottom bar check mark comes from the id saved in onSaveInstanceState, where -1 means
        // none was checked.
        if (savedInstanceState != null) {
            Parcelable theState = savedInstanceState.getParcelable("state_fragment_adapter");
            fragmentAdapter.restoreState(theState, getClassLoader());
            final int selectedItemId = savedInstanceState.getInt("state_selected_bottom_bar_item", -1);
            if (selectedItemId != -1) {
                final MenuItem bottomNavigationItem = bottomNavigationView.getMenu().findItem(selectedItemId);
                if (bottomNavigationItem != null) {
                    bottomNavigationItem.setChecked(true);
                }
            }
        } else {
            // Select the first bottom bar item
            fragmentAdapter.selectItem(bottomNavigationView.getMenu().getItem(0));
        }

        // Community features add observers tied to this activity's lifecycle: the logout progress
        // dialog, the drawer header's user state, and, with purchases enabled, the purchase
        // progress and success dialogs.
        if (getResources().getBoolean(R.bool.community__enabled)) {
            mainViewModel.getLoggingOutLiveData().observe(this, this::showLogoutProgress);

            CurrentUserViewModel currentUserViewModel = new ViewModelProvider(this).get(CurrentUserViewModel.class);
            currentUserViewModel.getUser().observe(this, this::updateUserUi);

            if (getResources().getBoolean(R.bool.in_app_purchases__enabled)) {
                purchaseManager = new ViewModelProvider(this).get(BillingViewModel.class);
                purchaseManager.getPurchaseState().observe(this, this::onPurchaseStateChanged);
                purchaseManager.getActivePlans().observe(this, this::showPurchaseSuccess);
            }
        }

        intentHandler = new IntentBundles(this);

        // An activity relaunched from recents counts as handled without passing its intent to the
        // handler, so an old deep link is not run again; otherwise the handler's result decides.
        boolean intentHandled = IntentBundles.hasFlag(getIntent(), Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                || intentHandler.handleIntent(MainActivity.this, getIntent());
        if (!intentHandled) {
            AnalyticsTracker.trackAppStart(this);
        } else {
            AnalyticsTracker.trackDeepLinkStart(this);
        }

        // Session refresh, purchase settings, open tracking and the splash run only on a fresh
        // start, not when the activity is recreated from saved state.
        if (savedInstanceState == null) {
            OAApplication.refreshSession(this);

            PurchaseSettings.refreshSettings(this);

            trackAppOpen();

            // The splash shows only for a launch that no intent handled, when the splash is
            // enabled, and when no splash dialog is already attached under its tag.
            if (!intentHandled
                    && getResources().getBoolean(R.bool.splash__enabled)
                    && getSupportFragmentManager().findFragmentByTag("tag_splash_screen_dialog") == null) {
                SplashScreenDialog.newInstance().show(getSupportFragmentManager(), "tag_splash_screen_dialog");
            }
        }

        // Sets the track recorder subtitle once at creation; later changes arrive through
        // preferenceListener.
        updateTrackRecorderItem();
    }

    /**
     * Closes the drawer and asks the current page to show the community dialog; with no current
     * page the click only closes the drawer.
     */
    private void onLoginClick(View v) {
        drawerLayout.closeDrawer(Gravity.START, true);

        NavigationRequest currentPage = getCurrentPage();
        if (currentPage != null) {
            NavigationActions.showDialogText(currentPage, "community");
        }
    }

    /**
     * Closes the drawer before opening search as a separate activity.
     */
    private void onStartSearchClick(View v) {
        drawerLayout.closeDrawer(Gravity.START, true);
        startActivity(IntentFactory.createSearchIntent(MainActivity.this));
    }

    /**
     * Static because it only needs the field passed in; losing focus does nothing.
     */
    private static void onSearchFocusChanged(final EditText searchView, View v, boolean hasFocus) {
        if (hasFocus) {
            searchView.performClick();
        }
    }

    /**
     * Records a menu impression tap before closing the drawer and opening the community page from
     * the current page.
     */
    private void onStartProMembershipClick(View v) {
        Analytics.trackImpressionTap(Analytics.ImpressionType.MENU);

        drawerLayout.closeDrawer(Gravity.START, true);
        NavigationActions.showCommunityCounterDefault(getCurrentPage());
    }

    /**
     * Matches the changed menu by identity to the view that owns it and redraws only that view; a
     * menu owned by none of the three is ignored.
     */
    private void invalidateMenu(final Menu menu) {
        if (menu == bottomNavigationView.getMenu()) {
            bottomNavigationView.invalidate();
        } else if (menu == navigationView.getMenu()) {
            navigationView.invalidate();
        } else if (menu == menuLayout.getMenu()) {
            menuLayout.invalidate();
        }
    }

    /**
     * True shows a wait dialog, false or null dismisses it; the tag keeps at most one such dialog.
     */
    private void showLogoutProgress(Boolean logoutProgress) {
        showProgressDialog(logoutProgress, R.string.pleaseWait, "tag_logout_progress_dialog");
    }

    /**
     * Updates the ui to reflect changes to the user
     *
     * @param user the user to use as a base, null removes all user related ui elements
     */
    private void updateUserUi(User user) {
        if (user != null) {
            // Auto login starts on every non-null user update.
            mainViewModel.startAutoLogin();

            // The upgrade entry shows for users without a pro membership, no membership counting
            // as none, when upgrades are enabled; each time it is shown a menu impression is
            // recorded.
            if ((user.getMembership() == null || !user.getMembership().isProUser()) && PurchaseSettings.areProAccountUpgradesEnabled(this)) {
                Analytics.trackImpression(Analytics.ImpressionType.MENU);
                proMembershipLayout.setVisibility(View.VISIBLE);
            } else {
                proMembershipLayout.setVisibility(View.GONE);
            }

            loginButton.setVisibility(View.GONE);
        } else {
            proMembershipLayout.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
        }

        // Passes the user on even when it is null, after logout.
        CrashlyticsAccess.setUser(user);

        // With dms enabled the header logo view is reset on every update (hidden, 32dp padding on
        // all sides, at most 200dp tall) and made visible again only when an active logon
        // organization id is stored.
        if (getResources().getBoolean(R.bool.dms__enabled)) {
            RepositoryManager syncManager = RepositoryManager.instance(getApplicationContext());
            visualImageView.setVisibility(View.GONE);
            int paddingHor32 = DisplayUtils.dpToPxInt(this, 32);
            visualImageView.setPadding(paddingHor32, paddingHor32, paddingHor32, paddingHor32);
            visualImageView.setMaxHeight(DisplayUtils.dpToPxInt(this, 200));

            // In this mode a logged-out user is sent to the forced login overlay.
            if (user == null) {
                showCommunityOverlay();
            } else {
                // The active organization is read from the sync settings and then looked up among
                // the user's own organizations.
                String activeLogonOrgId = syncManager.get(RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION);
                if (activeLogonOrgId != null) {
                    LogonOrganization activeLogonOrg = UserKt.findLogonOrganization(user, activeLogonOrgId);
                    // Clearing the image first keeps an earlier organization's logo from showing
                    // while the new one loads, or when the new organization has no logo.
                    visualImageView.setImageResource(0);
                    visualImageView.setVisibility(View.VISIBLE);
                    if (activeLogonOrg != null && activeLogonOrg.getLogoId() != null) {
                        // Loads the logo with alpha kept, at low priority and at original size,
                        // cross-fading into the header view.
                        OAGlide.with(this)
                                .load(OAImage.builder(activeLogonOrg.getLogoId()).alpha(true).build())
                                .priority(Priority.LOW)
                                .format(DecodeFormat.PREFER_ARGB_8888)
                                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(visualImageView);
                    }
                }

                // The search item is given a query for facilities, and the third argument says
                // whether the user has VIEW_OF permission on facility content; the built node is
                // {"parameters":[{"name":"type","value":"facility","type":"multiValue"}]}.
                Set<Permission> permissions = UserKt.findContentPermission(user, OoiType.FACILITY);
                ObjectNode searchQueryNode = (ObjectNode) ObjectMappers.getSharedMapper().createObjectNode()
                        .set("parameters", ObjectMappers.getSharedMapper().createArrayNode().add(
                                ObjectMappers.getSharedMapper().createObjectNode()
                                        .put("name", "type")
                                        .put("value", "facility")
                                        .put("type", "multiValue")
                        ));
                fragmentAdapter.updateMenuItem("search", searchQueryNode, permissions.contains(Permission.VIEW_OF));

                // The session is refreshed again after the organization-dependent setup above.
                OAApplication.refreshSession(this);
            }
        }
    }

    /**
     * Maps each purchase state to the shared progress dialog: preparing and finishing each show
     * their own message; any other state, null included, dismisses it, so the wait message is not
     * used then.
     */
    private void onPurchaseStateChanged(BillingManager.PurchaseState purchaseState) {
        boolean isBusy;
        int messageId;

        if (purchaseState == BillingManager.PurchaseState.PREPARING_PURCHASE) {
            isBusy = true;
            messageId = R.string.alert_purchase_prepare;
        } else if (purchaseState == BillingManager.PurchaseState.FINISHING_PURCHASE) {
            isBusy = true;
            messageId = R.string.alert_purchase_complete;
        } else {
            isBusy = false;
            messageId = R.string.pleaseWait;
        }

        showProgressDialog(isBusy, messageId, "tag_iap_progress_dialog");
    }

    /**
     * Only a PRO or PRO_PLUS plan opens the welcome dialog; any other plan or null does nothing.
     */
    private void showPurchaseSuccess(Plan plan) {
        if (plan == Plan.PRO || plan == Plan.PRO_PLUS) {
            ProWelcomeFragment.newInstance().show(getSupportFragmentManager(), "tag_iap_success_dialog");
        }
    }

    /**
     * The receiver and preference listener live from onStart to onStop, so they fire only while
     * the activity is visible; onStop removes both.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Register the receiver
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, SplashScreenReceiver.getIntentFilter());

        // Preferences
        TrackRecorderSettings.registerListener(getApplicationContext(), preferenceListener);
    }

    /**
     * Purchases are refreshed on every resume, for example after returning from a purchase flow,
     * but only when billing was set up in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (purchaseManager != null) {
            purchaseManager.refresh();
        }
    }

    @Override
    protected void onStop() {
        // Mirrors onStart, with the same receiver and listener instances.
        super.onStop();
        // Unregister the receiver
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);

        // Preferences
        TrackRecorderSettings.unregisterListener(getApplicationContext(), preferenceListener);
    }

    /**
     * Tints the bottom bar icons and texts explicitly if we can't use the normal colors.
     */
    private void tintBottomBar() {
        // Applies only in night mode with a non-inverted bottom bar: the selected text color is
        // compared against black, and below a contrast ratio of 4.5 the checked state is forced to
        // white.
        Context appContext = getApplicationContext();
        if (DeviceUtils.isNightMode(appContext) &&
                !appContext.getResources().getBoolean(R.bool.customer_colors__bottom_bar_inverted)) {
            // Contrast of the selected text color against black
            int selectedItemColor = ContextCompat.getColor(appContext, R.color.customer_colors__appbuilder_generated_bottom_bar_text_selected);
            int normalItemColor = ContextCompat.getColor(appContext, R.color.oa_black);
            double contrast = ColorParser.calculateContrast(selectedItemColor, normalItemColor);
            // For example, a ratio of 3.0 is below 4.5, so checked items turn white and the other
            // enabled items keep the generated bottom bar text color; at 4.5 or more the default
            // tint stays.
            if (contrast < 4.5) {
                // A ColorStateList uses the first matching state, so state_checked must come
                // before state_enabled; a checked item is also enabled and would otherwise get the
                // unchecked color.
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{android.R.attr.state_enabled}
                };

                int[] colors = new int[]{
                        ContextCompat.getColor(appContext, R.color.oa_white),
                        ContextCompat.getColor(appContext, R.color.customer_colors__appbuilder_generated_bottom_bar_text)
                };

                ColorStateList csl = new ColorStateList(states, colors);

                bottomNavigationView.setItemIconTintList(csl);
                bottomNavigationView.setItemTextColor(csl);
            }
        }
    }

    /**
     * Runs once per fresh start: records whether this is an install, an update or a plain start,
     * tracks that as content reach, requests a content reach sync, reports display stats and
     * queues the orientation report.
     */
    private void trackAppOpen() {
        final RepositoryManager syncManager = RepositoryManager.instance(this);

        VersionInfo versionInfo = new VersionInfo(this);
        VersionState versionState = versionInfo.recordVersionState();

        // The view model is told about the version state before tracking, whatever kind it is.
        mainViewModel.onVersionChanged(versionState);

        // App opened / installed
        if (versionState instanceof VersionInstall) {
            syncManager.getContentReach().track(ContentReachRepository.InternalAspect.APP_INSTALLED);
        } else if (versionState instanceof VersionUpdate) {
            syncManager.getContentReach().track(ContentReachRepository.InternalAspect.APP_UPDATED);
        } else {
            syncManager.getContentReach().track(ContentReachRepository.InternalAspect.APP_STARTED);
        }

        // Requests a content reach sync right after tracking, so the event just tracked can be
        // sent.
        syncManager.requestSync(Repository.Type.CONTENT_REACH);

        new DisplayStats(this).report();

        // The aspect combines orientation and device class; for example a phone in portrait gives
        // app_open_portrait_phone and a tablet in landscape gives app_open_landscape_tablet.
        final String aspect = "app_open_" + (DeviceUtils.isLandscape(getApplicationContext()) ? "landscape_" : "portrait_")
                + (DeviceUtils.isTablet(this) ? "tablet" : "phone");
        LiveData<User> userLiveData = new ViewModelProvider(this).get(CurrentUserViewModel.class).getUser();
        // The report waits until the user LiveData delivers a value, so the membership level can
        // be included.
        LiveDataKt.observeOnce(userLiveData, this, (User user) -> trackAppOpenWithMembership(aspect, user));
    }

    /**
     * Reports -1 as the level when there is no user or the user has no membership.
     */
    private static void trackAppOpenWithMembership(@NonNull String aspect, @Nullable User user) {
        if (user != null && user.getMembership() != null) {
            Analytics.trackScreenOrientation(user.getMembership().getLevel(), aspect);
        } else {
            Analytics.trackScreenOrientation(-1, aspect);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Content reach data is flushed when the activity really pauses, not while it is being
        // recreated for a configuration change such as a rotation.
        if (!isChangingConfigurations()) {
            RepositoryManager syncManager = RepositoryManager.instance(this);
            syncManager.getContentReach().flush();
        }
    }

    /**
     * Unlike onCreate there is no recents check here: every new intent goes to the handler, and
     * its result chooses between app start and deep link tracking.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!intentHandler.handleIntent(MainActivity.this, intent)) {
            AnalyticsTracker.trackAppStart(this);
        } else {
            AnalyticsTracker.trackDeepLinkStart(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the offset the bottom bar is animating to, which updateBottomBarTranslation stores
        // before it starts the animation.
        savedInstanceState.putInt("state_translation_bottom_bar", bottomBarTranslation);

        savedInstanceState.putParcelable("state_fragment_adapter", fragmentAdapter.saveState());

        // Bottom navigation item selection
        int selectedItemId = -1;
        // Saves the id of the checked bottom bar item; if several report checked the last one
        // wins, and -1 is saved when none is checked.
        final Menu bottomNavigationMenu = bottomNavigationView.getMenu();
        for (int i = 0; i < bottomNavigationMenu.size(); i++) {
            final MenuItem menuItem = bottomNavigationMenu.getItem(i);
            if (menuItem != null && menuItem.isChecked()) {
                selectedItemId = menuItem.getItemId();
            }
        }
        savedInstanceState.putInt("state_selected_bottom_bar_item", selectedItemId);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Back is handled in order: an open drawer closes first, then an overlay gets the event and is
     * popped if it does not use it, then the root page.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START, true);
        } else if (hasOverlay()) {
            BaseFragment overlay = getOverlayFragment();
            if (!overlay.onBackPressed()) {
                popBackStack();
            }
        } else {
            NavigationRequest rootPage = fragmentAdapter.getCurrentPage();
            // With no root page the default handling applies.
            if (rootPage == null) {
                super.onBackPressed();
            } else if (!rootPage.onBackPressed()) {
                // If the root page does not use back, the default handling runs when the navigator
                // has pages stacked, when there is no first item, or when the first item is
                // already selected; otherwise back switches to the first item. For example, on the
                // third tab with nothing stacked, back goes to the first tab, and a second back
                // uses the default handling.
                MenuItem startMenuItem = bottomNavigationView.getMenu().getItem(0);
                if (fragmentAdapter.getBackStackEntryCount() != 0 || startMenuItem == null || bottomNavigationView.getSelectedItemId() == startMenuItem.getItemId()) {
                    super.onBackPressed();
                } else {
                    bottomNavigationView.setSelectedItemId(startMenuItem.getItemId());
                }
            }
        }
    }

    // Navigation item selected in the bottom bar or the drawer
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The drawer closes on any selection, even one the navigator rejects.
        drawerLayout.closeDrawer(Gravity.START, true);

        // Returning false for an item the navigator cannot select tells the bottom bar not to mark
        // it as selected.
        MenuItem selectedItem = fragmentAdapter.selectItemById(item.getItemId());
        if (selectedItem != null) {
            finishActionMode();
            // A new root page starts with the map hidden from accessibility.
            setMapAccessibilityEnabled(false);

            // Also select the bottom bar item if present
            if (bottomNavigationView.getMenu().findItem(selectedItem.getItemId()) != null && !selectedItem.isChecked()) {
                bottomNavigationView.setOnNavigationItemSelectedListener(null);
                bottomNavigationView.setSelectedItemId(selectedItem.getItemId());
                bottomNavigationView.setOnNavigationItemSelectedListener(MainActivity.this);
            }

            return true;
        }

        return false;
    }

    @Override
    public LayoutState updateLayout() {
        NavigationRequest page = fragmentAdapter.getCurrentPage();
        // A screen view is tracked on every layout update, so repeated updates for the same page
        // are tracked again.
        Analytics.trackScreen(null, page);

        // 56dp converted to pixels, passed to the map as the action bar height.
        int actionBarHeight = DisplayUtils.dpToPxInt(MainActivity.this, 56);

        // The status bar is expanded and the bottom bar shown only when the map is not fullscreen
        // and the current page has a bottom bar; with no page both stay collapsed.
        boolean expandedStatusBar = !mapFragment.isFullscreen() && page != null && page.hasBottomBar();
        updateBottomBarTranslation(expandedStatusBar);

        LayoutState layoutState = LayoutState.builder().expandedStatusBar(expandedStatusBar).actionBarHeight(actionBarHeight).build();

        // Without a current page the map gets its default options.
        MapOptions mapOptions = (page != null) ? page.getMapOptions() : MapOptions.defaultOptions(this);

        mapFragment.applyOptions(mapOptions, layoutState);

        // Update the status bar color
        Window window = getWindow();
        if (window != null) {
            int newAlpha;
            // Status bar alpha is 150 over a fullscreen map, 225 when the page asks for a
            // transparent status bar, and fully opaque 255 otherwise; the color is the darkened
            // app bar color at that alpha.
            if (mapFragment.isFullscreen()) {
                newAlpha = 150;
            } else {
                newAlpha = mapOptions.transparentStatusBar ? 225 : 255;
            }

            int appBarColor = ContextCompat.getColor(this, R.color.customer_colors__app_bar);
            int color = ColorParser.withAlpha(newAlpha, ColorParser.darken(appBarColor));
            window.setStatusBarColor(color);
        }

        return layoutState;
    }

    @Override
    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.START, true);
    }

    /**
     * A shown bar has translation 0, a hidden one is moved down by its own height so it leaves the
     * screen; the drawer is unlocked with a shown bar and locked closed with a hidden one, but
     * left alone while an overlay is showing, because showOverlay locks it and popBackStack
     * restores it.
     */
    private void updateBottomBarTranslation(boolean expanded) {
        final int newTranslation;

        int bottomBarHeight = DisplayUtils.getBottomBarHeight(this);
        if (expanded) {
            newTranslation = 0;
            boolean overlayShown = hasOverlay();
            if (!overlayShown) {
                drawerLayout.setDrawerLockMode(androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        } else {
            newTranslation = bottomBarHeight;
            boolean overlayShown = hasOverlay();
            if (!overlayShown) {
                drawerLayout.setDrawerLockMode(androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
        // The field is set before animating, so onSaveInstanceState and getNavigationConfig see
        // the target offset even mid-animation; cancelling first stops an earlier animation from
        // ending at an old offset.
        bottomBarTranslation = newTranslation;
        bottomNavigationView.animate().cancel();
        bottomNavigationView.animate().translationY(newTranslation).start();
    }

    /**
     * Uses the theme declared for the application in the manifest; failing to find the app's own
     * package is rethrown unchecked, which ends onCreate.
     */
    private void applyTheme() {
        try {
            PackageInfo ai = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            setTheme(ai.applicationInfo.theme);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Shared by logout and purchase progress: the dialog is looked up by tag, so one already
     * attached, for example restored after recreation, is reused rather than duplicated; null
     * counts as hide, and because the dialog cannot be cancelled by back or an outside touch, only
     * a later false call closes it.
     */
    private void showProgressDialog(Boolean show, int messageId, String tag) {
        AlertDialogFragment logoutProgressDialog = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (show != null && show) {
            if (logoutProgressDialog == null) {
                String message = getResources().getString(messageId);
                AlertDialogFragment.Builder builder = AlertDialogFragment.newBuilder()
                        .progress(true)
                        .message(message)
                        .cancelable(false)
                        .cancelableOnTouchOutside(false);

                logoutProgressDialog = builder.build();

                logoutProgressDialog.show(getSupportFragmentManager(), tag);
            }
        } else {
            if (logoutProgressDialog != null) {
                logoutProgressDialog.dismiss();
            }
        }
    }

    private void showCommunityOverlay() {
        BaseFragment currentOverlay = getOverlayFragment();
        // The overlay is shown only when no login overlay is present and transactions are allowed.
        // Every back stack entry is popped first, so the login overlay is the only entry.
        if (!(currentOverlay instanceof ForceLoginFragment) && FragmentTransactionKt.canExecuteTransaction(this)) {
            // Remove all
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // Show the ForceLoginFragment
            currentOverlay = ForceLoginFragment.newInstance();
            // showOverlay checks again that a transaction can run and records the current drawer
            // lock mode in the overlay's tag.
            showOverlay(currentOverlay);
        }
    }

    /**
     * Returns whatever fragment is in the overlay container, or null; the cast relies on overlays
     * being added only through showOverlay, which takes a BaseFragment.
     */
    private BaseFragment getOverlayFragment() {
        return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment_container_overlay);
    }

    /**
     * The track_recorder menu item gets a short navigation subtitle while the recorder is in
     * navigation mode, and a null subtitle otherwise.
     */
    private void updateTrackRecorderItem() {
        if (!LayoutUtils.isNavigationEnabled(getApplicationContext())) {
            return;
        }

        String subtitle = null;
        TrackRecorderSettings trackRecorderSettings = new TrackRecorderSettings(this);
        boolean isRecordingEnabled = trackRecorderSettings.getActiveRecorderMode() == TrackRecorder.TemplateMode.NAVIGATION;

        if (isRecordingEnabled) {
            subtitle = getString(R.string.nav_start_short);
        }

        String subtitleType = "track_recorder";
        fragmentAdapter.bindMenuItem(subtitleType, subtitle);
    }

    @Override
    public boolean selectMenuItem(String itemId) {
        return selectMenuItem(itemId, (Intent) null);
    }

    @Override
    public boolean selectMenuItem(String itemId, Intent intent) {
        // Selects by item type rather than by id as onNavigationItemSelected does; the bottom bar
        // is then synced the same way, with its listener detached so the change does not re-enter
        // onNavigationItemSelected.
        MenuItem selectedItem = fragmentAdapter.selectItemByType(itemId, intent);
        if (selectedItem != null) {
            finishActionMode();

            // Also select the bottom bar item if present
            MenuItem bottomNavigationItem = bottomNavigationView.getMenu().findItem(selectedItem.getItemId());
            if (bottomNavigationItem != null && !bottomNavigationItem.isChecked()) {
                bottomNavigationView.setOnNavigationItemSelectedListener(null);
                bottomNavigationView.setSelectedItemId(bottomNavigationItem.getItemId());
                bottomNavigationView.setOnNavigationItemSelectedListener(MainActivity.this);
            }

            return true;
        }

        return false;
    }

    @Override
    public void showPage(Fragment page, List<? extends Pair<View, String>> sharedElementList) {
        showPage(page, null, sharedElementList);
    }

    @Override
    public void showPage(Fragment page, Intent intent, List<? extends Pair<View, String>> sharedElementList) {
        // Does nothing when there is no page or the fragment manager reports that a transaction
        // cannot run now.
        if (page == null || !FragmentTransactionKt.canExecuteTransaction(this)) {
            return;
        }

        finishActionMode();

        // A pushed page always starts with the map out of fullscreen.
        setMapFullscreen(false);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setReorderingAllowed(true);

        if (sharedElementList != null && !sharedElementList.isEmpty()) {
            for (Pair<View, String> pair : sharedElementList) {
                // Incomplete pairs are skipped instead of failing the transaction.
                if (pair == null || pair.first == null || pair.second == null) {
                    continue;
                }
                ft.addSharedElement(pair.first, pair.second);
            }
        }

        // The intent's data is added to the page's existing arguments under intent_data, with a
        // new Bundle when the page has none; when the intent gives no bundle, the arguments are
        // left as they were.
        if (intent != null) {
            Bundle args = page.getArguments();
            if (args == null) {
                args = new Bundle();
            }
            Bundle intentBundle = IntentBundles.toBundle(intent);
            if (intentBundle != null) {
                args.putBundle("intent_data", intentBundle);
                page.setArguments(args);
            }
        }

        // Each page replaces the one in the main container and goes onto the back stack, so
        // popBackStack returns to the previous page.
        ft.replace(R.id.main_fragment_container, page)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void popBackStack() {
        if (!FragmentTransactionKt.canExecuteTransaction(this)
                || getSupportFragmentManager().getBackStackEntryCount() < 1) {
            return;
        }

        finishActionMode();

        // Checked before popping: while an overlay is shown the map's fullscreen state is kept,
        // otherwise the map leaves fullscreen.
        boolean hasActiveOverlay = hasOverlay();
        if (!hasActiveOverlay) {
            setMapFullscreen(false);
        }

        // FragmentManager.popBackStack is asynchronous, so the lookups below still see the
        // fragments as they were before the pop, including the overlay about to be removed.
        getSupportFragmentManager().popBackStack();

        if (getCurrentPage() != null) {
            getCurrentPage().onNavigatedBack();
        }

        // The overlay's tag holds the drawer lock mode saved by showOverlay, for example "0" for
        // unlocked, which is restored here before the overlay-hidden broadcast is sent.
        if (hasActiveOverlay) {
            BaseFragment overlay = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment_container_overlay);
            String rawDrawerIndex = overlay.getTag();
            int drawerIndex = Integer.parseInt(rawDrawerIndex);
            drawerLayout.setDrawerLockMode(drawerIndex);

            LocalBroadcastManager.getInstance(this).sendBroadcast(OverlayIntents.createOverlayHiddenIntent(overlay));
        }
    }

    @Override
    public boolean navigateTo(String itemId) {
        // Navigation without an intent.
        return navigateTo(itemId, null);
    }

    public boolean navigateTo(String itemId, Intent intent) {
        // The navigator decides how the item is reached.
        return fragmentAdapter.navigateTo(itemId, intent);
    }

    @Override
    public boolean isShowing(String itemId) {
        // Answered by the navigator.
        return fragmentAdapter.isShowing(itemId);
    }

    @Override
    public boolean popToModule(String itemId) {
        // Popping to a module is done by selecting its menu item by type.
        return selectMenuItem(itemId);
    }

    @Override
    public void popToRoot() {
        if (FragmentTransactionKt.canExecuteTransaction(this)) {
            finishActionMode();
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onNavigationChanged() {
        // Any navigation change re-runs the full layout update.
        updateLayout();
    }

    @Override
    public void onMenuRequested() {
        // A page's menu request opens the drawer.
        openDrawer();
    }

    // A bottom-bar page's navigation button is the menu button: it opens the drawer. A page opened on top of it
    // (navigateBack of a page that is no bottom-bar item) goes back.
    @Override
    public void navigateUp() {
        // A non-empty back stack means a page or overlay was pushed over the root page.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            popBackStack();
        } else {
            openDrawer();
        }
    }

    // Pages in the main container leave room for the bottom bar while it is shown.
    @Override
    public NavigationConfig getNavigationConfig() {
        // True only while the bottom bar's offset is 0.
        return new NavigationConfig(bottomBarTranslation == 0, DisplayUtils.getBottomBarHeight(this));
    }

    @Override
    public boolean bringToFront(String itemId, Intent intent) {
        return fragmentAdapter.isOpen(itemId) && selectMenuItem(itemId, intent);
    }

    // An open page of the item takes the new state, so a second one is not opened.
    @Override
    public boolean isOpen(String itemId, Intent state) {
        // With a state this selects the open item; without one it only checks.
        return state != null ? bringToFront(itemId, state) : fragmentAdapter.isOpen(itemId);
    }

    @Override
    public boolean isBlocked() {
        return isSplashScreenShowing() || (hasOverlay() && getOverlayFragment() instanceof ForceLoginFragment);
    }

    @Override
    public boolean hasPendingNavigation() {
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    @Override
    public boolean isMenuOpen() {
        // Checks the start-side drawer only.
        return drawerLayout.isDrawerOpen(Gravity.START);
    }

    @Override
    public boolean isMapReady() {
        return mapFragment != null && mapFragment.getView() != null;
    }

    @Override
    public void setMapEnabled(boolean enabled) {
        setMapAccessibilityEnabled(enabled);
        if (mapFragment != null && mapFragment.getView() != null) {
            mapFragment.getView().setEnabled(enabled);
        }
    }

    @Override
    public void setMapVisible(boolean visible) {
        if (mapFragment != null && mapFragment.getView() != null) {
            // INVISIBLE rather than GONE keeps the map's space in the layout.
            mapFragment.getView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void addResultListener(ResultListener<? super MapBoxFragment.MapInteraction> listener) {
        // Same as requestMapInteraction.
        requestMapInteraction(listener);
    }

    @Override
    public boolean isSplashScreenShowing() {
        // True while a fragment is attached under the splash tag.
        return getSupportFragmentManager().findFragmentByTag("tag_splash_screen_dialog") != null;
    }

    @Override
    public boolean hasOverlay() {
        // True while any fragment sits in the overlay container.
        return getOverlayFragment() != null;
    }

    @Override
    public void showOverlay(BaseFragment overlayFragment) {
        if (overlayFragment == null || !FragmentTransactionKt.canExecuteTransaction(this)) {
            return;
        }

        finishActionMode();

        LocalBroadcastManager.getInstance(this).sendBroadcast(OverlayIntents.createOverlayShownIntent(overlayFragment));

        // The tag keeps the drawer lock mode to restore it when the overlay is removed
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The tag is the drawer lock mode as text, for example "0" when unlocked, which
        // popBackStack parses back into an int.
        ft.replace(R.id.main_fragment_container_overlay, overlayFragment, Integer.toString(drawerLayout.getDrawerLockMode(Gravity.START)))
                .addToBackStack(null);

        // Fade in overlays without an enter transition of their own
        if (overlayFragment.getEnterTransition() == null) {
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }

        ft.commit();

        drawerLayout.setDrawerLockMode(androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        setMapAccessibilityEnabled(false);
    }

    @Override
    public ActionMode beginActionMode(@NonNull ActionMode.Callback callback) {
        // Stores the started mode so navigation can finish it; startSupportActionMode can return
        // null, which leaves nothing to finish.
        actionMode = startSupportActionMode(callback);
        return actionMode;
    }

    public void finishActionMode() {
        // Clearing the reference makes a second call do nothing.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public NavigationRequest getCurrentPage() {
        // The current page is always the navigator's root page.
        return fragmentAdapter.getCurrentPage();
    }

    /**
     * Shows either the tutorial wizard or the Christmas present dialog, never both in one call;
     * the wizard wins while its dialog has not been suppressed.
     */
    public void showStartupDialogs() {
        final DialogSuppressionStore dialogSuppressionStore = new DialogSuppressionStore(getApplicationContext());
        final boolean mayShowTutorial = dialogSuppressionStore.shouldShowDialog("tutorial_wizard_dialog");
        // The tutorial takes precedence over the christmas present dialog
        if (mayShowTutorial) {
            final NavigationRequest rootPage = getCurrentPage();
            // Wizard pages are collected in display order, optional ones only when their feature
            // is on; with every feature on the order is WIZARD_PAGE2, WIZARD_MAPS, WIZARD_PAGE3,
            // NAVIGATION_TUTORIAL_PAGE_3, WIZARD_PAGE1, WIZARD_PAGE4.
            List<KnowledgePageFragment.Config> configList = new ArrayList<>();
            if (getResources().getBoolean(R.bool.route_planner__enabled)) {
                configList.add(new KnowledgePageFragment.Config(NavigationActions.HelpPage.WIZARD_PAGE2));
            }
            configList.add(new KnowledgePageFragment.Config(NavigationActions.HelpPage.WIZARD_MAPS));
            if (getResources().getBoolean(R.bool.track_recorder__enabled)) {
                configList.add(new KnowledgePageFragment.Config(NavigationActions.HelpPage.WIZARD_PAGE3));
            }
            if (LayoutUtils.isNavigationEnabled(getApplicationContext())) {
                configList.add(new KnowledgePageFragment.Config(NavigationActions.HelpPage.NAVIGATION_TUTORIAL_PAGE_3));
            }
            configList.add(new KnowledgePageFragment.Config(NavigationActions.HelpPage.WIZARD_PAGE1));
            configList.add(new KnowledgePageFragment.Config(NavigationActions.HelpPage.WIZARD_PAGE4));
            // Make the last entry a login-button
            final KnowledgePageFragment.Config lastConfig = configList.remove(configList.size() - 1);
            configList.add(new KnowledgePageFragment.Config(lastConfig.getName(), KnowledgePageFragment.Action.LOGIN_WITH_REDIRECT));

            NavigationActions.showDialogKnowledgePages(rootPage, configList, "tag_tutorial_wizard_dialog");

            // Suppressed as soon as it is requested, so the wizard is not offered again even if
            // the user closes it early.
            dialogSuppressionStore.suppressDialog("tutorial_wizard_dialog");
        } else {
            if (ChristmasPresentDialog.shouldShow(getApplicationContext())) {
                final NavigationRequest rootPage = getCurrentPage();
                // The Christmas dialog needs a root page to show from; without one it is skipped.
                if (rootPage != null) {
                    rootPage.showDialog(ChristmasPresentDialog.newInstance(), ChristmasPresentDialog.class.getName());
                }
            }
        }
    }

    @Override
    public void setMapFullscreen(boolean fullscreen) {
        if (mapFragment != null && mapFragment.isFullscreen() != fullscreen) {
            mapFragment.toggleFullscreen();
        }
    }

    @Override
    public boolean isMapFullscreen() {
        // False when there is no map fragment.
        return mapFragment != null && mapFragment.isFullscreen();
    }

    @Override
    public void requestMapInteraction(ResultListener<? super MapBoxFragment.MapInteraction> callback) {
        // Passed straight to the map fragment.
        mapFragment.requestMapInteraction(callback);
    }

    @Override
    public void addMapListener(MapFragment.MapListener listener) {
        if (!mapListeners.contains(listener)) {
            mapListeners.add(listener);
        }
    }

    @Override
    public void removeMapListener(MapFragment.MapListener listener) {
        mapListeners.remove(listener);
    }

    @Override
    public void setMapAccessibilityEnabled(boolean accessible) {
        int accessibility = (accessible) ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;

        // MapFragment
        if (mapFragment != null && mapFragment.getView() != null) {
            mapFragment.getView().setImportantForAccessibility(accessibility);
        }

        // ElevationProfile
        View elevationProfile = findViewById(R.id.elevation_profile_view);
        if (elevationProfile != null) {
            elevationProfile.setImportantForAccessibility(accessibility);
        }

        NavigationRequest currentRoot = getCurrentPage();
        if (currentRoot != null) {
            // Map snippet
            Fragment mapSnippetFragment = currentRoot.getChildFragmentManager().findFragmentByTag("map_snippet_fragment");
            if (mapSnippetFragment != null && mapSnippetFragment.getView() != null) {
                mapSnippetFragment.getView().setImportantForAccessibility(accessibility);
            }
        }
    }

    @Override
    public void onMapVisibilityChanged(MapFragment mapFragment, boolean visible) {
        // Every registered listener is told, in registration order; the void callbacks below
        // follow the same pattern.
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onMapVisibilityChanged(mapFragment, visible);
        }
    }

    @Override
    public void onScreenModeChanged(MapFragment mapFragment, MapFragment.ScreenMode screenMode) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onScreenModeChanged(mapFragment, screenMode);
        }

        switch (screenMode) {
            case FULLSCREEN_ENABLED:
            case FULLSCREEN_DISABLED:
                updateLayout();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSnippetSelected(MapFragment mapFragment, OoiSnippet selectedSnippet) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onSnippetSelected(mapFragment, selectedSnippet);
        }
    }

    @Override
    public boolean onSnippetMarkerClicked(MapFragment mapFragment, OoiSnippet selectedSnippet, LatLng position) {
        for (MapFragment.MapListener listener : mapListeners) {
            if (!listener.onSnippetMarkerClicked(mapFragment, selectedSnippet, position)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onSnippetDragged(MapFragment mapFragment, OoiSnippet snippet, LatLng from, LatLng to) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onSnippetDragged(mapFragment, snippet, from, to);
        }
    }

    @Override
    public void onSnippetPointClicked(MapFragment mapFragment, OoiSnippet selectedSnippet, LatLng selectedPoint, LatLng clickPoint) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onSnippetPointClicked(mapFragment, selectedSnippet, selectedPoint, clickPoint);
        }
    }

    @Override
    public void onSnippetsClicked(MapFragment mapFragment, LatLng latLng, List<? extends OoiSnippet> ooiSnippets) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onSnippetsClicked(mapFragment, latLng, ooiSnippets);
        }
    }

    @Override
    public void onSegmentClicked(MapFragment mapFragment, Segment selectedSnippet, LatLng clickPoint) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onSegmentClicked(mapFragment, selectedSnippet, clickPoint);
        }
    }

    @Override
    public void onSnippetLongClicked(MapFragment mapFragment, OoiSnippet selectedSnippet) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onSnippetLongClicked(mapFragment, selectedSnippet);
        }
    }

    @Override
    public void onSnippetsLongClicked(MapFragment mapFragment, LatLng latLng, List<? extends OoiSnippet> ooiSnippets) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onSnippetsLongClicked(mapFragment, latLng, ooiSnippets);
        }
    }

    @Override
    public void onSegmentLongClicked(MapFragment mapFragment, Segment segment, LatLng latLng) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onSegmentLongClicked(mapFragment, segment, latLng);
        }
    }

    @Nullable
    @Override
    public View getSnippetInfoWindow(MapFragment mapFragment, OoiSnippet ooiSnippet) {
        // The first listener that supplies a view wins and later ones are not asked; null means
        // none did.
        for (MapFragment.MapListener listener : mapListeners) {
            View customView = listener.getSnippetInfoWindow(mapFragment, ooiSnippet);
            if (customView != null) {
                return customView;
            }
        }

        return null;
    }

    @Override
    public void onSnippetInfoWindowClicked(MapFragment mapFragment, OoiSnippet selectedSnippet) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onSnippetInfoWindowClicked(mapFragment, selectedSnippet);
        }
    }

    @Override
    public void onSnippetInfoWindowLongClicked(MapFragment mapFragment, OoiSnippet selectedSnippet) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onSnippetInfoWindowLongClicked(mapFragment, selectedSnippet);
        }
    }

    @Override
    public boolean onMapClick(MapFragment mapFragment, LatLng latLng) {
        for (MapFragment.MapListener listener : mapListeners) {
            if (listener.onMapClick(mapFragment, latLng)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onLocationChanged(MapFragment mapFragment, Location location) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onLocationChanged(mapFragment, location);
        }
    }

    @Override
    public void onMarkerClicked(MapFragment mapFragment, String annotationType, Marker marker) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onMarkerClicked(mapFragment, annotationType, marker);
        }
    }

    @Nullable
    @Override
    public View getMarkerInfoWindow(MapFragment mapFragment, String annotationType, Marker marker) {
        // Same first-non-null rule as the snippet info window.
        for (MapFragment.MapListener listener : mapListeners) {
            View customView = listener.getMarkerInfoWindow(mapFragment, annotationType, marker);
            if (customView != null) {
                return customView;
            }
        }

        return null;
    }

    @Override
    public void onMarkerInfoWindowClicked(MapFragment mapFragment, String annotationType, Marker marker) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onMarkerInfoWindowClicked(mapFragment, annotationType, marker);
        }
    }

    @Override
    public void onMarkerInfoWindowLongClicked(MapFragment mapFragment, String annotationType, Marker marker) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onMarkerInfoWindowLongClicked(mapFragment, annotationType, marker);
        }
    }

    @Override
    public void onTrackingModeOverridden(MapFragment mapFragment, MapTrackingMode overriddenMode) {
        for (MapFragment.MapListener listener : mapListeners) {
            listener.onTrackingModeOverridden(mapFragment, overriddenMode);
        }
    }

    @Override
    public void onMapShown() {
        NavigationRequest currentRoot = fragmentAdapter.getCurrentPage();
        if (currentRoot != null) {
            currentRoot.onMapShown();
        }
    }

    @Override
    public void onMapHidden() {
        NavigationRequest currentRoot = fragmentAdapter.getCurrentPage();
        if (currentRoot != null) {
            currentRoot.onMapHidden();
        }
    }
}
