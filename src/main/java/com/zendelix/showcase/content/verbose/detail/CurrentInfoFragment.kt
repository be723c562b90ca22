/*
 * Detail page that appends a conditions section and a protected-areas section below the base
 * layout of OoiDetailFragment. onCreate allocates the container view ids or restores them, and
 * onSaveInstanceState stores them so restored child fragments find a container with the same id.
 * onCreateView appends, in order, the conditions frame, a hidden see-all button, a hidden divider
 * and the protected-areas frame. onDetailedChanged later fills the frames with child list
 * fragments and reveals the button and divider as the counts require. onSnippetsLoaded adds a
 * header listing the protected area rules once that list has loaded.
 */
package com.zendelix.showcase.content.verbose.detail

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zendelix.hohetauern.R
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.EmptyViewConfig
import com.zendelix.showcase.content.snippet.Snippet
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.verbose.VerboseContentUtils
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.framework.animation.TransitionUtils
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.livecontent.LoadResult
import com.zendelix.showcase.modules.ContentRequests
import kotlin.jvm.JvmStatic

/**
 * Detail page for current infos (aka "conditions").
 */
class CurrentInfoFragment : OoiDetailFragment(), SnippetListFragment.SnippetsLoadedListener,
    SnippetListFragment.ItemClickListener {
    /**
     * Id of the frame that hosts the conditions list. It is -1 until onCreate runs and is reused
     * across recreation.
     */
    private var conditionsContainerId = -1
    private var protectedAreasContainerId = -1
    private var seeAllButton: StandardButton? = null
    private var conditionsContainerView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh id is generated only when there is no saved state; otherwise the saved id is
        // reused, so the restored child fragment still matches its container.
        conditionsContainerId = savedInstanceState?.getInt(KEY_CONDITIONS_FRAGMENT_CONTAINER_ID)
            ?: View.generateViewId()
        protectedAreasContainerId = savedInstanceState?.getInt(KEY_PROTECTED_AREAS_FRAGMENT_CONTAINER_ID)
            ?: View.generateViewId()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        layoutContainer: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The base view is created first. Everything below is appended to containerLayout in the
        // order it is added here.
        val view = super.onCreateView(inflater, layoutContainer, savedInstanceState)
        // Add a container for our condition snippets
        val conditionsContainerFrameLayout = FrameLayout(requireContext())
        conditionsContainerFrameLayout.id = conditionsContainerId
        containerLayout?.addView(
            conditionsContainerFrameLayout,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        seeAllButton = StandardButton(requireContext())
        seeAllButton?.setText(getString(R.string.seeAll))
        seeAllButton?.setOnClickListener(View.OnClickListener {
            dispatchAction(
                VerboseAction.OPEN_CONDITIONS
            )
        })
        val seeAllLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        seeAllLayoutParams.gravity = Gravity.CENTER
        seeAllButton?.let {
            addViewWithParams(
                it,
                seeAllLayoutParams
            )
        }
        // The see-all button and the divider start hidden; onDetailedChanged reveals them only
        // when the counts call for it.
        seeAllButton?.visibility = View.GONE
        conditionsContainerView = addDivider()
        conditionsContainerView?.visibility = View.GONE

        // Add a container for our protected area snippets
        val protectedAreasFrameLayout = FrameLayout(requireContext())
        protectedAreasFrameLayout.id = protectedAreasContainerId
        containerLayout?.addView(
            protectedAreasFrameLayout,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        return view
    }

    override fun onDetailedChanged(detailed: OoiDetailed) {
        // Set only when a new conditions list is committed in this call; the divider check further
        // down uses it.
        var someContentWasAdded = false
        val communityInfo = detailed.communityInfo
        if ((communityInfo?.conditionCount ?: 0) > 0) {
            // In this module we only want to show conditions
            if (canExecuteTransaction(this) && childFragmentManager.findFragmentById(conditionsContainerId) == null
            ) {
                val query = RelatedQuery.builder()
                    .id(detailed.id)
                    .types(RelatedQuery.Type.CONDITIONS)
                    .build()
                val emptyView = EmptyViewConfig.newBuilder()
                    .setIcon(R.drawable.comments_empty)
                    .setText(getString(R.string.notice_no_comments))
                    .build()
                val conditionsSnippet = SnippetListFragment.newBuilder()
                    .setRelatedQuery(query)
                    .setEmptyViewConfiguration(emptyView)
                    .setShowCopyrights(false)
                    .setShowTitles(false)
                    .build()
                childFragmentManager
                    .beginTransaction()
                    .replace(conditionsContainerId, conditionsSnippet)
                    .commit()
                someContentWasAdded = true
            }
        }
        // See-all needs at least 2 conditions: a count of 1 shows the list without the button, and
        // 0 shows neither.
        if ((communityInfo?.conditionCount ?: 0) > 1) {
            seeAllButton?.visibility = View.VISIBLE
        }

        // Show protected area infos if we are within a protected area
        val protectedAreaIds = VerboseContentUtils.collectProtectedAreaIds(detailed)
        // someContentWasAdded is false when the conditions list was restored rather than added. In
        // that case the restored list in its container counts as content for the divider.
        if ((someContentWasAdded || childFragmentManager.findFragmentById(conditionsContainerId) != null) &&
            protectedAreaIds.size > 0
        ) {
            // The divider appears only when both sections have content. For example, 3 conditions
            // but no protected area ids leaves it hidden, and so do protected areas without a
            // conditions list.
            conditionsContainerView?.visibility = View.VISIBLE
        }
        if (protectedAreaIds.size > 0) {
            if (canExecuteTransaction(this) && childFragmentManager.findFragmentById(protectedAreasContainerId) == null
            ) {
                val queries = protectedAreaIds
                // The protected area ids are wrapped in a collapsible Snippet with a title and
                // description, which hosts the list built from those ids.
                val protectedAreasSnippet = Snippet.newBuilder()
                    .setTitle(getString(R.string.protectedAreas))
                    .setDescription(getString(R.string.tour_inProtectedAreas))
                    .setCollapsible(true)
                    .setListBuilder(
                        SnippetListFragment.newBuilder()
                            .setListIds(queries)
                            .setShowCopyrights(false)
                            .setShowTitles(false)
                    )
                    .build()
                childFragmentManager
                    .beginTransaction()
                    .replace(protectedAreasContainerId, protectedAreasSnippet)
                    .commit()
            }
        }
    }

    override fun onSnippetsLoaded(
        listFragment: SnippetListFragment,
        dataResult: LoadResult<OoiSnippet>
    ) {
        // The tag is taken from the list fragment. If that is null and the list sits inside a
        // Snippet, the Snippet's tag is used instead; otherwise it is null.
        val tag = listFragment?.tag
            ?: if (listFragment?.parentFragment != null && listFragment.parentFragment is Snippet) {
                // Checking the parent because the fragment calling this might be a Snippet and not SnippetListFragment
                listFragment.parentFragment?.tag
            } else {
                null
            }
        // Only a tag equal to the protected-areas container id in string form leads to the rules
        // header.
        if (tag == protectedAreasContainerId.toString()) {
            // Collects the titles of all rules of each loaded Region, dropping null titles and
            // duplicates, and joins them with <br> into one description. For example, regions with
            // rule titles [A, B] and [B] give A<br>B.
            dataResult.allElements.let { snippets ->
                val rules = snippets
                    .filterIsInstance<Region>()
                    .flatMap { it.protectedAreaInfo?.rules?.mapNotNull { rule -> rule.title } ?: emptyList() }
                    .distinct()
                addHeaderDescriptionView(R.string.protectedArea_rules, rules.joinToString("<br>"), true)
            }
        }
    }

    /**
     * Opens the tapped snippet by building a content request from its id and type and passing it
     * to the navigator.
     */
    override fun onItemClick(listFragment: SnippetListFragment, snippet: OoiSnippet) {
        snippet?.apply {
            navigator().navigate(ContentRequests.createOoiRequest(id, type), null)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Both container ids are stored so that onCreate can reuse them after recreation.
        outState.putInt(KEY_CONDITIONS_FRAGMENT_CONTAINER_ID, conditionsContainerId)
        outState.putInt(KEY_PROTECTED_AREAS_FRAGMENT_CONTAINER_ID, protectedAreasContainerId)
        super.onSaveInstanceState(outState)
    }

    companion object {
        private const val KEY_CONDITIONS_FRAGMENT_CONTAINER_ID = "conditions_fragment_container_id"
        private const val KEY_PROTECTED_AREAS_FRAGMENT_CONTAINER_ID = "protected_areas_fragment_container_id"

        @JvmStatic
        fun newInstance(context: Context): CurrentInfoFragment {
            val args = Bundle()
            // The title string resource travels in the arguments under module_title_id, and the
            // enter transition slides in from the end edge.
            args.putInt("module_title_id", R.string.currentInfos)
            val fragment = CurrentInfoFragment()
            fragment.arguments = args
            fragment.enterTransition = TransitionUtils.createSlideTransition(context, Gravity.END)
            return fragment
        }

        // Current infos are shown if there are conditions or if the ooi lies within a protected area
        @JvmStatic
        fun isShownFor(detailed: OoiDetailed): Boolean {
            // Matches the two sections of onDetailedChanged. It is true with any protected area id
            // or at least one condition, so 0 conditions and no protected areas return false.
            val protectedAreaIds: List<String> = VerboseContentUtils.collectProtectedAreaIds(detailed)
            return protectedAreaIds.isNotEmpty() || (detailed.communityInfo?.conditionCount ?: 0) > 0
        }
    }
}
