/*
 * Hosts the challenge leaderboard as a module screen. onCreate reads the challenge id from the
 * arguments, and onCreateView inflates a container layout with a toolbar and places a
 * ChallengeLeaderboardFragment built for that id inside it. Participant clicks from that fragment
 * come back through onParticipantClick and open the author. Instances must come from newInstance,
 * since onCreate fails without the ooi_id argument.
 */
package com.zendelix.showcase.content.challenge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar

import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.membership.canExecuteTransaction
import com.zendelix.showcase.framework.navigation.NavigationActions

/**
 * Challenge leaderboard module.
 */
class ChallengeLeaderboardModule : NavigationRequest(), ParticipantClickListener {

    private lateinit var challengeId: String

    // ---------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws IllegalArgumentException when the ooi_id argument is missing, so the module
        // cannot start without a challenge id.
        challengeId = requireNotNull(arguments?.getString("ooi_id")) { "Must not be started without ooiId argument" }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)

        val toolbar = layoutHolder.find<Toolbar>(R.id.toolbar)
        setToolbar(toolbar)

        // The tag lookup stops a recreated view from adding a second leaderboard fragment when the
        // child fragment manager has already restored one. Nothing is added when
        // canExecuteTransaction returns false.
        if (canExecuteTransaction(this) && (childFragmentManager.findFragmentByTag("challenge_leaderboard_fragment") == null)) {
            val fragment = ChallengeLeaderboardFragment().builder()

                    .setOoiId(challengeId)
                    .setShowPreview(false)

                    .build()

            childFragmentManager
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment, "challenge_leaderboard_fragment")
                    .commit()
        }
        // Both setupView and the return use the same root view.
        setupView(layoutHolder.root)
        return layoutHolder.root
    }

    override fun onParticipantClick(fragment: ChallengeLeaderboardFragment?, item: ChallengeParticipant, author: Author) {
        // When the fragment is null, no shared elements are passed to the author screen.
        NavigationActions.openAuthor(this, author, item.id, sharedElements = fragment?.loadSharedElements(item))
    }

    // ---------------------------------------------------

    companion object Factory {
        /**
         * Creates a new instance.
         */
        @JvmStatic
        fun newInstance(ooiId: String): ChallengeLeaderboardModule {
            val args = Bundle()

            // The title resource goes under module_title_id and the id under ooi_id, the key
            // onCreate requires.
            args.putInt("module_title_id", R.string.challenge_leaderboard)

            args.putString("ooi_id", ooiId)

            return ChallengeLeaderboardModule().apply {
                arguments = args
            }
        }
    }
}
