/*
 * Shows up to two snippet lists stacked in one container, set up from arguments that the nested
 * Builder writes. onCreateView reads the two data sources and the divider flag, moves a lone
 * second source into the first slot, and adds the first list as a child fragment only when its
 * source has a query or ids. The second list, with an optional divider before it, is added later
 * from onSnippetsLoaded, once the first list reports loaded items. Item clicks from either list
 * are passed on to navigation.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.datasource.ListDataSource
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource
import com.zendelix.showcase.content.snippet.datasource.RepositoryQueryOoiDataSource
import com.zendelix.showcase.framework.DividerConfiguration
import com.zendelix.showcase.framework.DividerFragment
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.navigation.NavigationActions
import com.zendelix.showcase.purchase.PurchaseSettings
import com.zendelix.showcase.user.UserFeatureGate
import com.zendelix.showcase.livecontent.LoadResult
import kotlin.jvm.JvmStatic

/**
 * Acts as the load and click listener for its child lists, and the load callback is what adds the
 * second list.
 */
class ListsModuleFragment : NavigationRequest(), SnippetListFragment.SnippetsLoadedListener, SnippetListFragment.ItemClickListener {

    /**
     * These three fields are filled from the arguments in onCreateView and read again in
     * onSnippetsLoaded, so onCreateView must run first.
     */
    private var firstDataSource: OoiDataSource? = null
    private var secondDataSource: OoiDataSource? = null
    private var showDivider: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View? {
        val holder = LayoutHolder.create(R.layout.fragment_my_lists_module, inflater, container)
        val toolbar = holder.findView(R.id.toolbar) as Toolbar
        setupToolbar(toolbar)

        // With no arguments the sources stay null, the check below falls to its else branch, and
        // the container is left empty.
        arguments?.let {
            firstDataSource = it.getParcelable(ARG_SECOND_FIRST_SOURCE)
            secondDataSource = it.getParcelable(ARG_SECOND_DATA_SOURCE)
            showDivider = it.getBoolean(ARG_SHOW_DIVIDER)

            // A lone second source is shown as the first one, without a divider
            if (secondDataSource != null && firstDataSource == null) {
                firstDataSource = secondDataSource
                secondDataSource = null
                showDivider = false
            }
        }

        // Observed with this fragment as the lifecycle owner; the create-basket menu is added when
        // the user is pro or the purchase settings enable pro upgrades.
        UserFeatureGate.observeHasProUser(this) {
            if (it || PurchaseSettings.areProAccountUpgradesEnabled(requireContext())) {
                toolbar.inflateMenu(R.menu.create_basket_menu)
            }
        }

        // When a transaction can't be committed now, the view is returned without any list.
        if (!canExecuteTransaction(this)) {
            setupContentContainer(holder.findView(R.id.fragment_container) as View)
            return holder.rootView
        }

        // The tag lookup keeps a re-created view from adding a second copy of the first list that
        // the child fragment manager still holds.
        if (childFragmentManager.findFragmentByTag(FRAGMENT_FIRST) ==
            null
        ) {
            // Acts as a guard: it continues only for a repository source with a non-null query or
            // a list source with at least one id. For example, a ListDataSource with empty ids
            // takes the else branch and returns an empty container.
            when {
                firstDataSource is RepositoryQueryOoiDataSource &&
                    (firstDataSource as RepositoryQueryOoiDataSource?)?.query != null -> Unit

                firstDataSource is ListDataSource &&
                    (firstDataSource as ListDataSource?)?.ids?.isNotEmpty() == true -> Unit

                else -> {
                    setupContentContainer(holder.findView(R.id.fragment_container) as View)
                    return holder.rootView
                }
            }

            // The first list has no action menus, no nested scrolling and no swipe-to-refresh, and
            // its query or ids are copied from the source according to its type.
            SnippetListFragment.newBuilder()
                .clearActionMenus()
                .setNestedScrolling(false)
                .setSwipeToRefresh(false)
                .apply {
                    when (firstDataSource) {
                        is RepositoryQueryOoiDataSource ->
                            setRepositoryQuery(
                                (firstDataSource as RepositoryQueryOoiDataSource?)?.query
                            )

                        is ListDataSource ->
                            setListIds((firstDataSource as ListDataSource?)?.ids)
                    }
                }
                .build()
                .also {
                    // The commit runs asynchronously, so the list joins the container after this
                    // method returns.
                    childFragmentManager.beginTransaction()
                        .add(R.id.fragment_container, it, FRAGMENT_FIRST)
                        .commit()
                }
        }
        // The container is set up on every return path.
        setupContentContainer(holder.findView(R.id.fragment_container) as View)

        return holder.rootView
    }

    /**
     * The list fragment that raised the click is passed along as the origin of the navigation.
     */
    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        NavigationActions.openSnippet(fragment, snippet)
    }

    override fun onSnippetsLoaded(fragment: SnippetListFragment, pagerData: LoadResult<OoiSnippet>) {
        // Skips everything while the fragment state forbids transactions.
        if (!canExecuteTransaction(this)) return

        // The second list is only added once the first one has loaded some items
        if (FRAGMENT_FIRST == fragment.tag &&
            pagerData.allElements.isNotEmpty() &&
            childFragmentManager.findFragmentByTag(FRAGMENT_SECOND) ==
            null
        ) {
            childFragmentManager.beginTransaction().apply {
                // The divider is added to the same container before the second list within the
                // same transaction, so it sits between the two lists.
                if (showDivider) {
                    add(
                        R.id.fragment_container,
                        DividerFragment.newInstance(
                            DividerConfiguration.builder()
                                .height(64)
                                .drawLine(true)
                                .marginTop(16)
                                .marginBottom(0)
                                .build(context)
                        )
                    )
                }

                when {
                    // Same guard as for the first source. The else branch returns from
                    // onSnippetsLoaded before commit, so neither the divider nor the second list
                    // is added.
                    secondDataSource is RepositoryQueryOoiDataSource &&
                        (secondDataSource as RepositoryQueryOoiDataSource?)?.query != null -> Unit

                    secondDataSource is ListDataSource &&
                        (secondDataSource as ListDataSource?)?.ids?.isNotEmpty() == true -> Unit

                    else -> return
                }

                // Unlike the first list, the second one keeps its action menus.
                SnippetListFragment.newBuilder()
                    .setActionMenus()
                    .setNestedScrolling(false)
                    .setSwipeToRefresh(false)
                    .apply {
                        when (secondDataSource) {
                            is RepositoryQueryOoiDataSource ->
                                setRepositoryQuery(
                                    (secondDataSource as RepositoryQueryOoiDataSource?)?.query
                                )

                            is ListDataSource ->
                                setListIds((secondDataSource as ListDataSource?)?.ids)
                        }
                    }
                    .build()
                    .also {
                        add(R.id.fragment_container, it, FRAGMENT_SECOND)
                    }
                // A single commit adds the divider and the second list together.
                commit()
            }
        }
    }

    /**
     * Collects the title, both sources and the divider flag. toBundle writes them under the keys
     * that onCreateView reads; the two title keys are not read in this class.
     */
    class Builder {

        private var title: String? = null
        /**
         * -1 marks that no string resource has been chosen.
         */
        private var titleId: Int = -1
        private var firstDataSource: OoiDataSource? = null
        private var secondDataSource: OoiDataSource? = null
        private var showDivider: Boolean = false

        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }

        fun setTitleId(@StringRes titleId: Int): Builder {
            this.titleId = titleId
            return this
        }

        fun setFirstDataSource(dataSource: OoiDataSource): Builder {
            this.firstDataSource = dataSource
            return this
        }

        fun setSecondDataSource(dataSource: OoiDataSource): Builder {
            this.secondDataSource = dataSource
            return this
        }

        fun setShowDivider(showDivider: Boolean): Builder {
            this.showDivider = showDivider
            return this
        }

        /**
         * true sets the first source to a repository query over baskets that excludes the
         * RECENTLY_VIEWED basket id. The source is taken from a SnippetListFragment builder that
         * was rebuilt from its own bundle; false clears the first source.
         */
        fun setRecentlyViewedSource(setSource: Boolean): Builder {
            firstDataSource = when (setSource) {
                true -> SnippetListFragment.builderFrom(
                    SnippetListFragment.newBuilder()
                        .setDataSource(
                            RepositoryQueryOoiDataSource(
                                BasketsRepositoryQuery.builder()
                                    .excludeIds(BasketsRepository.BasketId.RECENTLY_VIEWED.localId)
                                    .build()
                            )
                        )
                        .toBundle()
                )
                    .dataSource

                false -> null
            }

            return this
        }

        /**
         * true sets the second source to an unfiltered starred-baskets query, passed through a
         * SnippetListFragment bundle in the same way; false clears it.
         */
        fun setStarredSource(setSource: Boolean): Builder {
            secondDataSource = when (setSource) {
                true -> SnippetListFragment.builderFrom(
                    SnippetListFragment.newBuilder()
                        .setDataSource(
                            RepositoryQueryOoiDataSource(
                                StarredBasketsRepositoryQuery.builder()
                                    .build()
                            )
                        )
                        .toBundle()
                )
                    .dataSource

                false -> null
            }

            return this
        }

        fun toBundle(): Bundle {
            return Bundle().apply {
                // Inside apply, titleId still names the builder field, so the default stays set
                // for later calls. For example, with neither setTitle nor setTitleId called,
                // module_title_id gets R.string.lists and module_title stays null.
                if (title == null && titleId == -1) titleId = R.string.lists
                if (titleId != -1) putInt("module_title_id", titleId)
                putString("module_title", title)
                putBoolean(ARG_SHOW_DIVIDER, showDivider)
                putParcelable(ARG_SECOND_FIRST_SOURCE, firstDataSource)
                putParcelable(ARG_SECOND_DATA_SOURCE, secondDataSource)
            }
        }

        /**
         * Each call creates a new fragment whose arguments come from the current builder state.
         */
        fun build(): ListsModuleFragment {
            return ListsModuleFragment().also {
                it.arguments = toBundle()
            }
        }
    }

    companion object {

        /**
         * Creates a new builder for this Fragment.
         *
         * @return A new builder for this Fragment
         */
        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }

        private const val ARG_SECOND_DATA_SOURCE = "ARG_SECOND_DATA_SOURCE"
        /**
         * Despite its name, this key holds the first data source.
         */
        private const val ARG_SECOND_FIRST_SOURCE = "ARG_SECOND_FIRST_SOURCE"
        private const val ARG_SHOW_DIVIDER = "ARG_SHOW_DIVIDER"
        /**
         * These tags identify the two lists in the child fragment manager, and the existence
         * checks depend on them.
         */
        private const val FRAGMENT_FIRST = "first_fragment"
        private const val FRAGMENT_SECOND = "second_fragment"
    }
}
