/*
 * Shows a challenge's participants as a list, with an optional preview header above it. The list
 * items and the view model come from the inherited list fragment. Builder writes the arguments
 * bundle, and onCreateView reads it to decide whether to add the header. createContainer forwards
 * adapter clicks to the participant listener and passes on the action callback as it is at that
 * moment, while the header's action reads the callback only when clicked. loadSharedElements maps
 * a participant back to its on-screen row for transition animations.
 */
package com.zendelix.showcase.content.challenge

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import com.zendelix.format.FormattedText
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.showcase.viewmodel.BaseDataViewModel
import com.zendelix.showcase.viewmodel.ChallengeParticipantsLoaderFactory
import com.zendelix.showcase.content.ContentListFragment
import com.zendelix.showcase.content.SelectableListAdapter
import com.zendelix.showcase.content.challenge.views.ChallengeParticipantView
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.VerboseAction
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DividerConfiguration
import com.zendelix.showcase.framework.animation.TransitionUtils
import com.zendelix.showcase.framework.decoration.DividerDecoration
import com.zendelix.showcase.framework.membership.applyTitleStyle

class ChallengeLeaderboardFragment : ContentListFragment<ChallengeParticipant>(), TransitionUtils.SharedElementProvider {

    /**
     * Chained setters collect values that buildArguments copies into the fragment's arguments
     * bundle.
     */
    class Builder {
        private var ooiId: String? = null
        private var showPreview = false
        private var participantCount = 0
        fun setOoiId(ooiId: String?): Builder {
            this.ooiId = ooiId
            return this
        }

        fun setShowPreview(showPreview: Boolean): Builder {
            this.showPreview = showPreview
            return this
        }

        /**
         * Only "show_preview" is read back in onCreateView; the other keys are written with
         * whatever values the builder holds.
         */
        fun buildArguments(): Bundle {
            return Bundle().apply {
                putString("ooi_id", ooiId)
                putBoolean("show_preview", showPreview)
                putInt("participant_count", participantCount)
            }
        }

        /**
         * The arguments are attached before the fragment is returned, so onCreateView finds them.
         */
        fun build(): ChallengeLeaderboardFragment {
            return ChallengeLeaderboardFragment().apply {
                arguments = buildArguments()
            }
        }
    }

    @BaseFragment.ChildListener
    private var listener: ParticipantClickListener? = null
    private var callback: ActionListener? = null
    /**
     * The view model is scoped to this fragment through ViewModelProvider, so the same instance
     * comes back across configuration changes while the fragment lives.
     */
    override fun createViewModel(): BaseDataViewModel<ChallengeParticipant> {
        return ViewModelProvider(this).get(ChallengeParticipantsLoaderFactory::class.java)
    }

    override fun createContainer(): SelectableListAdapter<ChallengeParticipant> {
        // Row clicks go to listener with this fragment as their source; while listener is null,
        // clicks are dropped.
        val adapter = ChallengeParticipantAdapter(this)
        adapter.setClickListener(object : ChallengeParticipantAdapter.ClickListener {
            override fun onParticipantClick(challengeParticipant: ChallengeParticipant, author: Author) {
                listener?.onParticipantClick(this@ChallengeLeaderboardFragment, challengeParticipant, author)
            }
        })
        // Passes the callback as it is right now; a later setCallback reaches the header action
        // but not this adapter.
        adapter.setViewOptions(callback)
        return adapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The header and divider appear only when the flag is true; null arguments or a missing
        // key leave the list without them. Both are added to the passed container, not to the
        // returned view.
        if (arguments?.getBoolean("show_preview", false) == true) {
            container?.addView(
                createHeaderLayout(),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    // 16dp side margins and a 10dp gap below the header, before the divider.
                    leftMargin = DisplayUtils.dpToPxInt(requireContext(), 16f)
                    rightMargin = DisplayUtils.dpToPxInt(requireContext(), 16f)
                    bottomMargin = DisplayUtils.dpToPxInt(requireContext(), 10f)
                }
            )
            container?.addView(
                DividerView(requireContext(), false, false),
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        // Adds a visible divider between rows, using the configured inset of 32.
        recyclerView.addItemDecoration(
            DividerDecoration(
                DividerConfiguration.builder()
                    .inset(32)
                    .visible(true)
                    .build(context)
            )
        )

        // Vertical padding only: 16dp at top and bottom, with left and right kept at 0.
        val padding = DisplayUtils.dpToPxInt(requireContext(), 16f)
        recyclerView.setPadding(0, padding, 0, padding)
        return view
    }

    /**
     * The label and the show-all action share one row; both have weight 1, so each takes half the
     * width, and the action's text is aligned to the end.
     */
    private fun createHeaderLayout(): LinearLayout {
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setVerticalGravity(Gravity.CENTER_VERTICAL)
        }
        val headerLabel = TextView(context).apply {
            text = resources.getString(R.string.challenge_leaderboard)
            textSize = 16f
            applyTitleStyle()
        }
        layout.addView(
            headerLabel,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        )

        val headerAction = TextView(context).apply {
            text = FormattedText.ofResource(context, R.string.showAll).text
            gravity = Gravity.END
            textSize = 16f
            setTextColor(ContextCompat.getColor(context, R.color.progress_button_color_one))
            isClickable = true
            // The callback is read at click time, so one set after the header was built still
            // receives OPEN_CHALLENGES_LEADERBOARD; with no callback set, the click does nothing.
            setOnClickListener {
                callback?.onAction(VerboseAction.OPEN_CHALLENGES_LEADERBOARD)
            }
        }
        layout.addView(
            headerAction,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        )
        return layout
    }

    fun isPullToRefreshEnabled(): Boolean {
        return false
    }

    fun setCallback(callback: ActionListener?) {
        this.callback = callback
    }

    /**
     * Skips the reload while the fragment is detached or its state is already saved; otherwise it
     * asks the view model to reload.
     */
    fun refresh() {
        if (isDetached || isStateSaved) {
            return
        }
        viewModel.reload()
    }

    /**
     * @param extras The objects corresponding to the shared element to
     * identify
     */
    override fun loadSharedElements(vararg extras: Any): List<Pair<View, String>> {
        val sharedElements: MutableList<Pair<View, String>> = ArrayList()
        // Returns an empty list unless the recycler view exists and exactly one extra, a
        // ChallengeParticipant, is passed.
        if (recyclerView == null || extras.size != 1 || extras[0] !is ChallengeParticipant) {
            return sharedElements
        }
        val participant = extras[0] as ChallengeParticipant
        // Looks up the row by participant id; -1 means the adapter does not hold it.
        val index = (adapter as ChallengeParticipantAdapter).indexOfId(participant.id)
        if (index != -1) {
            val layoutManager = recyclerView.layoutManager
            // findViewByPosition gives null for a row that is not laid out, so an off-screen
            // participant yields no shared elements.
            val v = layoutManager?.findViewByPosition(index)
            if (v is ChallengeParticipantView) {
                sharedElements.addAll(v.loadSharedElements(participant))
            }
        }
        return sharedElements
    }

    fun builder(): Builder {
        return Builder()
    }

    companion object
}
