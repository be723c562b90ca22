/*
 * Drives the user's page. onCreateView collects the MyPageView modules, ad views, latest-tour view
 * and incentives banner, and onActivityCreated observes the HomeViewModel's user, latest tour,
 * banner and tracker data. Every user change goes through updateUser, which stores the user field,
 * switches between the logged-in and logged-out layouts, and adds the list child fragments once.
 * It then replays the sync status and refreshes every module. While resumed, the fragment listens
 * to community sync status and turns it into one shared snackbar and enables or disables the
 * refresh controls. Logout shows a dialog, then runs a tagged LogoutFragment, and sync updates are
 * ignored while it runs.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.IdRes
import androidx.annotation.UiThread
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar
import com.zendelix.format.FormattedText
import com.zendelix.formatting.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository.Type
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.sdk.objects.community.incentives.ViewRangerBanner
import com.zendelix.sdk.objects.ooi.Membership
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.user.UserFeatureGate
import com.zendelix.showcase.livecontent.OfflineMapsContent
import com.zendelix.showcase.viewmodel.HomeViewModel
import com.zendelix.showcase.community.incentives.IncentivesBannerContract
import com.zendelix.showcase.community.incentives.ViewRangerBannerListener
import com.zendelix.showcase.community.latesttour.LatestTourAction
import com.zendelix.showcase.community.latesttour.LatestTourActionListener
import com.zendelix.showcase.community.latesttour.LatestTourView
import com.zendelix.showcase.community.login.LogoutFragment
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageView
import com.zendelix.showcase.content.snippet.Snippet
import com.zendelix.showcase.content.snippet.SnippetFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.datasource.BasketOoiDataSource
import com.zendelix.showcase.content.snippet.datasource.ListDataSource
import com.zendelix.showcase.content.snippet.datasource.RepositoryQueryOoiDataSource
import com.zendelix.showcase.content.verbose.KnowledgePageSliderDialog
import com.zendelix.showcase.framework.AdMobBanners
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.ResourceUtils
import com.zendelix.showcase.framework.animation.TransitionUtils
import com.zendelix.showcase.framework.canExecuteTransaction
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.children
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.AdMobView
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.purchase.PurchaseSettings
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings


/**
 * Module showing the user's page.
 * It shows a number of `MyPageView`s and the user's lists.
 */
class MyPageFragment : NavigationRequest(), Observer<User?>, RepositoryManager.SyncStatusListener,
        LogoutFragment.LogoutListener, ViewRangerBannerListener, LatestTourActionListener,
        MyPageActionListener, SnippetListFragment.ItemClickListener, Snippet.SnippetMenuListener,
        SnippetFragment.Companion.OnSeeAllClickListener, KnowledgePageSliderDialog.KnowledgePageSliderListener,
        TransitionUtils.SharedElementProvider, AlertDialogFragment.OnButtonClickListener {

    /**
     * Fragment-scoped view model obtained in onCreate; as lateinit, any use before onCreate
     * throws, and its LiveData is only observed from onActivityCreated on.
     */
    private lateinit var viewModel: HomeViewModel

    /**
     * Created once in onCreate and handed to every module in refreshModules; the latest-tour and
     * banner observers create their own formatter per update instead.
     */
    private lateinit var formatter: FormatterFactory

    private var toolbar: Toolbar? = null

    /**
     * Every MyPageView found in the content container followed by those in the header container;
     * null before the first onCreateView and rebuilt on each new view.
     */
    private var modules: MutableList<MyPageView>? = null

    /**
     * Ad views from the content container, handed to AdMobBanners only once a non-null user
     * arrives.
     */
    private var adMobViews: MutableList<AdMobView>? = null

    /**
     * Last content child implementing IncentivesBannerContract; stays null when there is none, and
     * banner updates are then dropped.
     */
    private var incentivesView: IncentivesBannerContract? = null

    /**
     * Last content child that is a LatestTourView; when null, latest-tour updates are dropped.
     */
    private var latestTourView: LatestTourView? = null

    /**
     * Pull-to-refresh is enabled only while a user is present and no community sync (other than a
     * beacon-only one) is running.
     */
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Kept INVISIBLE until setContentLoading(false) runs, so the loading state shows in its place.
     */
    private var contentContainer: ViewGroup? = null

    private var loadingStateView: LoadingStateView? = null

    /**
     * Its click listener is replaced whenever the tracker content changes, choosing which sign-out
     * dialog the button opens.
     */
    private var logoutButton: View? = null

    /**
     * Visible only with a user; disabled while a sync is running.
     */
    private var synchronizeButton: View? = null

    private var publicProfileLink: TextView? = null

    /**
     * Shown only when no user is present and destination_app__enabled is set.
     */
    private var loginButton: StandardButton? = null

    private var communityHeader: ImageView? = null

    /**
     * Starts disabled and is enabled by onStatusChanged once a user is present and no sync is
     * running.
     */
    private var userGroupView: View? = null

    /**
     * The one snackbar shared by sync progress, pending-count and error messages; null means none
     * is shown, and showSnackbar creates a new one only then.
     */
    private var snackbar: Snackbar? = null

    /**
     * Set when the user collapses the progress snackbar with showLess, which suppresses further
     * progress snackbars until requestSync resets it.
     */
    private var expanded: Boolean = false

    /**
     * Last user passed to updateUser; onStatusChanged, updateProfileButtons and onAction read this
     * field rather than the view model.
     */
    private var user: User? = null

    private var loggedInLayout: NestedScrollView? = null

    private var loggedOutLayout: NestedScrollView? = null

    /**
     * Kept after onCreateView so scrollToSection can look up target views by id later.
     */
    private var layout: LayoutHolder? = null

    /**
     * Called if the [viewModel]'s [User] is changed.
     */
    @UiThread
    override fun onChanged(user: User?) {
        updateUser(user)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider(this) returns the instance scoped to this fragment, which outlives
        // configuration changes.
        viewModel = ViewModelProvider(this).get(HomeViewModel::class.java)

        formatter = FormatterFactory.create(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The non-null assertions below assume create returned a holder for the inflated layout.
        layout = LayoutHolder.create(R.layout.fragment_my_page_module, inflater, container)

        toolbar = layout!!.findView(R.id.toolbar)
        setupToolbar(toolbar)
        loadingStateView = layout!!.findView(R.id.loading_state)
        // Starts busy; updateUser switches it to idle once the first user value arrives.
        loadingStateView?.setState(LoadingStateView.LoadingState.BUSY)
        loggedInLayout = layout!!.findView(R.id.layout_logged_in)
        swipeRefreshLayout = layout!!.findView(R.id.swipe_refresh_layout)
        // The user must drag 600 pixels before a refresh is triggered.
        swipeRefreshLayout?.setDistanceToTriggerSync(600)
        // Disabled until updateUser sees a non-null user.
        swipeRefreshLayout?.setEnabled(false)
        swipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Pull-to-refresh and the synchronize button share requestSync.
                requestSync()
            }
        })

        // New lists on every view creation, so modules of a destroyed view are never refreshed
        // again.
        modules = ArrayList()
        adMobViews = ArrayList()

        contentContainer = layout!!.findView(R.id.content_container)
        if (contentContainer != null) {
            // The checks below are independent ifs, so one child view can be registered in several
            // roles at once, for example as both a module and an ad view.
            val contentChildren = children(contentContainer!!)
            if (contentChildren != null) {
                for (child in contentChildren) {
                    if (child is MyPageView) {
                        modules!!.add(child as MyPageView)
                        (child as MyPageView).setActionListener(this)
                    }

                    if (child is AdMobView) {
                        adMobViews!!.add(child as AdMobView)
                    }

                    if (child is LatestTourView) {
                        latestTourView = child
                        latestTourView?.setActionListener(this)
                    }

                    if (child is IncentivesBannerContract) {
                        incentivesView = child
                        incentivesView?.setListener(this)
                    }
                }
            }
        }

        // The header contributes only MyPageView modules, appended after the content ones, so
        // refreshModules and loadSharedElements visit content modules first.
        val contentHeaderContainer = layout!!.findView<ViewGroup>(R.id.content_header_container)
        if (contentHeaderContainer != null) {
            val headerChildren = children(contentHeaderContainer)
            if (headerChildren != null) {
                for (child in headerChildren) {
                    if (child is MyPageView) {
                        modules!!.add(child as MyPageView)
                        (child as MyPageView).setActionListener(this)
                    }
                }
            }
        }

        userGroupView = layout!!.findView(R.id.view_usergroup)
        userGroupView?.setEnabled(false)
        publicProfileLink = layout!!.findView(R.id.user_public_profile_link)
        loginButton = layout!!.findView(R.id.my_page_login_button)
        // Applies the current user field to the profile link and login button just found.
        updateProfileButtons()

        synchronizeButton = layout!!.findView(R.id.button_synchronize)
        synchronizeButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                requestSync()
            }
        })

        val button = layout!!.findView<StandardButton>(R.id.button_create_list)
        button?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onAction(MyPageAction.CREATE_BASKET)
            }
        })
        // The create-list button is hidden only when pro upgrades are disabled and the user is not
        // pro; for example, with upgrades enabled it stays visible for a non-pro user.
        UserFeatureGate.observeHasProUser(this, object : Function1<Boolean, Unit> {
            override fun invoke(hasProUser: Boolean) {
                button?.setVisibility(if (!PurchaseSettings.areProAccountUpgradesEnabled(requireContext())
                        && !hasProUser)
                    View.GONE
                else
                    View.VISIBLE)
            }
        })

        contentContainer?.setVisibility(View.INVISIBLE)
        logoutButton = layout!!.findView(R.id.my_page_logout)
        loggedOutLayout = layout!!.findView(R.id.layout_logged_out)
        communityHeader = layout!!.findView(R.id.my_page_community_header)
        // The header is hidden only on a tablet in landscape; phones keep it in both orientations.
        if (DeviceUtils.isTablet(requireContext()) && !DeviceUtils.isPortrait(requireActivity())) {
            communityHeader?.setVisibility(View.GONE)
        }


        val signinButton = layout!!.findView<StandardButton>(R.id.button_sign_in)
        signinButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onAction(MyPageAction.OPEN_LOGIN)
            }
        })

        // handle register button
        val registerButton = layout!!.findView<StandardButton>(R.id.button_register)
        // The click handler checks connectivity before asking for the register action.
        registerButton.setOnClickListener(RegisterClickListener(registerButton, this@MyPageFragment))
        // The string loaded by name is delivered to AlreadyRegisteredListener, which sets it as
        // the register button's text.
        ResourceUtils.loadStringResource(requireContext(), "customer_wording__already_registered", AlreadyRegisteredListener(registerButton))

        val seeAllButton = layout!!.findView<StandardButton>(R.id.button_see_all_benefits)

        // With destination_app__enabled the benefits button is hidden; otherwise it opens the
        // community portal.
        if (seeAllButton.getResources().getBoolean(R.bool.destination_app__enabled)) {
            seeAllButton.setVisibility(View.GONE)
        } else {
            seeAllButton.setOnClickListener(CommunityClickListener(seeAllButton, this@MyPageFragment))
        }

        updateProfileButtons()
        applyWindowInsets(contentContainer)
        return layout!!.getRoot()
    }

    override fun onResume() {
        super.onResume()

        // Listening is limited to the resumed state and paired with the unregister in onPause. The
        // current COMMUNITY status is pushed right away so changes made while paused are shown.
        RepositoryManager.instance(requireContext()).registerSyncStatusListener(this)
        onStatusChanged(SyncAuthority.COMMUNITY, RepositoryManager.instance(requireContext())
                .getSyncStatus(SyncAuthority.COMMUNITY))
    }

    override fun onPause() {
        super.onPause()

        RepositoryManager.instance(requireContext()).unregisterSyncStatusListener(this)
    }

    override fun onDestroyView() {
        // Dismissing and clearing the field before the view goes makes the next showSnackbar build
        // a fresh snackbar on the new view.
        hideSnackbar()
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The content stays hidden behind the loading state until the first user value reaches
        // updateUser.
        setContentLoading(true)
        // This fragment is the user observer, so every user value goes through onChanged to
        // updateUser.
        viewModel.user.observe(safeViewLifecycleOwner, this)
        viewModel.latestOoi.observe(safeViewLifecycleOwner, object : Observer<OoiDetailed?> {
            override fun onChanged(ooi: OoiDetailed?) {
                /*
                Showing a tour.
                 */
                if (latestTourView == null) {
                    return
                }

                // Each tour update builds its own FormatterFactory rather than using the formatter
                // field.
                latestTourView!!.update(oa(),
                        OAGlide.with(this@MyPageFragment),
                        FormatterFactory.create(requireContext()),
                        ooi)
            }
        })
        viewModel.banner.observe(safeViewLifecycleOwner, object : Observer<ViewRangerBanner?> {
            override fun onChanged(banner: ViewRangerBanner?) {
                /*
                Showing a banner.
                 */
                if (incentivesView == null) {
                    return
                }

                incentivesView!!.update(oa(),
                        OAGlide.with(this@MyPageFragment),
                        FormatterFactory.create(requireContext()),
                        banner)
            }
        })
        viewModel.tracker.observe(safeViewLifecycleOwner, object : Observer<OfflineMapsContent> {
            override fun onChanged(container: OfflineMapsContent) {
                // Non-empty tracker snippets select the yes/no sign-out dialog (alert_signout);
                // none select the OK/cancel one (alert_signout_basic).
                if (container.snippets().isNotEmpty()) {
                    setupLogoutButton(false)
                } else {
                    setupLogoutButton(true)
                }
            }
        })
    }

    /**
     * Update the user information.
     *
     * @param user  The new user information.
     */
    @UiThread
    fun updateUser(user: User?) {
        loadingStateView?.setState(LoadingStateView.LoadingState.IDLE)

        val repositoryManager = RepositoryManager.instance(requireContext())
        setContentLoading(false)

        val membership: Membership? = user?.getMembership()
        // False when there is no user or the user has no membership.
        val isProUser: Boolean = (null != membership) && membership.isProUser

        if (user != null) {
            // Ads are only set up for a known user; with a null user the ad views are left as they
            // were.
            adMobViews?.let {
                AdMobBanners.showBanners(context, isProUser, it)
            }
        }

        // A null user gets the placeholder only when community__enabled is set; with it unset, a
        // null user still sees the logged-in layout and its lists.
        if (user == null && resources.getBoolean(R.bool.community__enabled)) {
            // show placeholder
            loggedInLayout?.setVisibility(View.GONE)
            loggedOutLayout?.setVisibility(View.VISIBLE)
        } else {
            // normal layout
            loggedInLayout?.setVisibility(View.VISIBLE)
            loggedOutLayout?.setVisibility(View.GONE)

            // Each add method first checks for an existing child fragment, so repeated user
            // updates do not add the lists again.
            addRecentlyViewedList()
            addBasketLists()
            addMediaGalleryTeaser()
        }

        // The user field must be stored before onStatusChanged runs below, because its branches
        // read the field, not the parameter.
        if (user == null) {
            this.user = null
            synchronizeButton?.setVisibility(View.GONE)
            swipeRefreshLayout?.setEnabled(false)
        } else {
            this.user = user
            synchronizeButton?.setVisibility(View.VISIBLE)
            swipeRefreshLayout?.setEnabled(true)
        }

        var status = repositoryManager.getSyncStatus(SyncAuthority.COMMUNITY)
        // Replays the current status so layouts, buttons and snackbar match the new user; for
        // example, after login during a running sync the syncing branch shows the logged-in layout
        // again.
        onStatusChanged(SyncAuthority.COMMUNITY, status)

        // Reads the status again for the module refresh; when onStatusChanged already refreshed
        // modules, they are refreshed twice.
        status = repositoryManager.getSyncStatus(SyncAuthority.COMMUNITY)
        refreshModules(user, status)
    }

    override fun onClick(fragment: AlertDialogFragment, buttonId: Int) {
        // When this check fails, the click is dropped and the dialog is not dismissed.
        if (!canExecuteTransaction(this)) {
            return
        }

        // Only the logout dialog is handled here; clicks in other dialogs are ignored.
        if (LOGOUT_DIALOG == fragment.tag) {
            fragment.dismiss()

            if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                hideSnackbar()
                // Content stays hidden until the next updateUser call makes it visible again.
                setContentLoading(true)

                // The LogoutFragment has no container and is found by its tag; while it exists,
                // onStatusChanged ignores sync updates, and onLogoutResult removes it.
                childFragmentManager.beginTransaction()
                        .add(LogoutFragment.newInstance(), LOGOUT_FRAGMENT)
                        .commit()
            }
        }
    }

    override fun onSnippetMenu(fragment: Snippet) {
        // The media teaser's menu opens the images action; any other snippet opens its full list.
        if (MEDIA_GALLERY_TEASER == fragment.tag) {
            onAction(MyPageAction.OPEN_IMAGES)
        } else {
            NavigationActions.showSnippetList(this, fragment)
        }
    }

    override fun onSeeAllClicked(fragment: SnippetFragment) {
        NavigationActions.showSecondSnippetList(this, fragment)
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationActions.openSnippetFromBuilder(fragment, snippet)
    }

    /**
     * Called if the sync status has changed.
     *
     * @param authority   The sync authority.
     * @param syncStatus  The new status.
     */
    override fun onStatusChanged(authority: SyncAuthority, syncStatus: SyncStatus) {
        // Only handle community updates on the main thread
        if (authority != SyncAuthority.COMMUNITY || Looper.myLooper() != Looper.getMainLooper())
            // Updates for other authorities, or ones delivered off the main thread, are dropped
            // rather than posted to the main thread.
            return

        if (childFragmentManager.findFragmentByTag(LOGOUT_FRAGMENT) != null)
            // A logout is in progress, so sync updates must not rebuild the page.
            return

        // A sync that queries only BUDDY_BEACON is not treated as running. For example, queried
        // repositories [BUDDY_BEACON] with isRunning true take the idle branch, and a null list is
        // never beacon-only.
        val syncBuddyBeaconOnly = (syncStatus.queriedRepositories?.size == 1 && syncStatus.queriedRepositories?.get(0) == Type.BUDDY_BEACON)
        val syncRunning = syncStatus.isRunning

        if (syncRunning && !syncBuddyBeaconOnly) {
            // A running sync forces the logged-in layout, even over the logged-out placeholder.
            loggedInLayout?.setVisibility(View.VISIBLE)
            loggedOutLayout?.setVisibility(View.GONE)

            // The pull spinner is stopped because progress is shown in the snackbar, and refresh
            // controls stay disabled until the sync ends.
            swipeRefreshLayout?.setRefreshing(false)
            swipeRefreshLayout?.setEnabled(false)
            synchronizeButton?.setEnabled(false)
            userGroupView?.setEnabled(false)

            if (!expanded) {
                // The progress snackbar is limited to one line, and its showLess action sets
                // expanded so later progress updates stay hidden.
                DeviceUtils.setSnackbarMaxLines(showSnackbar(getSyncMessage(syncStatus.currentRepository), true)
                        ?.setAction(R.string.showLess, object : View.OnClickListener {
                            override fun onClick(view: View) {
                                expanded = true
                                hideSnackbar()
                            }
                        }), 1)

            }
            if (user != null) {
                // Modules are refreshed with a freshly read status rather than the syncStatus
                // argument.
                val currentStatus = RepositoryManager.instance(requireContext())
                        .getSyncStatus(SyncAuthority.COMMUNITY)
                refreshModules(user, currentStatus)
            }
        } else if (user != null) {
            // Reached when no sync (or only a beacon sync) is running and a user is present, so
            // refresh controls come back.
            swipeRefreshLayout?.setEnabled(true)
            synchronizeButton?.setEnabled(true)
            userGroupView?.setEnabled(true)

            if (syncStatus.getSyncError() == null) {
                // Adjust pending element count by one, if the track recorder is active
                var unsyncedObjectsCount = syncStatus.getUnsyncedObjectIdsCount()
                // For example, 3 unsynced objects with the track recorder active give 2, and a
                // snackbar of 2 pending items; 1 with the recorder active gives 0, and the
                // snackbar is hidden.
                if (TrackRecorderSettings(requireContext()).isActive) {
                    --unsyncedObjectsCount
                }

                if (unsyncedObjectsCount > 0 && user != null) {
                    showSnackbar(
                            FormattedText.ofQuantity(requireContext(), R.plurals.sync_pending_element_quantity, unsyncedObjectsCount).text,
                            false)
                            ?.setAction(R.string.view, object : View.OnClickListener {
                                override fun onClick(view: View) {
                                    val fragment = PendingSyncElementsFragment.newInstance()
                                    navigator().showFragment(fragment, null)
                                }
                            })
                } else {
                    hideSnackbar()
                }

                val currentStatus = RepositoryManager.instance(requireContext())
                        .getSyncStatus(SyncAuthority.COMMUNITY)
                refreshModules(user, currentStatus)
                // After a sync without errors the view model reloads the latest tour and banner,
                // which come back through the observers set in onActivityCreated.
                viewModel.refreshOoi()
                viewModel.refreshBanner()
            } else {
                val syncError = syncStatus.getSyncError()
                val errorMessage: String? = if (syncError != null)
                    // The message is built from the error with the fragment's context; a null
                    // message hides the snackbar below.
                    syncError.userErrorMessage(context)
                else
                    null

                if (errorMessage != null) {
                    val errorSnackbar = showSnackbar(errorMessage, false)
                    // Errors may use up to three lines, and Try reload runs requestSync again.
                    DeviceUtils.setSnackbarMaxLines(errorSnackbar, 3)
                    errorSnackbar?.setAction(R.string.action_try_reload, object : View.OnClickListener {
                        override fun onClick(view: View) {
                            requestSync()
                        }
                    })
                    val currentStatus = RepositoryManager.instance(requireContext())
                            .getSyncStatus(SyncAuthority.COMMUNITY)
                    // Modules are only refreshed when an error message was shown; a null message
                    // leaves them as they are.
                    refreshModules(user, currentStatus)
                } else {
                    hideSnackbar()
                }
            }
        } else {
            // Signed out, the syncing state's layout gives way to the placeholder again, as in updateUser.
            if (resources.getBoolean(R.bool.community__enabled)) {
                loggedInLayout?.setVisibility(View.GONE)
                loggedOutLayout?.setVisibility(View.VISIBLE)
            }
            // Only the pull-to-refresh is reset here; the synchronize button was already hidden by
            // updateUser for a null user.
            swipeRefreshLayout?.setRefreshing(false)
            swipeRefreshLayout?.setEnabled(false)

            hideSnackbar()
        }
    }

    @UiThread
    override fun onAction(action: MyPageAction) {
        // The action gets this fragment, the stored user and the shared elements gathered from the
        // modules, for its transition.
        action.open(this, user, loadSharedElements())
    }

    @UiThread
    fun scrollToSection(action: MyPageAction) {
        // Zero marks an action that has no scroll target.
        @IdRes val viewId: Int
        when (action) {
            MyPageAction.SCROLL_TO_BASKETS -> viewId = R.id.my_page_own_lists_container
            MyPageAction.SCROLL_TO_CONTRIBUTIONS -> viewId = R.id.my_page_lower_additional_buttons_view
            MyPageAction.SCROLL_TO_MEDIA -> viewId = R.id.my_page_media_gallery_teaser
            else -> viewId = 0
        }

        if (viewId == 0) {
            Logger.w(javaClass.name, "Action is not implemented yet or action is not a scroll action!")
        } else {
            val view = layout?.findView<View>(viewId)
            if (view != null) {
                // For example, at a density of 3 the padding is 60 px, so a view with top 800
                // scrolls the page to 740.
                val padding = DisplayUtils.dpToPxInt(requireContext(), 20f)
                loggedInLayout?.smoothScrollTo(0, view.top - padding)
            }
        }
    }

    /**
     * Gathers pairs from every module that is also a SharedElementProvider, in module order,
     * passing the extras through and skipping null results; with no modules the list is empty.
     */
    override fun loadSharedElements(vararg extras: Any): List<Pair<View, String>> {
        val transitionPairs: MutableList<Pair<View, String>> = mutableListOf()
        val currentModules = modules
        if (currentModules != null) {
            for (module in currentModules) {
                if (module is TransitionUtils.SharedElementProvider) {
                    val pairs: List<Pair<View, String>>?
                    pairs = (module as TransitionUtils.SharedElementProvider).loadSharedElements(*extras)

                    if (pairs != null) {
                        transitionPairs.addAll(pairs)
                    }
                }
            }
        }

        return transitionPairs
    }

    @UiThread
    override fun onAction(action: LatestTourAction, snippet: OoiSnippet?) {
        action.perform(this, snippet)
    }

    override fun onLogoutResult(fragment: LogoutFragment, result: LogoutResult?) {
        // A result that arrives after the fragment was detached is dropped, and nothing is
        // removed.
        if (!isAdded) {
            return
        }

        // The result value is not used here; commitAllowingStateLoss lets the removal go through
        // even after state was saved.
        childFragmentManager
                .beginTransaction()
                .remove(fragment)
                .commitAllowingStateLoss()
    }

    /**
     * Hides the content.
     *
     * @param loading `true` to hide the content.
     */
    @UiThread
    private fun setContentLoading(loading: Boolean) {
        // A no-op before onCreateView has found both views.
        if (contentContainer == null || loadingStateView == null) {
            return
        }

        if (loading) {
            contentContainer!!.setVisibility(View.INVISIBLE)
            loadingStateView!!.setState(LoadingStateView.LoadingState.BUSY)
        } else {
            contentContainer!!.setVisibility(View.VISIBLE)
            loadingStateView!!.setState(LoadingStateView.LoadingState.IDLE)
        }
    }

    /**
     * Prepares the logout button
     *
     * @param synchronizedNoOffline  `true` if there is no offline content, `false` otherwise.
     */
    @UiThread
    private fun setupLogoutButton(synchronizedNoOffline: Boolean) {
        // The confirm dialogs differ only in their message and button wording; both carry
        // LOGOUT_DIALOG so onClick can start the logout.
        if (synchronizedNoOffline) {
            logoutButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    onDialogRequested(AlertDialogFragment.builder()
                            .message(resources.getString(R.string.alert_signout_basic))
                            .positiveButton(getString(R.string.ok))
                            .negativeButton(getString(R.string.cancel))
                            .build(), LOGOUT_DIALOG)
                }
            })
        } else {
            logoutButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    onDialogRequested(AlertDialogFragment.builder()
                            .message(resources.getString(R.string.alert_signout))
                            .positiveButton(getString(R.string.yes))
                            .negativeButton(getString(R.string.no))
                            .build(), LOGOUT_DIALOG)
                }
            })
        }
    }

    /**
     * Called if the user wants to synchronize; either via the button or via swiping down.
     */
    @UiThread
    private fun requestSync() {
        // Resetting this lets the progress snackbar show again for the sync about to start.
        expanded = false

        // The Wi-Fi hint is only checked when images are not synced over mobile data, and it only
        // warns; the sync below is requested either way.
        if (!RepositoryManager.instance(requireContext())
                        .get(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA)) {
            // Only check if images aren't being synced by default

            if (!ConnectivityUtils.isWifiAvailable(requireContext())) {
                val toast = Toast.makeText(context, R.string.sync_error_need_wifi, Toast.LENGTH_LONG)
                // Shown near the bottom, 120 dp up.
                toast.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM,
                        0, DisplayUtils.dpToPxInt(requireContext(), 120f))
                toast.show()
            }
        }
        RepositoryManager.instance(requireContext()).requestCommunitySync(SyncTrigger.USER)
    }

    /**
     * Adds the list with all recently viewed POIs to the [MyPageFragment].
     */
    @UiThread
    private fun addRecentlyViewedList() {
        // When skipped, a later updateUser call retries, since the list is added only if it is
        // missing.
        if (!canExecuteTransaction(this)) {
            return
        }

        // Found by container id because it is added with replace and no tag, so each container
        // holds at most one.
        if (childFragmentManager.findFragmentById(R.id.my_page_recently_viewed_container) == null) {
            val snippetBuilder = Snippet.newBuilder()
                    .setTitle(getString(R.string.recentlyViewed))
                    .setShowTitle(true)
                    .setShowSeeAll(true)
                    .setListBuilder(SnippetListFragment.newBuilder()
                            .setMode(5)
                            .setBackgroundColor(R.color.oa_gray_background)
                            .setOrientation(0)
                            .setDataSource(BasketOoiDataSource(BasketsRepository.BasketId.RECENTLY_VIEWED.getLocalId())))
                    .build()

            childFragmentManager.beginTransaction()
                    .replace(R.id.my_page_recently_viewed_container, snippetBuilder)
                    .commit()
        }
    }

    /**
     * Adds the lists created by the user to the [MyPageFragment].
     */
    @UiThread
    private fun addBasketLists() {
        if (!canExecuteTransaction(this)) {
            return
        }

        // The tag check keeps repeated updateUser calls from stacking duplicate fragments.
        if (childFragmentManager.findFragmentByTag(SYSTEM_LISTS) == null) {
            // The DEFAULT and MY_MAP baskets form the titled collections section.
            val systemLists = ListDataSource(
                    listOf(BasketsRepository.BasketId.DEFAULT.getLocalId(),
                            BasketsRepository.BasketId.MY_MAP.getLocalId()))
            val listFragment = Snippet.newBuilder()
                    .setTitle(getString(R.string.community_myCollections))
                    .setShowTitle(true)
                    .setShowSeeAll(false)
                    .setListBuilder(SnippetListFragment.newBuilder()
                            .setMode(11)
                            .setBackgroundColor(R.color.oa_white)
                            .setOrientation(1)
                            .setDataSource(systemLists))
                    .build()

            childFragmentManager.beginTransaction()
                    .add(R.id.my_page_system_lists_container, listFragment, SYSTEM_LISTS)
                    .commit()
        }

        if (childFragmentManager.findFragmentByTag(OWN_LISTS) == null) {
            // DONE and PLANNED form the fixed list part; user-created baskets come from the
            // query-backed snippet builder below.
            val ownSystemLists = ListDataSource(
                    listOf(
                            BasketsRepository.BasketId.DONE.getLocalId(),
                            BasketsRepository.BasketId.PLANNED.getLocalId()))

            // Excluding all local system ids keeps the system baskets from appearing again among
            // the user's own lists.
            val basketsRepositoryQuery = BasketsRepositoryQuery.builder()
                    .excludeIds(BasketsRepository.BasketId.allLocalIds()).build()

            val basketsDataSource = RepositoryQueryOoiDataSource(basketsRepositoryQuery)
            basketsDataSource.setLimit(7)
            val listFragment = Snippet.newBuilder()
                    .setTitle(getString(R.string.community_lists))
                    .setShowTitle(false)
                    .setShowSeeAll(true)
                    .setListBuilder(SnippetListFragment.newBuilder()
                            .setMode(11)
                            .setBackgroundColor(R.color.oa_white)
                            .setOrientation(1)
                            .setDataSource(ownSystemLists))
                    .setSnippetBuilder(SnippetListFragment.newBuilder()
                            .setMode(11)
                            .setBackgroundColor(R.color.oa_white)
                            .setOrientation(1)
                            .setDataSource(basketsDataSource))
                    .build()

            childFragmentManager
                    .beginTransaction()
                    .add(R.id.my_page_own_lists_container, listFragment, OWN_LISTS)
                    .commit()
        }

        if (childFragmentManager.findFragmentByTag(STARRED_LISTS) == null) {
            val starredBasketsRepositoryQuery = StarredBasketsRepositoryQuery.builder().build()

            val starredBasketsDataSource = RepositoryQueryOoiDataSource(starredBasketsRepositoryQuery)
            starredBasketsDataSource.setLimit(7)

            val listFragment = Snippet.newBuilder()
                    .setTitle(getString(R.string.starredLists))
                    .setShowSeeAll(true)
                    .setShowTitle(true)
                    .setListBuilder(SnippetListFragment.newBuilder()
                            .setMode(11)
                            .setBackgroundColor(R.color.oa_white)
                            .setOrientation(1)
                            .setDataSource(starredBasketsDataSource))
                    .build()

            childFragmentManager.beginTransaction()
                    .add(R.id.my_page_starred_lists_container, listFragment, STARRED_LISTS)
                    .commit()
        }
    }

    /**
     * Adds the media snippet list teaser.
     */
    @UiThread
    private fun addMediaGalleryTeaser() {
        if (!canExecuteTransaction(this)) {
            return
        }

        // The same tag lets onSnippetMenu recognize this teaser and open the images action instead
        // of a list.
        if (childFragmentManager.findFragmentByTag(MEDIA_GALLERY_TEASER) == null) {
            val listFragment = Snippet.newBuilder()
                    .setTitle(getString(R.string.media))
                    .setShowTitle(true)
                    .setShowSeeAll(true)
                    .setListBuilder(SnippetListFragment.newBuilder().setMode(3).setOrientation(0)
                            .setRepositoryQuery(ImagesRepositoryQuery.builder().build()))
                    .build()

            childFragmentManager.beginTransaction()
                    .replace(R.id.my_page_media_gallery_teaser, listFragment, MEDIA_GALLERY_TEASER)
                    .commit()
        }
    }

    /**
     * Refresh all modules.
     *
     * @param user          The [User] to be represented.
     * @param syncStatus    The [SyncStatus] status.
     */
    @UiThread
    private fun refreshModules(user: User?, syncStatus: SyncStatus) {
        // One requests object from OAGlide.with(this) is shared by all modules in this pass.
        val requests = OAGlide.with(this)
        val currentModules = modules
        if (currentModules != null) {
            for (module in currentModules) {
                // Every module receives the same user and status, including a null user.
                module.showContent(oa(),
                        requests,
                        formatter,
                        user,
                        syncStatus)
            }
        }
        // Profile buttons follow the user field, not the user parameter.
        updateProfileButtons()
    }

    /**
     * Sets and updates all info-text elements depending on the current
     * user state.
     */
    @UiThread
    private fun updateProfileButtons() {
        if (user != null) {
            if (publicProfileLink != null) {
                publicProfileLink!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        onAction(MyPageAction.OPEN_PROFILE)
                    }
                })
            }
            publicProfileLink?.setVisibility(View.VISIBLE)
            loginButton?.setVisibility(View.GONE)
        } else {
            publicProfileLink?.setVisibility(View.GONE)

            // With no user and destination_app__enabled unset, the login button's visibility is
            // left unchanged.
            if (resources.getBoolean(R.bool.destination_app__enabled)) {
                loginButton?.setVisibility(View.VISIBLE)
                loginButton?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        onAction(MyPageAction.OPEN_LOGIN)
                    }
                })
            }
        }
    }

    /**
     * Creates a localized string based on the given [com.zendelix.sdk.api.sync.Repository.Type].
     *
     * @param type  The [Type].
     * @return  A localized string.
     */
    private fun getSyncMessage(type: Type?): String {
        // A null current repository gives the generic running message.
        if (type == null) {
            return getString(R.string.sync_running)
        }

        when (type) {
            // CONTENT_REACH inserts the type's mIdentifier into the message; the other listed
            // types insert a named string resource, and unlisted types fall back to the generic
            // message.
            Type.CONTENT_REACH -> return FormattedText
                    .createResource(requireContext(), R.string.syncing)
                    .withValue(type.mIdentifier).text
            Type.BASKETS -> return FormattedText
                    .createResource(requireContext(), R.string.syncing)
                    .withValueResource(R.string.lists).text
            Type.STARRED_BASKETS -> return FormattedText
                    .createResource(requireContext(), R.string.syncing)
                    .withValueResource(R.string.starredLists).text
            Type.COMMENTS -> return FormattedText
                    .createResource(requireContext(), R.string.syncing)
                    .withValueResource(R.string.comments).text
            Type.USER_PROFILE -> return FormattedText
                    .createResource(requireContext(), R.string.syncing)
                    .withValueResource(R.string.profile).text
            Type.PURCHASES -> return FormattedText
                    .createResource(requireContext(), R.string.syncing)
                    .withValueResource(R.string.community_purchases).text
            Type.CONDITIONS -> return FormattedText
                    .createResource(requireContext(), R.string.syncing)
                    .withValueResource(R.string.currentConditions).text
            Type.OFFLINE -> return FormattedText
                    .createResource(requireContext(), R.string.syncing)
                    .withValueResource(R.string.offline_content).text
            Type.IMAGES -> return FormattedText
                    .createResource(requireContext(), R.string.syncing)
                    .withValueResource(R.string.images).text
            Type.TOURS -> return FormattedText
                    .createResource(requireContext(), R.string.syncing)
                    .withValueResource(R.string.tours).text
            else -> return getString(R.string.sync_running)
        }

    }

    /**
     * Shows or updates the snackbar with details on the current sync status.
     *
     * @param message             The message which should be shown.
     * @param indeterminateState  Should the [Snackbar] show an indeterminate progress indicator?
     * @return  The snackbar, if one could be shown.
     */
    private fun showSnackbar(message: String, indeterminateState: Boolean): Snackbar? {
        // A snackbar is created only when none exists and the fragment has a view; otherwise the
        // existing one gets the new text and progress state. Without a view the result stays null.
        if (snackbar == null) {
            val view = view
            if (view != null) {
                snackbar = DeviceUtils.createSnackbar(requireContext(), view, message, indeterminateState)
            }
        } else {
            DeviceUtils.updateSnackbar(snackbar!!, message, indeterminateState)
        }
        return snackbar
    }

    /**
     * Resets the [Snackbar].
     */
    private fun hideSnackbar() {
        if (snackbar != null) {
            snackbar?.dismiss()
            // Clearing the field makes the next showSnackbar create a new snackbar instead of
            // updating the dismissed one.
            snackbar = null
        }
    }

    override fun onUrlClicked(url: String) {
        // The page is opened with the welcome title; the page underneath is scrolled back to its
        // top.
        navigator().showFragment(WebViewModule.newInstance(url, getString(R.string.welcome), true), null)
        loggedInLayout?.scrollTo(0, 0)
    }

    override fun onOpenRequested(fragment: KnowledgePageSliderDialog) {
        // Only a dialog tagged challenge_knowlegde_page leads to the challenges landing page.
        if ("challenge_knowlegde_page" == fragment.getTag()) {
            navigator().showFragment(ChallengesLandingFragment.newInstance(), null)
        }
    }

    override fun onDismissRequested(fragment: KnowledgePageSliderDialog) {
        // nothing
    }

    companion object {

        /**
         * Tag of the sign-out confirm dialog, matched in onClick.
         */
        private const val LOGOUT_DIALOG = "logout_dialog"

        /**
         * Tag of the running LogoutFragment; while it is present, sync updates are ignored.
         */
        private const val LOGOUT_FRAGMENT = "logout_fragment"

        private const val MEDIA_GALLERY_TEASER = "media_gallery_teaser"

        private const val SYSTEM_LISTS = "system_lists"

        private const val OWN_LISTS = "own_lists"

        private const val STARRED_LISTS = "starred_lists"

        /**
         * Creates a new instance of the [MyPageFragment].
         *
         * @return The [MyPageFragment].
         */
        @JvmStatic
        fun newInstance(): MyPageFragment {
            val fragment = MyPageFragment()

            val args = Bundle()
            // Stores the myPage string resource id under module_title_id in the arguments.
            args.putInt("module_title_id", R.string.myPage)
            fragment.setArguments(args)
            return fragment
        }
    }
}
