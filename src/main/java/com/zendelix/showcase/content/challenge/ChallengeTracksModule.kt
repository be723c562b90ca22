/*
 * Shows a challenge's tracks as two collapsible snippet lists, one for the tracks the participant
 * added and one for invalid tracks. onCreate reads the challenge id and gets a
 * ChallengeDetailViewModel, and onActivityCreated observes the challenge. Every emission goes
 * through onChanged and showChallenge to showTrackLists, which replaces both child list fragments
 * in one transaction and toggles the divider between them. Clicks on list items open the snippet,
 * and the help button on the invalid-tracks list opens the related knowledge page.
 */
package com.zendelix.showcase.content.challenge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.zendelix.formatting.FormatterFactory
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Challenge
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.viewmodel.ChallengeDetailViewModel
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.snippet.Snippet
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.navigation.NavigationActions

/**
 * Challenge related tracks module.
 */
class ChallengeTracksModule : NavigationRequest(), Observer<Challenge?>, SnippetListFragment.ItemClickListener, Snippet.SnippetMenuListener {

    /**
     * Null until onCreateView finds it in the layout; showTrackLists reaches it through a safe
     * call.
     */
    private var divider: DividerView? = null

    private lateinit var challengeId: String

    private lateinit var viewModel: ChallengeDetailViewModel

    private lateinit var formatter: FormatterFactory

    private lateinit var adapter: ChallengeFormatter

    // --------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws IllegalArgumentException if ooi_id is missing, so instances must come from
        // newInstance.
        challengeId = requireNotNull(arguments?.getString("ooi_id")) { "Must not be started without ooiId argument" }
        // ViewModelProvider(this) scopes the view model to this fragment, so the fragment gets the
        // same instance back across configuration changes.
        viewModel = ViewModelProvider(this).get(ChallengeDetailViewModel::class.java)
        formatter = FormatterFactory.of(requireContext())
        adapter = ChallengeFormatter(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_challenge_related_tracks_module, inflater, container)

        val toolbar = layoutHolder.find<Toolbar>(R.id.toolbar)
        setToolbar(toolbar)

        val contentContainer = layoutHolder.find<LinearLayout>(R.id.challenge_track_content_container)
        divider = layoutHolder.find(R.id.divider)

        // Only the inner content container goes to setupView, while the root view holding the
        // toolbar is returned.
        setupView(contentContainer)
        return layoutHolder.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observing with viewLifecycleOwner ties the subscription to the view, so emissions stop
        // when the view is destroyed and a new view subscribes again.
        viewModel.getChallenge(challengeId).observe(viewLifecycleOwner, this)
    }

    override fun onChanged(challenge: Challenge?) {
        // Each emission, including null, replaces the two snippet fragments.
        showChallenge(challenge)
    }

    // ---------------------------------------------------

    /**
     * Adds the snippet lists for qualified and disqualified tracks.
     */
    private fun showTrackLists(challenge: Challenge?) {

        // Both replace calls go into this single transaction, so the two lists change together or,
        // when the commit is skipped, not at all.
        val fragmentTransaction = childFragmentManager.beginTransaction()

        // 1. qualified tracks

        val qualifiedTracksBuilder = Snippet.newBuilder()
                .setShowTitle(true)
                .setCollapsible(true)

        // Replacing by container id swaps out the previous list on each emission instead of
        // stacking a new one on top.
        fragmentTransaction.replace(R.id.challenge_qualified_tracks_container,
                qualifiedTracksBuilder
                        .setListBuilder(
                                createSnippetFragment(
                                        CollectionUtils.asIdList(challenge?.challengeParticipant?.addedTracks?.toList())
                                )
                        )
                        .build(), "qualified_tracks_fragment")

        // 2. disqualified tracks

        // hide divider if necessary
        challenge?.challengeParticipant?.invalidTracks?.let {
            // When invalidTracks is null the divider keeps its current visibility; an empty list
            // hides it and a non-empty one shows it.
            divider?.visibility = if (it.isNotEmpty()) View.VISIBLE else View.GONE
        }

        val disqualifiedTracksBuilder = Snippet.newBuilder()
                .setTitle(getString(R.string.challenges_otherRejectedTracks))
                .setHelpTitle(R.string.help_title)
                .setShowHelp(true)
                .setShowTitle(true)
                .setCollapsible(true)

        fragmentTransaction.replace(R.id.my_challenges_disqualified_tracks_container,
                disqualifiedTracksBuilder
                        .setListBuilder(createSnippetFragment(CollectionUtils.asIdList(challenge?.challengeParticipant?.invalidTracks?.toList())))
                        .build(), "disqualified_tracks_fragment")

        // If canExecuteTransaction returns false, the transaction is never committed and the lists
        // from the previous emission stay.
        if (canExecuteTransaction(this)) {
            fragmentTransaction.commit()
        }
    }

    // --------------------------------------------------------

    private fun createSnippetFragment(ids: List<String>): SnippetListFragment.Builder {
        // Every list built here is a plain vertical list without swipe refresh, nested scrolling
        // or ads, with items clickable but not long-clickable.
        return SnippetListFragment.newBuilder()
                .setListIds(ids)
                .setSwipeToRefresh(false)
                .setNestedScrolling(false)
                .setItemsClickableAndLongClickable(true, false)
                .setEnableAds(false)
                .setOrientation(RecyclerView.VERTICAL)
    }

    /**
     * Shows the challenge in the view.
     */
    fun showChallenge(challenge: Challenge?){
        // Public entry point; rebuilding the two track lists is all it does.
        showTrackLists(challenge)
    }

    // ---------------------------------------------------

    override fun onItemClick(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // The fragment that reported the click is passed on along with the snippet.
        NavigationActions.openSnippetFromBuilder(fragment, snippet)
    }

    // The track lists have no "see all" button.
    override fun onSnippetMenu(snippet: Snippet) {}

    // ---------------------------------------------------

    override fun onHelpClicked(snippet: Snippet?) {
        // Opens the knowledge page for disqualified tracks with the CLOSE action, whatever snippet
        // is passed, including null.
        NavigationActions.showKnowledgeConfig(this,
                KnowledgePageFragment.Config(NavigationActions.KnowledgePage.CHALLENGES_DISQUALIFIED_TRACKS, KnowledgePageFragment.Action.CLOSE))
    }

    // ---------------------------------------------------

    companion object Factory {
        /**
         * Creates a new instance.
         */
        @JvmStatic
        fun newInstance(ooiId: String): ChallengeTracksModule {
            val args = Bundle()

            // The title resource goes under module_title_id and the id under ooi_id, the key
            // onCreate requires.
            args.putInt("module_title_id", R.string.challenges_tracks)

            args.putString("ooi_id", ooiId)

            return ChallengeTracksModule().apply {
                arguments = args
            }
        }
    }
}
