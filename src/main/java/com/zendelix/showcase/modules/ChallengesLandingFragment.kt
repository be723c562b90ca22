/*
 * Shows a challenges landing page built from the ProjectPage that ChallengeListViewModel emits as
 * LiveData. onCreate gets the view models and restores the last page hash. onCreateView wires the
 * toolbar menu, pull-to-refresh and the reload button, and collects the info presenters.
 * onActivityCreated starts observing, and each emission runs showChallengePage: it builds one
 * child-fragment transaction and waits until that transaction is committed to set visibilities and
 * bind presenters. The saved lastLoadedHashCode decides whether child fragments are rebuilt or
 * kept, and clicks from snippets, images, page actions and the terms dialog return through the
 * listener interfaces.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.IntentFactory
import com.zendelix.formatting.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.gallery.ImageSliderFragment
import com.zendelix.showcase.content.PageWidgetFragments
import com.zendelix.showcase.content.projectpage.ProjectPageAction
import com.zendelix.showcase.content.projectpage.ProjectPageContentPresenter
import com.zendelix.showcase.content.projectpage.ProjectPageListener
import com.zendelix.showcase.content.snippet.Snippet
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.membership.children
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.user.UserFeatureGate
import com.zendelix.showcase.viewmodel.ChallengeListViewModel
import com.zendelix.showcase.viewmodel.ChallengeSignupViewModel

/**
 * Displays the challenges landing page.
 * Its toolbar menu leads to the user's own challenges in [ChallengesModuleFragment].
 */
class ChallengesLandingFragment : NavigationRequest(), ImageSliderFragment.OnSliderImageClickListener, ProjectPageListener,
    SnippetListFragment.ItemClickListener, AlertDialogFragment.OnButtonClickListener {

    companion object {
        @JvmStatic
        fun newInstance(): ChallengesLandingFragment {
            // The arguments carry the challenges string resource id under the key
            // "module_title_id".
            return ChallengesLandingFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.challenges)
                }
            }
        }
    }

    /**
     * Set in onCreate, so any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: ChallengeListViewModel
    /**
     * Obtained with ViewModelProvider(this), so it lives in this fragment's own ViewModelStore
     * rather than the activity's.
     */
    private lateinit var sharedChallengeSignUpViewModel: ChallengeSignupViewModel
    private lateinit var formatter: FormatterFactory

    /**
     * Holds the last page passed to showChallengePage, or null before the first emission or after
     * a null one; onItemClick and onAction read it.
     */
    private var challengePage: ProjectPage? = null
    /**
     * Hash of the page whose child fragments are currently in place; 0 stands for no page loaded.
     */
    private var lastLoadedHashCode: Int = 0

    private var loadingStateView: LoadingStateView? = null

    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    private var challengesContentContainer: ViewGroup? = null
    /**
     * Filled once in onCreateView and rebound on every committed page emission.
     */
    private var challengeInfoItems: MutableList<ProjectPageContentPresenter>? = null

    private var contentMainContainer: LinearLayout? = null
    private var challengeInfoContainer: LinearLayout? = null
    private var allChallengesContainer: LinearLayout? = null

    private var watchVideoButton: StandardButton? = null
    private var knowledgePageButton: StandardButton? = null

    private var toolbar: Toolbar? = null

    /**
     * Always returns false.
     */
    fun shouldShowAds(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ChallengeListViewModel::class.java)
        sharedChallengeSignUpViewModel = ViewModelProvider(this).get(ChallengeSignupViewModel::class.java)
        formatter = FormatterFactory.of(requireContext())
        // Guarantees that later code reading arguments finds a Bundle.
        if (arguments == null) {
            arguments = Bundle()
        }
        // After recreation the FragmentManager restores the child fragments, so restoring the hash
        // lets an equal page keep them instead of adding duplicates; the key must match the one
        // written in onSaveInstanceState.
        lastLoadedHashCode = savedInstanceState?.getInt("state_last_loaded-project_page_hash_code", 0) ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout: LayoutHolder =
            LayoutHolder.inflate(R.layout.fragment_challenges_landing_page_module, inflater, container)

        toolbar = layout.findViewById(R.id.toolbar)
        setupToolbar(toolbar)

        toolbar?.inflateMenu(R.menu.challenges_menu)
        toolbar?.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.my_challenges -> {
                    // The menu click is reported as handled at once; the navigation choice happens
                    // later, in the callback, once hasUser is known.
                    UserFeatureGate.observeHasUser(this) { hasUser ->
                        when (hasUser) {
                            true -> navigator().navigate(ChallengesModuleFragment.createInstance(), null)
                            else -> NavigationActions.showCommunityCounter(this)
                        }
                    }
                    return@setOnMenuItemClickListener true
                }
            }

            // Any other menu item is left unhandled for other handlers.
            return@setOnMenuItemClickListener false
        }

        swipeRefreshLayout = layout.findViewById(R.id.swipe_refresh_layout)
        // Requires a pull of 180 dp, converted to pixels for the current screen density.
        swipeRefreshLayout?.setDistanceToTriggerSync(DisplayUtils.dpToPxInt(requireContext(), 180f))
        swipeRefreshLayout?.setOnRefreshListener {
            // The spinner is cleared only in the non-null branch of showChallengePage, so a null
            // page leaves isRefreshing untouched.
            viewModel.forceReload()
        }

        loadingStateView = layout.findViewById(R.id.loading_state)
        // The BUSY state stays until the next emission sets IDLE or ERRONEOUS.
        loadingStateView?.setOnReloadClickListener {
            viewModel.reload()
            loadingStateView?.state = LoadingStateView.LoadingState.BUSY
        }

        // Starts busy so the user sees progress until the first page arrives.
        loadingStateView?.state = LoadingStateView.LoadingState.BUSY

        challengesContentContainer = layout.findViewById(R.id.challenges_content_container)
        challengeInfoItems = mutableListOf()

        challengeInfoContainer = layout.findViewById(R.id.challenges_info_container)
        challengeInfoContainer?.let {
            // Left and right padding get the value from DeviceUtils.getVisibleTop, while top and
            // bottom padding are kept.
            val inset = DeviceUtils.getVisibleTop(requireActivity())
            it.setPadding(inset, it.paddingTop, inset, it.paddingBottom)
        }
        // Only views that implement ProjectPageContentPresenter are collected; any other child is
        // skipped.
        challengeInfoContainer?.children()?.forEach { view ->
            if (view is ProjectPageContentPresenter) {
                challengeInfoItems?.add(view)
            }
        }

        contentMainContainer = layout.findViewById(R.id.challenges_content_main_container)
        contentMainContainer?.let {
            val inset = DeviceUtils.getVisibleTop(requireActivity())
            it.setPadding(inset, it.paddingTop, inset, it.paddingBottom)
        }

        allChallengesContainer = layout.findViewById(R.id.all_challenges_content_container)

        watchVideoButton = layout.findViewById(R.id.watch_video_button)
        // Prepends a play-triangle character, with no space, to the localized label.
        watchVideoButton?.text = "\u25B6" + getString(R.string.challenge_watchVideo)

        knowledgePageButton = layout.findViewById(R.id.knowledge_page_button)

        setupView(contentMainContainer)

        return layout.containerView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so
        // showChallengePage never touches views that are gone.
        viewModel.getChallengesPage().observe(viewLifecycleOwner) { projectPage: ProjectPage? ->
            showChallengePage(projectPage)
        }

        sharedChallengeSignUpViewModel.challengeState.observe(viewLifecycleOwner) {
            // A dialog appears only for a non-null state that requires accepting the terms, and
            // only if the builder returns one; its tag must match the case in onButtonClick.
            if (it != null && it.isAcceptTermsRequired) {
                it.buildAcceptTermsDialog(requireContext())?.let { dialog ->
                    showDialog(dialog, "terms_conditions_dialog")
                }
            }
        }
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // Only snippets whose id is among the page's featured ids are tracked, and featured
        // entries with a null id are dropped; navigation happens in every case.
        challengePage?.featured?.let {
            val ids = it.mapNotNull {
                it.id
            }

            if (ids.contains(snippet.id)) {
                Analytics.trackSearch(snippet.id, snippet.title)
            }
        }

        NavigationActions.openSnippet(fragment, snippet)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The key must match the one read in onCreate.
        outState.putInt("state_last_loaded-project_page_hash_code", lastLoadedHashCode)
        super.onSaveInstanceState(outState)
    }

    private fun showChallengePage(challengePage: ProjectPage?) {
        // Returning here leaves challengePage and lastLoadedHashCode untouched, so the next
        // emission is still compared with the older hash.
        if (!canExecuteTransaction(this)) return

        val fragmentManager = childFragmentManager
        var transaction = fragmentManager.beginTransaction()

        // Relies on ProjectPage.hashCode. Starting at 0, a page hashing to 12345 counts as
        // changed; the same page again does not, so only the commit callback rebinds; a later null
        // page differs from 12345 and resets the hash to 0.
        val projectChanged = challengePage?.hashCode() != lastLoadedHashCode
        lastLoadedHashCode = challengePage?.hashCode() ?: 0
        this.challengePage = challengePage

        // A different page is shown: drop the fragments of the previous one
        if (projectChanged) {
            // Removes every child fragment, including featured lists, the all-challenges list and
            // widget fragments.
            for (fragment in fragmentManager.fragments.filterNotNull()) {
                transaction.remove(fragment)
            }
        }

        if (challengePage != null) {
            // When a changed page has no featured items, the header container stays empty because
            // its old fragment was removed above.
            if (challengePage.featured.isNotEmpty()) {
                val content = Snippet.builder()
                    .setListBuilder(
                        SnippetListFragment.newBuilder()
                            .setMode(12)
                            .setListIds(CollectionUtils.asIdList(challengePage.featured))
                            .setItemSnapping(true)
                            .setItemPadding(intArrayOf(0, 0, 0, DisplayUtils.dpToPxInt(requireContext(), 16f)))
                            .setBackgroundColor(R.color.oa_gray_background)
                            .setOrientation(RecyclerView.HORIZONTAL)
                    )
                    .build()

                // For an unchanged page the featured fragment added earlier stays in place.
                if (projectChanged) {
                    transaction.replace(R.id.featured_content_header_container, content, "featured_challenges_fragment")
                }
            }

            // True when the page has no basic sections. Then the empty-data-source list is shown,
            // and the main container, video button and knowledge button are hidden.
            var noListViewDisplayed = challengePage.basic.isNullOrEmpty()

            if (projectChanged) {
                if (noListViewDisplayed) {
                    allChallengesContainer?.let {
                        val content = Snippet.builder()
                            .setShowSeeAll(false)
                            .setListBuilder(
                                SnippetListFragment.newBuilder()
                                    .setEmptyDataSource()
                                    .setSwipeToRefresh(false)
                                    .setNestedScrolling(false)
                                    .setItemsClickableAndLongClickable(true, false)
                                    .setEnableAds(false)
                                    .setBackgroundColor(R.color.oa_gray_background)
                                    .setOrientation(RecyclerView.VERTICAL)
                            )
                            .build()

                        transaction.replace(it.id, content, "all_challenges_fragment")
                    }
                } else {
                    // Clears the previous widgets' views right away, not as part of the
                    // transaction, before new ones are added.
                    contentMainContainer?.removeAllViews()
                    var index = 0
                    // Each section gets a tag prefix such as "12345_2_" for hash 12345 at index 2,
                    // which keeps widget fragment tags apart; transaction is reassigned because
                    // addWidgetsToLayout returns the transaction to continue with.
                    challengePage.basic.forEach { pageContent ->
                        contentMainContainer?.let { container ->
                            transaction = PageWidgetFragments.addWidgetsToLayout(
                                requireContext(),
                                pageContent.items,
                                challengePage.type,
                                childFragmentManager,
                                transaction,
                                container,
                                challengePage.hashCode().toString() + "_" + index + "_",
                                false
                            )
                        }
                        index++
                    }
                }
            }

            // These steps run once the transaction's operations have executed, so the view changes
            // match the fragments in place; the click listeners are set again on each emission.
            transaction.runOnCommit {
                contentMainContainer?.visibility = if (noListViewDisplayed) View.GONE else View.VISIBLE
                allChallengesContainer?.visibility = if (noListViewDisplayed) View.VISIBLE else View.GONE

                loadingStateView?.state = LoadingStateView.LoadingState.IDLE
                swipeRefreshLayout?.isRefreshing = false
                challengesContentContainer?.visibility = View.VISIBLE

                challengeInfoItems?.forEach { presenter ->
                    presenter.bind(this@ChallengesLandingFragment, formatter, challengePage)
                    presenter.setListener(this@ChallengesLandingFragment)
                }

                challengeInfoContainer?.visibility = View.VISIBLE

                watchVideoButton?.visibility = if (noListViewDisplayed) View.GONE else View.VISIBLE
                watchVideoButton?.setOnClickListener {
                    // Starts the intent that IntentFactory builds for this fixed identifier.
                    startActivity(IntentFactory.createIntent("PCudLOAfyCs"))
                }

                knowledgePageButton?.visibility = if (noListViewDisplayed.not()) View.VISIBLE else View.GONE
                knowledgePageButton?.setOnClickListener {
                    // Opens the knowledge page for the CHALLENGES help topic.
                    val config = KnowledgePageFragment.Config(NavigationActions.HelpPage.CHALLENGES)
                    NavigationActions.showKnowledgeConfig(this, config)
                }
            }
        } else {
            // A null page hides all content and shows the error state, whose reload button calls
            // viewModel.reload.
            transaction.runOnCommit {
                challengesContentContainer?.visibility = View.GONE
                contentMainContainer?.visibility = View.GONE
                allChallengesContainer?.visibility = View.GONE

                loadingStateView?.state = LoadingStateView.LoadingState.ERRONEOUS
                challengeInfoContainer?.visibility = View.GONE
            }
        }

        // Both branches end here, so each call commits the transaction and runs its runOnCommit
        // callback.
        transaction.commit()
    }

    override fun onAction(action: ProjectPageAction) {
        // Actions are ignored while no page is loaded.
        challengePage?.let {
            action.execute(this, it, null)
        }
    }

    override fun onImageClick(fragment: ImageSliderFragment, images: List<Image>, image: Image) {
        // Opens the detail view for the clicked image within its list.
        ImageSliderFragment.showImageDetail(this, fragment, images, image)
    }

    override fun onButtonClick(dialog: AlertDialogFragment, which: Int) {
        // Only the terms dialog is handled; the positive button accepts the terms, and any other
        // button declines them.
        when (dialog.tag) {
            "terms_conditions_dialog" -> sharedChallengeSignUpViewModel.acceptTerms(which == DialogInterface.BUTTON_POSITIVE)
        }
    }

}
