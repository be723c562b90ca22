/*
 * Supplies paged leaderboard entries for one challenge to PagedLiveData, and gives it the update
 * and delete broadcast filters for that challenge id. Each page request builds a leaderboard query
 * for the challenge id, asks the SDK's challenges API for it and hands the pager for the requested
 * page index to the listener.
 */
package com.zendelix.showcase.livedata

import android.app.Application

import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.community.ChallengeLeaderboardQuery
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.objects.ooi.ChallengeParticipant
import com.zendelix.sdk.paging.Pager

class ChallengeLeaderboardPager(application: Application, pageSize: Int, private val challengeId: String, private val showPreview: Boolean) : PagedLiveData<ChallengeParticipant>(
    application, pageSize, Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES,
        challengeId
    ),
    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES,
        challengeId
    )
) {

    override fun fetchPages(oax: OAX,
        pageIndex: Int,
        forceRefresh: Boolean,
        listener: (Pager<ChallengeParticipant>) -> Unit) {

        // The UPDATE caching policy is used on every call, so forceRefresh does not change the
        // request; showPreview sets showUsersPosition on the query.
        oax.communityX().challenges()
            .leaderboard(
                ChallengeLeaderboardQuery.builder().challengeId(challengeId).showUsersPosition(showPreview)
                    .build(),
            CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).build())
            .pager(pageIndex)
            .let(listener)
    }

    override fun performAction(action: PagerAction) {

    }

}
