package com.zendelix.showcase.content.challenge

import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.ChallengeParticipant

/** Told when a participant of a challenge leaderboard is tapped. */
interface ParticipantClickListener {
    fun onParticipantClick(fragment: ChallengeLeaderboardFragment?, item: ChallengeParticipant, author: Author)
}
