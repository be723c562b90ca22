/*
 * Shows a discover screen for one ProjectPage that ProjectPageViewModel supplies. onCreateView
 * sets up the toolbar, pull-to-refresh, the loading-state view and the content presenter views in
 * the main container. onActivityCreated then sends each page the view model emits to renderPage.
 * renderPage rebuilds the child fragments, a header plus widgets for each section, in one
 * transaction, but only when the page's hash code differs from the last one rendered. Its commit
 * callback updates the loading and refresh state and binds the presenters. The last rendered hash
 * is kept across state saving, so child fragments restored after recreation are not added a second
 * time.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zendelix.formatting.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.viewmodel.ProjectPageViewModel
import com.zendelix.showcase.content.PageWidgetFragments
import com.zendelix.showcase.content.gallery.ImageSliderFragment
import com.zendelix.showcase.content.projectpage.ProjectPageAction
import com.zendelix.showcase.content.projectpage.ProjectPageContentPresenter
import com.zendelix.showcase.content.projectpage.ProjectPageListener
import com.zendelix.showcase.content.snippet.Snippet
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.AdMobBanners
import com.zendelix.showcase.framework.DeviceUtils
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.ResourceUtils
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.membership.children
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.framework.views.AdMobView
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState


/**
 * Acts as the listener for snippet list items, snippet menus, slider images and page actions, so
 * child fragments and presenters send their events back through this fragment to navigation.
 */
class DiscoverPageFragment : NavigationRequest(), ImageSliderFragment.OnSliderImageClickListener, ProjectPageListener, SnippetListFragment.ItemClickListener, Snippet.SnippetMenuListener {

    private lateinit var viewModel: ProjectPageViewModel
    private lateinit var formatter: FormatterFactory

    /**
     * The latest page given to renderPage, which may be null; onAction runs actions against it and
     * does nothing while it is null.
     */
    private var discoverPage: ProjectPage? = null

    /**
     * Hash code of the last page passed to renderPage, or 0 when there was none or it was null;
     * renderPage compares against it to decide whether to rebuild the child fragments.
     */
    private var lastLoadedHashCode: Int = 0

    private var loadingStateView: LoadingStateView? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var contentContainer: ViewGroup? = null
    private var adMobView: AdMobView? = null

    /**
     * Filled in onCreateView from the main container's children that implement
     * ProjectPageContentPresenter; each one is bound again on every non-null page that renderPage
     * commits.
     */
    private var contentPresenters: MutableList<ProjectPageContentPresenter>? = null

    private var mainContainer: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ProjectPageViewModel::class.java)
        val context = this.requireContext()
        formatter = FormatterFactory.create(context)

        if (arguments == null) {
            arguments = Bundle()
        }

        // Restores the saved hash, so a page equal to the one shown before recreation is not
        // rendered again over the restored child fragments; a fresh start uses 0.
        if (savedInstanceState != null) {
            lastLoadedHashCode = savedInstanceState.getInt(STATE_LAST_LOADED_PROJECT_PAGE_HASH_CODE, 0)
        } else {
            lastLoadedHashCode = 0
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_discover_page_module, inflater, container)
        val toolbar = holder.findViewById<Toolbar>(R.id.toolbar)
        this.setupToolbar(toolbar)

        val context = this.requireContext()
        // The header logo is looked up by name; when no such drawable exists the id is 0, and the
        // toolbar keeps its normal title.
        val iconRes = ResourceUtils.getResourceId(context, "discover__header_logo", "drawable")
        if (iconRes != 0) {
            toolbar.title = ""
            ImageView(this.context).also {
                it.setImageResource(iconRes)
                it.adjustViewBounds = true
                val params = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
                toolbar.addView(it, params)
            }
        }

        swipeRefreshLayout = holder.findViewById(R.id.swipe_refresh_layout)
        this.swipeRefreshLayout?.also {
            val context = this.requireContext()
            // Raises the pull distance needed to start a refresh to 180 dp, converted to pixels
            // for this display.
            val distance = DisplayUtils.dpToPxInt(context, 180.toFloat())
            it.setDistanceToTriggerSync(distance)
        }
        this.swipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A pull only asks the view model to refresh; the spinner is stopped in
                // renderPage's commit callback.
                viewModel.refresh()
            }
        })

        loadingStateView = holder.findViewById(R.id.loading_state)
        loadingStateView?.also {
            it.setOnReloadClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Retry reloads and shows the busy state until renderPage switches it to IDLE
                    // or ERRONEOUS.
                    viewModel.load()
                    loadingStateView?.setState(LoadingState.BUSY)
                }
            })
        }
        // Starts busy because no page has been rendered yet.
        loadingStateView?.setState(LoadingState.BUSY)

        contentContainer = holder.findViewById(R.id.discover_content_container)
        contentPresenters = ArrayList()

        mainContainer = holder.findViewById(R.id.discover_content_main_container)
        this.mainContainer?.also {
            val activity = this.requireActivity()
            val paddingHorizontal = DeviceUtils.getVisibleTop(activity)
            it.setPadding(paddingHorizontal, it.paddingTop, paddingHorizontal, it.paddingBottom)
        }

        // Keeps only the children that implement ProjectPageContentPresenter, so renderPage can
        // later bind page data to them.
        this.mainContainer?.children()?.forEach {
            if (it is ProjectPageContentPresenter) {
                this.contentPresenters?.add(it)
            }
        }

        adMobView = holder.findViewById(R.id.ad_view_top)

        this.setupMainContainer(this.mainContainer)

        return holder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Subscribing here, after onCreateView has run, means renderPage finds the views and
        // presenters already set up.
        viewModel.getPage().observe(this.lifecycleOwner(), object : Observer<ProjectPage?> {
            override fun onChanged(page: ProjectPage?) {
                renderPage(page)
            }
        })
    }

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationActions.openSnippetFromBuilder(fragment, snippet)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_LAST_LOADED_PROJECT_PAGE_HASH_CODE, lastLoadedHashCode)
        super.onSaveInstanceState(outState)
    }

    private fun renderPage(page: ProjectPage?) {
        // Skips the whole update when canExecuteTransaction() is false; the page is then not
        // recorded, so the next emission is still compared with the older hash.
        if (!this.canExecuteTransaction()) {
            return
        }

        var transaction = this.childFragmentManager.beginTransaction()
        // With lastLoadedHashCode 12345, a page whose hash is 12345 gives true != true, which is
        // false, so nothing is rebuilt. A page with hash 678 gives true. A null page makes the let
        // return null, and true != null is true.
        val doRender = true != page?.let { it.hashCode() == lastLoadedHashCode }

        // Recorded before the transaction is built, so the next emission is compared with this
        // page.
        lastLoadedHashCode = page?.hashCode() ?: 0
        discoverPage = page

        // On a change, every current child fragment is removed in the same transaction that adds
        // the new ones, so the swap happens in a single commit.
        if (doRender) {
            // Remove all existing widgets
            for (f in childFragmentManager.fragments.toList()) {
                transaction.remove(f)
            }
        }

        if (null != page) {
            // Picks one header: featured items first, then a primary image with exactly one image,
            // then an image list when there are two or more images; otherwise no header is added.
            if (page.featured.isNotEmpty()) {
                // FeaturedOoi
                val snippetBuilder = Snippet.builder()
                val listBuilder = SnippetListFragment.newBuilder()
                        .setMode(7)
                        .setListIds(CollectionUtils.asIdList(page.featured))
                        .setItemSnapping(true)
                val contentBuilder = snippetBuilder
                        .setListBuilder(listBuilder.
                                setItemPadding(intArrayOf(0, 0, 0, DisplayUtils.dpToPxInt(requireContext(), 16.toFloat()))).
                                setBackgroundColor(R.color.oa_gray_background).setOrientation(0)
                        )
                if (doRender) {
                    transaction.add(R.id.discover_content_header_container, contentBuilder.build(), "featured")
                }
            } else if (page.primaryImage != null && page.images.size == 1) {
                val sliderFragment = ImageSliderFragment.newInstance(true, null, null,
                        CollectionUtils.wrap(Image.builder().id(page.primaryImage.id).build()))
                if (doRender) {
                    transaction.add(R.id.discover_content_header_container, sliderFragment, "primaryImage")
                }
            } else if (page.images.size > 1) {
                val snippetBuilder = Snippet.builder()
                val listBuilder = SnippetListFragment.newBuilder()
                        .setMode(7)
                        .setImages(page.images)
                        .setItemSnapping(true)
                val contentBuilder = snippetBuilder
                        .setListBuilder(listBuilder.
                                setItemPadding(intArrayOf(0, 0, 0, DisplayUtils.dpToPxInt(requireContext(), 16.toFloat()))).
                                setBackgroundColor(R.color.oa_gray_background).setOrientation(0)
                        )
                if (doRender) {
                    transaction.add(R.id.discover_content_header_container, contentBuilder.build(), "images")
                }
            }

            // Each basic section adds its widgets to the main container. The tag prefix joins the
            // page hash and the section index, for example "12345_0_" for the first section, so
            // widgets from different pages or sections get different tags.
            if (doRender) {
                page.basic.forEachIndexed { index, item ->
                    this.mainContainer?.also {
                        // addWidgetsToLayout returns the transaction to use next, so the variable
                        // is reassigned for each section.
                        transaction = PageWidgetFragments.addWidgetsToLayout(requireContext(), item.items, page.type, childFragmentManager, transaction, it, page.hashCode().toString() + "_" + index.toString() + "_")
                    }
                }
            }

            // Runs once the transaction executes, even when nothing was added because the page was
            // unchanged. A refresh that returns an equal page therefore still ends the busy and
            // spinner states.
            transaction.runOnCommit(object: Runnable{
                override fun run() {
                    loadingStateView?.setState(LoadingState.IDLE)
                    swipeRefreshLayout?.setRefreshing(false)

                    contentContainer?.visibility = View.VISIBLE

                    // Presenters are bound with the page and this fragment as their listener, so
                    // their actions come back through onAction.
                    contentPresenters?.forEach {
                        it.bind(this@DiscoverPageFragment, formatter, page)
                        it.setListener(this@DiscoverPageFragment)
                        AdMobBanners.showBanner(this@DiscoverPageFragment, adMobView)
                    }
                }
            })
        } else {
            // A null page hides the content and shows the error state with its retry button; its
            // child fragments were already queued for removal above, because doRender is true for
            // null.
            transaction.runOnCommit(object: Runnable{
                override fun run() {
                    contentContainer?.visibility = View.GONE
                    loadingStateView?.setState(LoadingState.ERRONEOUS)
                }
            })
        }
        // commit schedules the transaction instead of running it at once; the runOnCommit
        // callbacks run when it executes.
        transaction.commit()
    }

    override fun onSnippetMenu(fragment: Snippet) {
        NavigationActions.showSnippetModule(this, fragment)
    }

    override fun onImageClick(fragment: ImageSliderFragment, images: List<Image>, image: Image) {
        ImageSliderFragment.showImageDetail(this, fragment, images, image)
    }

    override fun onAction(action: ProjectPageAction) {
        // Actions need a page; any that arrive before the first non-null page are dropped.
        discoverPage?.also { action.execute(this, it, null) }
    }

    companion object {
        /**
         * Bundle key for lastLoadedHashCode, written in onSaveInstanceState and read in onCreate.
         */
        private const val STATE_LAST_LOADED_PROJECT_PAGE_HASH_CODE = "state_last_loaded-project_page_hash_code"
    }
}
