/*
 * Maps each entry of the user's My Page to what happens when it is chosen. open() switches on the
 * constant, and most branches build a fragment and push it through the MyPageFragment's
 * navigationDelegate together with the caller's shared-element transition pairs. Some branches are
 * gated: membership status chooses between a screen and a knowledge page, and first-open flags
 * kept in DialogSuppressionStore or ChallengeOnboardingPreferences show an explanatory page once
 * before later calls reach the real screen. The SCROLL_TO_* constants do not navigate; they hand
 * control back to the fragment. The plans list is built in the companion's openPlans, so it can
 * also be opened with only a navigation delegate and a Context.
 */
package com.zendelix.showcase.community.mypage

import android.content.Context
import android.view.View
import androidx.core.util.Pair
import com.zendelix.hohetauern.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery
import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery
import com.zendelix.sdk.api.sync.query.PurchasesRepositoryQuery
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.community.mypage.useredit.UserGroupEditFragment
import com.zendelix.showcase.content.EmptyViewConfig
import com.zendelix.showcase.content.challenge.CompletedAchievementsFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.modules.ChallengesLandingFragment
import com.zendelix.showcase.modules.EditBasketFragment
import com.zendelix.showcase.modules.ListsModuleFragment
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.showcase.modules.MyPageFragment
import com.zendelix.showcase.modules.RegistrationFragment
import com.zendelix.showcase.modules.TourPlannerFragment
import com.zendelix.showcase.modules.UserProfileModule
import com.zendelix.showcase.settings.ChallengeOnboardingPreferences
import com.zendelix.showcase.settings.DialogSuppressionStore
import com.zendelix.showcase.settings.MembershipModuleFragment
import com.zendelix.showcase.settings.SettingsModuleFragment
import com.zendelix.showcase.user.UserFeatureGate

enum class MyPageAction {
    CREATE_BASKET,
    OPEN_BASKETS,
    OPEN_COMMENTS,
    OPEN_CONDITIONS,
    OPEN_DOWNLOADS,
    OPEN_FACILITY_LOCATIONS,
    OPEN_FAVORITE_REGIONS,
    OPEN_IMAGES,
    OPEN_LOGIN,
    OPEN_MEMBERSHIP_PAGE,
    OPEN_POIS,
    OPEN_PLANS,
    OPEN_PRO_LANDING,
    OPEN_PROFILE,
    OPEN_PURCHASES,
    OPEN_REGISTER,
    OPEN_ROUTES,
    OPEN_TOUR_PLANNER,
    OPEN_TRACKS,
    OPEN_USER_GROUPS,
    OPEN_CHALLENGES,

    OPEN_COMPLETED_CHALLENGES,

    SCROLL_TO_BASKETS,
    SCROLL_TO_MEDIA,
    SCROLL_TO_GROUPS,
    SCROLL_TO_CONTRIBUTIONS,

    SHOW_NAVIGATION_KNOWLEDGE_PAGES;

    /**
     * Runs the behaviour of the receiver constant against the given fragment and returns nothing.
     * currentUser may be null, and each branch that reads it uses safe calls. sharedElements is
     * forwarded to showFragment for the transition, except in the tour planner and challenge
     * branches, which always pass null.
     */
    fun open(fragment: MyPageFragment, currentUser: User?, sharedElements: List<Pair<View, String>>?) {
        when (this@MyPageAction) {
            // The constant's own name string (here "OPEN_LOGIN") is passed as the last argument,
            // so renaming this constant changes the value the dialog receives.
            OPEN_LOGIN -> NavigationActions.showCommunityDialogWithTitle(fragment, false, "community", name)

            // requireContext throws if the fragment is not attached, so this branch only works
            // while it is attached.
            OPEN_REGISTER -> fragment.navigationDelegate.showFragment(RegistrationFragment.newInstance(OAX(fragment.requireContext())), sharedElements)

            OPEN_PRO_LANDING -> NavigationActions.showCommunityTag(fragment)

            // This branch uses the nullable fragment.context rather than requireContext, so it
            // does not throw here when the fragment is detached.
            OPEN_PROFILE -> fragment.navigationDelegate.showFragment(UserProfileModule.newInstance(fragment.context, currentUser), sharedElements)

            OPEN_MEMBERSHIP_PAGE -> fragment.navigationDelegate.showFragment(MembershipModuleFragment.create(), sharedElements)

            OPEN_ROUTES -> {
                val appConfig = OAApplication.getAppConfig(fragment.requireContext())
                // A missing app config counts as a non-debug build, so the non-debug menu is used.
                val isDebugFlavor = appConfig != null && appConfig.isDebugBuild()

                fragment.navigationDelegate.showFragment(
                    MapListModuleFragment.createWithMenuId(
                        fragment.getString(R.string.community_myTours),
                        true,
                        if (isDebugFlavor) R.menu.create_route_menu_debug else R.menu.create_route_menu,
                        SnippetListFragment.newBuilder()
                            .setEmptyViewConfiguration(EmptyViewConfig.builder().icon(R.drawable.tours_empty).title(fragment.getString(R.string.tours_no_content)).build())
                            .setActionMenus(R.menu.delete_menu, R.menu.bookmark_menu)
                            .setRepositoryQuery(ToursRepositoryQuery.builder().notHavingLabel(Label.PLAN).build())
                    ),
                    sharedElements)
            }

            OPEN_TRACKS -> {
                val appConfig = OAApplication.getAppConfig(fragment.requireContext())
                // Same debug check as OPEN_ROUTES; it picks the debug or the regular track
                // creation menu.
                val isDebugFlavor = appConfig != null && appConfig.isDebugBuild()

                fragment.navigationDelegate.showFragment(
                    MapListModuleFragment.createWithMenuId(
                        fragment.getString(R.string.community_myTracks),
                        true,
                        if (isDebugFlavor) R.menu.create_track_menu_debug else R.menu.create_track_menu,
                        SnippetListFragment.newBuilder()
                            .setEmptyViewConfiguration(EmptyViewConfig.builder().icon(R.drawable.tours_empty).title(fragment.getString(R.string.myTracks_empty_title)).build())
                            .setActionMenus(R.menu.delete_menu, R.menu.bookmark_menu)
                            .setRepositoryQuery(TracksRepositoryQuery.builder().build())
                    ), sharedElements)
            }

            OPEN_PLANS -> {
                val context = fragment.requireContext()
                val dialogSuppressionStore = DialogSuppressionStore(context)
                // The same key string is used for the check and for the suppression, so the two
                // must stay identical. On the first open the knowledge page is shown with
                // Action.OPEN_PLANS, the key is suppressed, and every later open goes straight to
                // openPlans.
                if (dialogSuppressionStore.shouldShowDialog("plans_first_open_dialog")) {
                    NavigationActions.showKnowledgeConfig(fragment, KnowledgePageFragment.Config(NavigationActions.HelpPage.PLANS, KnowledgePageFragment.Action.OPEN_PLANS))
                    dialogSuppressionStore.suppressDialog("plans_first_open_dialog")
                } else {
                    // This goes through the companion function, so it builds the same list that
                    // callers without a MyPageFragment get.
                    openPlans(fragment.navigationDelegate, fragment.requireContext(), sharedElements)
                }
            }

            OPEN_POIS -> {
                fragment.navigationDelegate.showFragment(
                    MapListModuleFragment.createWithMenuId(
                        fragment.getString(R.string.community_myPois),
                        true,
                        R.menu.create_poi_menu,
                        SnippetListFragment.newBuilder()
                            .setEmptyViewConfiguration(EmptyViewConfig.builder().icon(R.drawable.pois_empty).title(fragment.getString(R.string.notice_noPois)).build())
                            .setActionMenus(R.menu.delete_menu, R.menu.bookmark_menu)
                            .setRepositoryQuery(PoisRepositoryQuery.builder().build())
                    ), sharedElements)
            }

            OPEN_IMAGES -> {
                fragment.navigationDelegate.showFragment(
                    MapListModuleFragment.createWithFilterPanel(
                        fragment.getString(R.string.community_myImages),
                        true,
                        SnippetListFragment.newBuilder()
                            .setEmptyViewConfiguration(EmptyViewConfig.builder().icon(R.drawable.images_empty).title(fragment.getString(R.string.notice_noImages)).build())
                            .setShowTitles(true)
                            .setShowCopyrights(false)
                            .setRepositoryQuery(ImagesRepositoryQuery.builder().build())
                    ), sharedElements)
            }

            OPEN_BASKETS -> {
                // Lists are not built from a repository query; the module combines the recently
                // viewed and starred sources.
                fragment.navigationDelegate.showFragment(
                    ListsModuleFragment.newBuilder()
                        .setTitleId(R.string.lists)
                        .setRecentlyViewedSource(true)
                        .setStarredSource(true)
                        .setShowDivider(true)
                        .build()
                    , sharedElements)
            }

            CREATE_BASKET -> {
                // A null user or a null membership counts as not pro, so the knowledge page for
                // creating lists is shown instead of the editor.
                if (currentUser?.membership?.isProUser == true) {
                    fragment.navigationDelegate.showFragment(
                        EditBasketFragment.create(), sharedElements)
                } else {
                    NavigationActions.showKnowledgeConfig(fragment, KnowledgePageFragment.Config(NavigationActions.HelpPage.CREATE_LIST))
                }
            }

            OPEN_COMMENTS -> {
                fragment.navigationDelegate.showFragment(
                    MapListModuleFragment.createWithFilterPanel(
                        fragment.getString(R.string.comments),
                        true,
                        SnippetListFragment.newBuilder()
                            .setEmptyViewConfiguration(EmptyViewConfig.builder().icon(R.drawable.comments_empty).title(fragment.getString(R.string.notice_no_comments)).build())
                            .setRepositoryQuery(CommentsRepositoryQuery.builder().build())
                    ), sharedElements)
            }

            OPEN_CONDITIONS -> {
                fragment.navigationDelegate.showFragment(
                    MapListModuleFragment.createWithMenuId(
                        fragment.getString(R.string.currentConditions),
                        true,
                        R.menu.create_condition_menu,
                        SnippetListFragment.newBuilder()
                            .setEmptyViewConfiguration(EmptyViewConfig.builder().icon(R.drawable.conditions_empty).title(fragment.getString(R.string.conditions_no_content)).build())
                            .setActionMenus(R.menu.delete_menu, R.menu.bookmark_menu)
                            .setRepositoryQuery(ConditionsRepositoryQuery.builder().build())
                    ), sharedElements)
            }

            // The decision happens inside the observer callback rather than synchronously, with
            // the fragment passed as the first argument. Pro users, and any app whose
            // destination_app__enabled resource is true, get the storage settings screen; everyone
            // else gets the offline knowledge page.
            OPEN_DOWNLOADS -> UserFeatureGate.observeHasProUser(fragment) { hasProUser ->
                if (hasProUser || fragment.resources.getBoolean(R.bool.destination_app__enabled)) {
                    fragment.navigationDelegate.showFragment(SettingsModuleFragment.newInstance(
                        fragment.getString(R.string.preference_key_app_storage_screen),
                        fragment.getString(R.string.my_downloads)), sharedElements)
                } else {
                    NavigationActions.showKnowledgeConfig(fragment, KnowledgePageFragment.Config(NavigationActions.HelpPage.SAVE_OFFLINE))
                }
            }

            OPEN_PURCHASES -> {
                fragment.navigationDelegate.showFragment(
                    MapListModuleFragment.createWithFilterPanel(
                        fragment.getString(R.string.community_purchases),
                        true,
                        SnippetListFragment.newBuilder()
                            .setEmptyViewConfiguration(EmptyViewConfig.builder().icon(R.drawable.tours_empty).title(fragment.getString(R.string.list_empty_title)).message(fragment.getString(R.string.clipboard_no_content)).build())
                            .setRepositoryQuery(PurchasesRepositoryQuery.builder().build())
                    ), sharedElements)
            }

            OPEN_FACILITY_LOCATIONS -> {
                fragment.navigationDelegate.showFragment(
                    MapListModuleFragment.createWithMenuId(
                        fragment.getString(R.string.my_facility),
                        true,
                        R.menu.create_facility_menu,
                        SnippetListFragment.newBuilder()
                            .setEmptyViewConfiguration(EmptyViewConfig.builder().icon(R.drawable.facilities_empty).title(fragment.getString(R.string.facility_no_content)).build())
                            .setActionMenus(R.menu.delete_menu)
                            .setRepositoryQuery(FacilitiesRepositoryQuery.builder().build())
                    ), sharedElements)
            }

            OPEN_USER_GROUPS -> fragment.navigationDelegate.showFragment(UserGroupEditFragment.newInstance(), sharedElements)

            OPEN_FAVORITE_REGIONS -> {
                fragment.navigationDelegate.showFragment(
                    MapListModuleFragment.createForTitle(
                        fragment.getString(R.string.regions),
                        SnippetListFragment.newBuilder().setListIds(CollectionUtils.asIdList(currentUser?.regions))
                    ), sharedElements)
            }

            OPEN_TOUR_PLANNER -> {
                // The caller's shared elements are ignored here, and the fragment opens without a
                // transition.
                fragment.navigationDelegate.showFragment(TourPlannerFragment.Factory.createInstance(), null)
            }

            OPEN_CHALLENGES -> {
                val prefs = ChallengeOnboardingPreferences(fragment.requireContext())
                // The onboarding pages are shown once. The flag is set right after showing them,
                // so every later call opens the challenges landing screen instead.
                if (!prefs.isOnboardingShown) {
                    NavigationActions.showKnowledgePages(
                            fragment,
                            listOf(KnowledgePageFragment.Config(
                                    NavigationActions.HelpPage.CHALLENGES,
                                    KnowledgePageFragment.Action.OPEN_LIST
                            )), "challenge_knowlegde_page"
                    )
                    prefs.setOnboardingShown(true)
                } else {
                    fragment.navigationDelegate.showFragment(
                            ChallengesLandingFragment.newInstance(),
                            null)
                }
            }
            OPEN_COMPLETED_CHALLENGES -> {
                fragment.navigationDelegate.showFragment(
                        CompletedAchievementsFragment.newInstance(currentUser?.id),
                        null
                )
            }
            // These four constants scroll within the current page; the constant itself is passed
            // so the fragment can choose the section.
            SCROLL_TO_MEDIA, SCROLL_TO_BASKETS, SCROLL_TO_GROUPS, SCROLL_TO_CONTRIBUTIONS -> fragment.scrollToSection(this@MyPageAction)
            SHOW_NAVIGATION_KNOWLEDGE_PAGES -> NavigationActions.showKnowledgeConfig(fragment, KnowledgePageFragment.Config(NavigationActions.HelpPage.NAVIGATION_TUTORIAL_PAGE_3))
        }
    }

    companion object {
        private const val OWN_CONTENT_CUSTOM_PAGE_SIZE = 2500

        /**
         * Builds the plans list, the complement of OPEN_ROUTES' query, with the debug or regular
         * plan menu chosen from the app config as in the other branches. sharedElements defaults
         * to null, so callers outside open() can omit the transition.
         */
        fun openPlans(navigationDelegate: BaseFragment.NavigationDelegate, context: Context, sharedElements: List<Pair<View, String>>? = null) {
            val appConfig = OAApplication.getAppConfig(context)
            val isDebugFlavor = appConfig != null && appConfig.isDebugBuild()

            navigationDelegate.showFragment(
                MapListModuleFragment.createWithMenuId(
                    context.getString(R.string.community_myPlans),
                    true,
                    if (isDebugFlavor) R.menu.create_plan_menu_debug else R.menu.create_plan_menu,
                    SnippetListFragment.newBuilder()
                        .setEmptyViewConfiguration(EmptyViewConfig.builder().icon(R.drawable.tours_empty).title(context.getString(R.string.myPlans_empty_title)).build())
                        .setActionMenus(R.menu.delete_menu, R.menu.bookmark_menu)
                        .setRepositoryQuery(ToursRepositoryQuery.builder().havingLabel(Label.PLAN).build())
                ), sharedElements)
        }
    }
}
