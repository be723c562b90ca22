package com.zendelix.showcase.framework.navigation

import android.view.MenuItem
import android.view.View
import androidx.core.util.Pair
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.search.SearchType
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.ShareOoiDialog
import com.zendelix.showcase.community.ProLandingFragment
import com.zendelix.showcase.community.login.LoginBottomSheetDialog
import com.zendelix.showcase.content.OoiTitleFormatter
import com.zendelix.showcase.content.gallery.ImageViewerFragment
import com.zendelix.showcase.content.snippet.Snippet
import com.zendelix.showcase.content.snippet.SnippetFragment
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.content.verbose.KnowledgePageSliderDialog
import com.zendelix.showcase.content.verbose.OoiCommentsFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.modules.AvalancheReportFragment
import com.zendelix.showcase.modules.ContentRequests
import com.zendelix.showcase.modules.EditBasketFragment
import com.zendelix.showcase.modules.EditCommentFragment
import com.zendelix.showcase.modules.EditConditionFragment
import com.zendelix.showcase.modules.EditPoiFragment
import com.zendelix.showcase.modules.FacilityEditFragment
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.showcase.modules.OfflineMapDetailsFragment
import com.zendelix.showcase.modules.SnippetListModuleFragment
import com.zendelix.showcase.modules.TourPlannerFragment
import com.zendelix.showcase.modules.TrackRecorderModuleFragment
import com.zendelix.showcase.modules.UserProfileModule
import com.zendelix.showcase.user.UserFeatureGate

/**
 * The app's shared page actions: the login sheet, the pro landing page, knowledge pages, detail
 * pages of content and the pages around comments. Each finds the page host above the calling
 * fragment (a BaseFragment.NavigationDelegate: a parent page or MainActivity).
 */
object NavigationActions {

    /** Knowledge pages the app names; [value] is the page's id on the server. */
    enum class HelpPage(val value: String) {
        WIZARD_MAPS("wizard_maps"),
        WIZARD_PAGE1("wizard_page_1"),
        WIZARD_PAGE2("wizard_page_2"),
        WIZARD_PAGE3("wizard_page_3"),
        WIZARD_PAGE4("wizard_page_4"),
        NAVIGATION_TUTORIAL_PAGE_1("navigation_tutorial_page_1"),
        NAVIGATION_TUTORIAL_PAGE_2("navigation_tutorial_page_2"),
        NAVIGATION_TUTORIAL_PAGE_3("navigation_tutorial_page_3"),
        BUDDYBEACON_SEND("buddybeacon_send"),
        BUDDYBEACON_VIEW("buddybeacon_view"),
        CHALLENGES("challenges"),
        CHALLENGES_DISQUALIFIED_TRACKS("challenges_disqualified_tracks"),
        CREATE_LIST("create_list"),
        EXPLORERS_CHOICE("explorers_choice"),
        VERIFIED_PARTNER("verified_partner"),
        FLIGHT_3D("flight_3d"),
        HUAWEI_SETTINGS("huawei_settings"),
        MY_MAP("my_map"),
        PLANS("plans"),
        SAVE_OFFLINE("save_offline"),
        WHAT3WORDS("what3words")
    }

    /** The same pages under the name some callers use. */
    object KnowledgePage {
        @JvmField
        val CHALLENGES_DISQUALIFIED_TRACKS = HelpPage.CHALLENGES_DISQUALIFIED_TRACKS
    }

    const val TAG_LOGIN = "login_dialog"
    const val TAG_PRO_LANDING = "pro_landing_dialog"
    const val TAG_KNOWLEDGE_PAGES = "knowledge_pages_dialog"

    /** The page host above [fragment]: the nearest parent that is one, else the activity. */
    @JvmStatic
    fun host(fragment: Fragment): BaseFragment.NavigationDelegate? =
        generateSequence(fragment.parentFragment) { it.parentFragment }.firstOrNull { it is BaseFragment.NavigationDelegate }
            as BaseFragment.NavigationDelegate? ?: fragment.activity as? BaseFragment.NavigationDelegate

    private fun navigate(fragment: Fragment, page: Fragment, sharedElements: List<Pair<View, String>>? = null) {
        if (fragment.canExecuteTransaction) {
            host(fragment)?.showPage(page, sharedElements)
        }
    }

    private fun show(fragment: Fragment, dialog: DialogFragment, tag: String) {
        if (fragment is BaseFragment) {
            fragment.showIfAbsent(dialog, tag)
        } else if (fragment.canExecuteTransaction && fragment.childFragmentManager.findFragmentByTag(tag) == null) {
            dialog.show(fragment.childFragmentManager, tag)
        }
    }

    // --- Login (the community sheet) ------------------------------------------------------------

    /** Shows the login sheet; after a login the app goes to [targetMenuItem] when one is given. */
    @JvmStatic
    @JvmOverloads
    fun showCommunityDialog(fragment: Fragment, showCloseButton: Boolean = false, tag: String = TAG_LOGIN, targetMenuItem: String? = null) =
        show(fragment, LoginBottomSheetDialog.newInstance(showCloseButton = showCloseButton, targetMenuItem = targetMenuItem), tag)

    @JvmStatic
    fun showCommunityDialogWithTitle(fragment: Fragment, showCloseButton: Boolean, targetMenuItem: String?, tag: String?) =
        showCommunityDialog(fragment, showCloseButton, tag ?: TAG_LOGIN, targetMenuItem)

    @JvmStatic
    @JvmOverloads
    fun showDialogCommunity(fragment: Fragment, showCloseButton: Boolean = false, targetMenuItem: String? = null) =
        showCommunityDialog(fragment, showCloseButton, TAG_LOGIN, targetMenuItem)

    @JvmStatic
    fun showDialogText(fragment: Fragment, targetMenuItem: String?) = showCommunityDialog(fragment, false, TAG_LOGIN, targetMenuItem)

    /** A member-only action without a user: the login sheet. */
    @JvmStatic
    fun showDialog(fragment: Fragment) = showCommunityDialog(fragment)

    @JvmStatic
    fun showCommunityCounter(fragment: Fragment) = showCommunityDialog(fragment)

    // --- Pro landing page --------------------------------------------------------------------

    /** The pro landing page, on its Pro or Pro Plus page. */
    @JvmStatic
    @JvmOverloads
    fun showCommunityTag(fragment: Fragment, isProPlus: Boolean = false, origin: String? = null) =
        show(fragment, ProLandingFragment.newInstance(if (isProPlus) 1 else 0), origin ?: TAG_PRO_LANDING)

    @JvmStatic
    fun showCommunityCounterDefault(fragment: Fragment?) {
        fragment?.let { show(it, ProLandingFragment.newInstance(), TAG_PRO_LANDING) }
    }

    @JvmStatic
    fun showDialogCommunityCounterDefault(fragment: Fragment) = showCommunityCounterDefault(fragment)

    // --- Knowledge pages ------------------------------------------------------------------------

    @JvmStatic
    @JvmOverloads
    fun showKnowledgePages(fragment: Fragment, configs: List<KnowledgePageFragment.Config>, tag: String? = null) =
        show(fragment, KnowledgePageSliderDialog.newInstance(configs), tag ?: TAG_KNOWLEDGE_PAGES)

    @JvmStatic
    fun showDialogKnowledgePages(fragment: Fragment, configs: List<KnowledgePageFragment.Config>, tag: String?) =
        showKnowledgePages(fragment, configs, tag)

    @JvmStatic
    fun showKnowledgeConfig(fragment: Fragment, config: KnowledgePageFragment.Config) =
        showKnowledgePages(fragment, listOf(config), config.name)

    @JvmStatic
    fun showKnowledgeConfig(fragment: Fragment, configs: List<KnowledgePageFragment.Config>, tag: String?) =
        showKnowledgePages(fragment, configs, tag)

    @JvmStatic
    fun openKnowledgePage(fragment: Fragment, config: KnowledgePageFragment.Config) = showKnowledgeConfig(fragment, config)

    @JvmStatic
    fun showSnippetModule(fragment: Fragment, config: KnowledgePageFragment.Config) = showKnowledgeConfig(fragment, config)

    @JvmStatic
    fun showDialogVerbose(fragment: Fragment, config: KnowledgePageFragment.Config) = showKnowledgeConfig(fragment, config)

    // --- Content --------------------------------------------------------------------------------

    /** The page of an object: an avalanche report's report page, else its detail page. */
    @JvmStatic
    fun contentPage(id: String, type: OoiType?): Fragment =
        if (type == OoiType.AVALANCHE_REPORT) AvalancheReportFragment.newInstance(arrayListOf(id)) else ContentRequests.forId(id, type)

    /** The detail page of a snippet (an avalanche report's report page). */
    @JvmStatic
    @JvmOverloads
    fun openSnippet(fragment: Fragment, snippet: OoiSnippet, sharedElements: List<Pair<View, String>>? = null) =
        navigate(fragment, if (snippet.type == OoiType.AVALANCHE_REPORT) contentPage(snippet.id, snippet.type) else ContentRequests.forSnippet(snippet), sharedElements)

    /** A list's snippet: an offline map's entry opens its offline-map page, any other its detail page. */
    @JvmStatic
    fun openSnippetFromBuilder(fragment: Fragment, snippet: OoiSnippet) {
        if (snippet is OtherSnippet && snippet.data is OfflineMapSnippetData) {
            navigate(fragment, OfflineMapDetailsFragment.newInstance(snippet, 0))
        } else {
            openSnippet(fragment, snippet)
        }
    }

    /** Shares a snippet (the share sheet with its link). */
    @JvmStatic
    fun showChallengeDialog(fragment: Fragment, snippet: OoiSnippet) =
        show(fragment, ShareOoiDialog.newInstance(snippet.id, snippet.title ?: ""), "share_ooi_dialog")

    /** "See all" of a snippet teaser: its list as a page of its own. */
    @JvmStatic
    @JvmOverloads
    fun showSnippetList(fragment: Fragment, teaser: Snippet, items: Array<MapListModuleFragment.NavigationItem>? = null, mode: Int = -1) {
        teaser.snippetBuilder?.let { showListPage(fragment, teaser.title, it, items, mode) }
    }

    /** "See all" of a teaser with a second list: that list as a page of its own. */
    @JvmStatic
    fun showSecondSnippetList(fragment: Fragment, teaser: SnippetFragment) {
        teaser.secondSnippetBuilder?.let { showListPage(fragment, teaser.title, it) }
    }

    /**
     * A teaser's list as a page: all its items one under the other, scrolling with the page (the teaser's list may be
     * a carousel, or show a few items within a scrolling page).
     */
    private fun showListPage(fragment: Fragment, title: String?, builder: SnippetListFragment.Builder,
                             items: Array<MapListModuleFragment.NavigationItem>? = null, mode: Int = -1) {
        builder.setOrientation(RecyclerView.VERTICAL).setNestedScrolling(true).setMaxVisibleItems(-1)
        if (mode >= 0) {
            builder.setMode(mode)
        }
        navigate(fragment, if (items == null) SnippetListModuleFragment.newInstance(title, builder)
            else MapListModuleFragment.createWithItems(title, false, items, builder))
    }

    @JvmStatic
    fun showSnippetModule(fragment: Fragment, teaser: Snippet) = showSnippetList(fragment, teaser)

    /** The contents of a category, as a list page. */
    @JvmStatic
    fun openCategory(fragment: Fragment, categoryTree: CategoryTree) {
        val query = FilterQueryX.builder().category(categoryTree.id).build()
        navigate(fragment, SnippetListModuleFragment.newInstance(categoryTree.title, SnippetListFragment.newBuilder().setFilterQuery(query)))
    }

    /** The contents of one search type, as a list page. */
    @JvmStatic
    fun openSearchType(fragment: Fragment, searchType: SearchType) {
        val query = FilterQueryX.builder().type(searchType).build()
        navigate(fragment, SnippetListModuleFragment.newInstance(OoiTitleFormatter.getTitleResource(searchType.asOoiType()), SnippetListFragment.newBuilder().setFilterQuery(query)))
    }

    /**
     * A toolbar item named like a menu item ("search", "settings", ...) opens that menu item; the
     * create items of My POIs, tours, plans, tracks, conditions and facilities and of the Lists page
     * open the page that creates one.
     */
    @JvmStatic
    fun handleMenuItem(fragment: Fragment, menuItem: MenuItem): Boolean {
        if (menuItem.itemId == View.NO_ID || !fragment.isAdded) {
            return false
        }
        when (menuItem.itemId) {
            R.id.item_create_poi -> navigate(fragment, EditPoiFragment.create())
            // As My page's "create list": the list editor for a Pro user, else the create-list knowledge page.
            R.id.item_create_basket -> UserFeatureGate.observeHasProUser(fragment as BaseFragment) { isPro ->
                if (isPro) navigate(fragment, EditBasketFragment.create())
                else showKnowledgeConfig(fragment, KnowledgePageFragment.Config(HelpPage.CREATE_LIST))
            }
            // My tours' and My plans' "Create": the tour planner, as My page's tour planner button does.
            R.id.item_create_route, R.id.item_create_plan -> navigate(fragment, TourPlannerFragment.createInstance())
            // My tracks' "Create": the track recorder unless it is open, as My page's track recorder button does.
            R.id.item_create_track -> if (host(fragment)?.isOpen("track_recorder") != true) {
                navigate(fragment, TrackRecorderModuleFragment.createFragment(fragment.requireContext()))
            }
            // As an object's "new condition": the condition editor for a signed-in user, else the login sheet.
            R.id.item_create_condition -> UserFeatureGate.observeHasUser(fragment as BaseFragment) { hasUser ->
                if (hasUser) navigate(fragment, EditConditionFragment.create()) else showDialog(fragment)
            }
            R.id.item_create_facility -> navigate(fragment, FacilityEditFragment.newInstance())
            else -> return host(fragment)?.navigateTo(fragment.resources.getResourceEntryName(menuItem.itemId)) ?: false
        }
        return true
    }

    // --- Comments, questions and tasks --------------------------------------------------------

    @JvmStatic
    @JvmOverloads
    fun openAuthor(fragment: Fragment, author: Author, itemId: String?, sharedElements: List<Pair<View, String>>? = null) =
        navigate(fragment, UserProfileModule.newInstance(author, itemId), sharedElements)

    @JvmStatic
    @JvmOverloads
    fun openImageItem(fragment: Fragment, item: OoiDetailed, index: Int, sharedElements: List<Pair<View, String>>? = null) {
        val images = item.images ?: return
        if (images.isNotEmpty()) {
            navigate(fragment, ImageViewerFragment.newInstance(images, index.coerceIn(0, images.size - 1)), sharedElements)
        }
    }

    @JvmStatic
    fun openCommentOrTask(fragment: Fragment, item: OoiDetailed) =
        navigate(fragment, ContentRequests.openContent(item.id, item.type))

    @JvmStatic
    fun openAnswerCreator(fragment: Fragment, item: OoiDetailed) =
        navigate(fragment, EditCommentFragment.newInstance(EditCommentFragment.CommentType.ANSWER, item.id, item.type, item.title ?: ""))

    @JvmStatic
    fun openAnswerList(fragment: Fragment, item: OoiDetailed, showCreateButton: Boolean) =
        navigate(fragment, OoiCommentsFragment.newInstance(item.title, item.id, showCreateButton))
}

// Callers import these by name, with the page as first argument or as receiver.
@JvmOverloads
fun showCommunityDialog(fragment: Fragment, showCloseButton: Boolean = false, tag: String = NavigationActions.TAG_LOGIN) =
    NavigationActions.showCommunityDialog(fragment, showCloseButton, tag)

@JvmName("showCommunityDialogFrom")
fun Fragment.showCommunityDialog() = NavigationActions.showCommunityDialog(this)

fun openSearchType(fragment: Fragment, searchType: SearchType) = NavigationActions.openSearchType(fragment, searchType)

fun openAuthor(fragment: Fragment, author: Author, itemId: String?, sharedElements: List<Pair<View, String>>?) =
    NavigationActions.openAuthor(fragment, author, itemId, sharedElements)

@JvmName("openAuthorFrom")
fun Fragment.openAuthor(author: Author, itemId: String?, sharedElements: List<Pair<View, String>>?) =
    NavigationActions.openAuthor(this, author, itemId, sharedElements)

fun openImageItem(fragment: Fragment, item: OoiDetailed, index: Int, sharedElements: List<Pair<View, String>>?) =
    NavigationActions.openImageItem(fragment, item, index, sharedElements)

@JvmName("openImageItemFrom")
fun Fragment.openImageItem(item: OoiDetailed, index: Int, sharedElements: List<Pair<View, String>>?) =
    NavigationActions.openImageItem(this, item, index, sharedElements)

fun openCommentOrTask(fragment: Fragment, item: OoiDetailed) = NavigationActions.openCommentOrTask(fragment, item)

@JvmName("openCommentOrTaskFrom")
fun Fragment.openCommentOrTask(item: OoiDetailed) = NavigationActions.openCommentOrTask(this, item)

fun openAnswerCreator(fragment: Fragment, item: OoiDetailed) = NavigationActions.openAnswerCreator(fragment, item)

@JvmName("openAnswerCreatorFrom")
fun Fragment.openAnswerCreator(item: OoiDetailed) = NavigationActions.openAnswerCreator(this, item)

fun openAnswerList(fragment: Fragment, item: OoiDetailed, showCreateButton: Boolean) =
    NavigationActions.openAnswerList(fragment, item, showCreateButton)

@JvmName("openAnswerListFrom")
fun Fragment.openAnswerList(item: OoiDetailed, showCreateButton: Boolean) = NavigationActions.openAnswerList(this, item, showCreateButton)
