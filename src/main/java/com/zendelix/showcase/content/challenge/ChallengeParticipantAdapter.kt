/*
 * Binds challenge participants into ChallengeParticipantView rows for the leaderboard list. On
 * each bind it looks up the leaderboard position of the item before it and marks the row when the
 * positions jump. Such rows also get the action listener. Each row's click reports the participant
 * and its author to the registered ClickListener, and ParticipantViewHolder passes every call on
 * to the row view.
 */
package com.zendelix.showcase.content.challenge

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zendelix.formatting.FormatterFactory
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.SelectableListAdapter
import com.zendelix.showcase.content.challenge.views.ChallengeParticipantView
import com.zendelix.showcase.content.verbose.ActionListener
import com.zendelix.showcase.content.verbose.views.OoiDetailedModule

internal class ChallengeParticipantAdapter(

        fragment: ChallengeLeaderboardFragment

) : SelectableListAdapter<ChallengeParticipant>(fragment, null) {

    private var clickListener: ClickListener? = null

    /**
     * Action listener handed only to rows that show a gap; it is set through setViewOptions.
     */
    private var viewOptions: ActionListener? = null

    /**
     * Holds the leaderboard position of the item before the one being bound in the list, with -1
     * for the first item. It is taken from the list, so the bind order does not matter.
     */
    private var previousPosition: Int = -1

    // --------------------------------------------------------

    override fun getItemViewType(item: ChallengeParticipant): Int {
        // Only one row type exists, so onCreateViewHolder ignores viewType.
        return 0
    }

    override fun bindViewHolder(item: ChallengeParticipant, holder: RecyclerView.ViewHolder) {
        if (holder !is ParticipantViewHolder) return

        // Uses the neighbour in items rather than the last bound row. When the item is first or is
        // not found, indexOf gives 0 or -1, getOrNull returns null and the value falls back to -1.
        // Example: for positions 1, 2, 5, binding the 5 gives previousPosition 2.
        previousPosition = items.getOrNull(items.indexOf(item) - 1)?.leaderboardPosition ?: -1
        // With previousPosition 2, a participant at 5 has a gap since 5 > 3, while one at 3 does
        // not. A true result shows the leaderboard link in the row.
        val hasGap = hasGapBefore(item)
        holder.setHighlighted(hasGap)
        if (hasGap) {
            viewOptions?.let { holder.setListener(it) }
        }

        holder.bind(OAX(holder.itemView.context), OAGlide.with(fragment), FormatterFactory.of(holder.itemView.context), item)

        // Without an author the listener is cleared, so a recycled holder does not keep the click
        // of a participant it showed before.
        if (item.meta?.author != null) {
            // The author is read again when the click happens, not at bind time.
            holder.setClickListener { clickListener?.onParticipantClick(item, item.meta!!.author!!) }
        } else {
            holder.setClickListener(null)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = ChallengeParticipantView(parent.context, null)
        return ParticipantViewHolder(view)
    }

    // ------------------------------------------------------

    fun setClickListener(itemClickListener: ClickListener) {
        this.clickListener = itemClickListener
    }

    fun setViewOptions(viewOptions: ActionListener?) {
        this.viewOptions = viewOptions
    }

    // ------------------------------------------------------

    /**
     * Checks whether a gap in the leaderboard positions exists before the participant.
     */
    private fun hasGapBefore(participant: ChallengeParticipant): Boolean {
        // The first item in the list never counts as a gap because previousPosition is -1 for it.
        return previousPosition > -1 && participant.leaderboardPosition > previousPosition + 1
    }

    // ------------------------------------------------------

    internal interface ClickListener {
        /**
         * Called with the participant and the non-null author of the clicked row.
         */
        fun onParticipantClick(participant: ChallengeParticipant, author: Author)
    }

    // ------------------------------------------------------

    internal class ParticipantViewHolder(itemView: ChallengeParticipantView) : RecyclerView.ViewHolder(itemView), OoiDetailedModule {


        fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, participant: ChallengeParticipant) {
            (itemView as ChallengeParticipantView).bindParticipant(oa, glideRequests, formatter, participant)
        }

        fun setClickListener(listener: View.OnClickListener?) {
            (itemView as ChallengeParticipantView).setParticipantClickListener(listener)
        }

        fun setHighlighted(highlighted: Boolean) {
            (itemView as ChallengeParticipantView).setLeaderboardLinkVisible(highlighted)
        }

        // ----------------------------

        override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, item: OoiDetailed) {
            // participants are bound through the ChallengeParticipant overload
        }

        override fun setListener(listener: ActionListener) {
           (itemView as ChallengeParticipantView).setActionListener(listener)
        }

    }
}
